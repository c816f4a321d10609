// Stand-in for Jetpack Credential Manager's androidx.credentials.CredentialOption: one kind of
// credential a request asks for.
package androidx.credentials;

public abstract class CredentialOption {
    private final String mType;

    /**
     * Only the type is kept here, whereas the library's options also carry request and query data
     * bundles.
     */
    protected CredentialOption(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
