// Stand-in for the AIHelp SDK's AIHelpSupport: keeps the registered listeners, the domain, app key
// and language it was initialised with and the logged-in user, and records what it was asked to
// show, so tests can read them. initialize reports {"isSuccess","message"} to the INITIALIZATION
// listener on the main looper.
package net.aihelp.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.aihelp.config.FaqConfig;
import net.aihelp.config.LoginConfig;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AIHelpSupport {
    public static final Map<EventType, AsyncEventListener> listeners = new EnumMap<>(EventType.class);
    public static String domain;
    public static String appKey;
    public static String language;
    public static LoginConfig loginConfig;
    /** What was shown, oldest first. */
    public static final List<Shown> shown = Collections.synchronizedList(new ArrayList<Shown>());

    public static final class Shown {
        /** "entrance" (show), "singleFAQ" or "allFAQSections". */
        public final String kind;
        public final String id;
        public final ShowConversationMoment moment;

        Shown(String kind, String id, ShowConversationMoment moment) {
            this.kind = kind;
            this.id = id;
            this.moment = moment;
        }
    }

    public static void registerAsyncEventListener(EventType type, AsyncEventListener listener) {
        listeners.put(type, listener);
    }

    public static void initialize(Context context, String domain, String appKey) {
        initialize(context, domain, appKey, null);
    }

    public static void initialize(Context context, String domain, String appKey, String language) {
        AIHelpSupport.domain = domain;
        AIHelpSupport.appKey = appKey;
        if (!TextUtils.isEmpty(language)) {
            AIHelpSupport.language = language;
        }
        // Success depends only on these arguments: unlike the SDK, no server is contacted, so any
        // non-empty domain and appKey report success.
        String message = "success";
        if (context == null) {
            message = "context is null";
        } else if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(appKey)) {
            message = "domain or appKey is empty";
        }
        Map<String, Object> result = new HashMap<>();
        result.put("isSuccess", message.equals("success"));
        result.put("message", message);
        final String event = new JSONObject(result).toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AsyncEventListener listener = listeners.get(EventType.INITIALIZATION);
                if (listener != null) {
                    listener.onAsyncEventReceived(event, null);
                }
            }
        });
    }

    public static void login(LoginConfig config) {
        loginConfig = config;
    }

    public static void updateSDKLanguage(String language) {
        AIHelpSupport.language = language;
    }

    /**
     * Like showSingleFAQ and showAllFAQSections, this only records the request; unlike the SDK, no
     * support screen opens.
     */
    public static void show(String entranceId) {
        shown.add(new Shown("entrance", entranceId, null));
    }

    public static void showSingleFAQ(String faqId, ShowConversationMoment moment) {
        shown.add(new Shown("singleFAQ", faqId, moment));
    }

    public static void showAllFAQSections(FaqConfig config) {
        shown.add(new Shown("allFAQSections", null, config.showConversationMoment));
    }

    public static void reset() {
        listeners.clear();
        domain = null;
        appKey = null;
        language = null;
        loginConfig = null;
        shown.clear();
    }
}
