// Stand-in for Jetpack Credential Manager's androidx.credentials.GetCredentialRequest.
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> mOptions;

    private GetCredentialRequest(List<CredentialOption> options) {
        mOptions = Collections.unmodifiableList(options);
    }

    public List<CredentialOption> getCredentialOptions() {
        return mOptions;
    }

    public static class Builder {
        private final List<CredentialOption> mOptions = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            mOptions.add(option);
            return this;
        }

        /**
         * An empty option list is accepted here, whereas the library's request rejects it with
         * IllegalArgumentException.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(mOptions));
        }
    }
}
