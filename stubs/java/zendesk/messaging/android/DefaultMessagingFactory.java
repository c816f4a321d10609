// Stand-in for the Zendesk SDK's DefaultMessagingFactory: makes the messaging that Zendesk hands
// out.
package zendesk.messaging.android;

import android.content.Context;

public class DefaultMessagingFactory {
    public DefaultMessaging create(Context context) {
        return new DefaultMessaging();
    }
}
