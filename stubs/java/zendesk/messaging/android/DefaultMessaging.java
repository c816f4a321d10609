// Stand-in for the Zendesk SDK's messaging: keeps the conversation fields and tags that are set
// and records each context messaging was shown from, so tests can read them.
package zendesk.messaging.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultMessaging {
    public final Map<String, Object> conversationFields = new HashMap<>();
    public final List<String> conversationTags = new ArrayList<>();
    public final List<Context> shownFrom = new ArrayList<>();

    public void setConversationFields(Map<String, Object> fields) {
        conversationFields.putAll(fields);
    }

    public void clearConversationFields() {
        conversationFields.clear();
    }

    public void setConversationTags(List<String> tags) {
        conversationTags.addAll(tags);
    }

    public void clearConversationTags() {
        conversationTags.clear();
    }

    public void showMessaging(Context context) {
        // Only records the context; the real SDK opens the conversation screen.
        shownFrom.add(context);
    }
}
