// Stand-in for Google Identity Services' com.google.android.gms.auth.api.identity.BeginSignInRequest
// (the One Tap request): holds the Google ID token options the sign-in client checks.
package com.google.android.gms.auth.api.identity;

public class BeginSignInRequest {
    final GoogleIdTokenRequestOptions mIdTokenOptions;

    private BeginSignInRequest(GoogleIdTokenRequestOptions idTokenOptions) {
        mIdTokenOptions = idTokenOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private GoogleIdTokenRequestOptions mIdTokenOptions;

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            mIdTokenOptions = options;
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest(mIdTokenOptions);
        }
    }

    public static class GoogleIdTokenRequestOptions {
        final boolean mSupported;
        final String mServerClientId;

        private GoogleIdTokenRequestOptions(boolean supported, String serverClientId) {
            mSupported = supported;
            mServerClientId = serverClientId;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private boolean mSupported;
            private String mServerClientId;

            public Builder setSupported(boolean supported) {
                mSupported = supported;
                return this;
            }

            public Builder setServerClientId(String serverClientId) {
                mServerClientId = serverClientId;
                return this;
            }

            /** Every account a test sets counts as authorised, so the filter changes nothing. */
            public Builder setFilterByAuthorizedAccounts(boolean filter) {
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return new GoogleIdTokenRequestOptions(mSupported, mServerClientId);
            }
        }
    }
}
