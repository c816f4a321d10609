// Stand-in for Sign in with Google's com.google.android.libraries.identity.googleid.GetGoogleIdOption:
// a Credential Manager option that asks for a Google ID token credential.
package com.google.android.libraries.identity.googleid;

import android.text.TextUtils;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    private GetGoogleIdOption() {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL);
    }

    public static class Builder {
        private String mServerClientId;

        public Builder setServerClientId(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        /** Every account a test sets counts as authorised, so the filter changes nothing. */
        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        /** No one is asked to pick an account here, so auto-selection changes nothing. */
        public Builder setAutoSelectEnabled(boolean autoSelect) {
            return this;
        }

        /** The option needs the server's client id, though the token a test sets is taken as it is. */
        public GetGoogleIdOption build() {
            if (TextUtils.isEmpty(mServerClientId)) {
                throw new IllegalArgumentException("serverClientId must not be empty");
            }
            return new GetGoogleIdOption();
        }
    }
}
