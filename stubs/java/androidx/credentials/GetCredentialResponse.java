// Stand-in for Jetpack Credential Manager's androidx.credentials.GetCredentialResponse.
package androidx.credentials;

public class GetCredentialResponse {
    private final Credential mCredential;

    public GetCredentialResponse(Credential credential) {
        mCredential = credential;
    }

    public Credential getCredential() {
        return mCredential;
    }
}
