// Stand-in for the AIHelp SDK's UserConfig: the user's name, server, tags and custom data, kept
// as given (null included).
package net.aihelp.config;

public class UserConfig {
    public final String userName;
    public final String serverId;
    public final String userTags;
    public final String customData;

    private UserConfig(Builder b) {
        userName = b.mUserName;
        serverId = b.mServerId;
        userTags = b.mUserTags;
        customData = b.mCustomData;
    }

    public static class Builder {
        private String mUserName;
        private String mServerId;
        private String mUserTags;
        private String mCustomData;

        public Builder setUserName(String userName) {
            mUserName = userName;
            return this;
        }

        public Builder setServerId(String serverId) {
            mServerId = serverId;
            return this;
        }

        public Builder setUserTags(String userTags) {
            mUserTags = userTags;
            return this;
        }

        public Builder setCustomData(String customData) {
            mCustomData = customData;
            return this;
        }

        public UserConfig build() {
            return new UserConfig(this);
        }
    }
}
