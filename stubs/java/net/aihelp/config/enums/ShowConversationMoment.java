// Stand-in for the AIHelp SDK's ShowConversationMoment: when a FAQ offers the conversation.
package net.aihelp.config.enums;

public enum ShowConversationMoment {
    ALWAYS,
    AFTER_MARKING_UNHELPFUL
}
