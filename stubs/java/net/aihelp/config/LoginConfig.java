// Stand-in for the AIHelp SDK's LoginConfig: the user id and the user's UserConfig.
package net.aihelp.config;

public class LoginConfig {
    public final String userId;
    public final UserConfig userConfig;

    private LoginConfig(String userId, UserConfig userConfig) {
        this.userId = userId;
        this.userConfig = userConfig;
    }

    public static class Builder {
        private String mUserId;
        private UserConfig mUserConfig;

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setUserConfig(UserConfig userConfig) {
            mUserConfig = userConfig;
            return this;
        }

        public LoginConfig build() {
            return new LoginConfig(mUserId, mUserConfig);
        }
    }
}
