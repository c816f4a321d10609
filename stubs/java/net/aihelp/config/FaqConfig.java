// Stand-in for the AIHelp SDK's FaqConfig: how a FAQ list is shown (when it offers the
// conversation).
package net.aihelp.config;

import net.aihelp.config.enums.ShowConversationMoment;

public class FaqConfig {
    public final ShowConversationMoment showConversationMoment;

    private FaqConfig(ShowConversationMoment showConversationMoment) {
        this.showConversationMoment = showConversationMoment;
    }

    public static class Builder {
        private ShowConversationMoment mMoment = ShowConversationMoment.ALWAYS;

        public Builder setShowConversationMoment(ShowConversationMoment moment) {
            mMoment = moment;
            return this;
        }

        public FaqConfig build() {
            return new FaqConfig(mMoment);
        }
    }
}
