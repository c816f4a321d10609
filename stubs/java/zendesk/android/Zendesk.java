// Stand-in for the Zendesk SDK's zendesk.android.Zendesk: initialize keeps the channel key and
// makes the instance with its messaging; loginUser keeps the JWT. Callbacks run on the main
// looper. Tests read channelKey, loggedInJwt and getMessaging()'s records.
package zendesk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import zendesk.messaging.android.DefaultMessaging;
import zendesk.messaging.android.DefaultMessagingFactory;

public class Zendesk {
    private static Zendesk sInstance;

    public final String channelKey;
    public String loggedInJwt;
    private final DefaultMessaging mMessaging;

    private Zendesk(String channelKey, DefaultMessaging messaging) {
        this.channelKey = channelKey;
        mMessaging = messaging;
    }

    public static void initialize(Context context, String channelKey, final SuccessCallback<Zendesk> success,
        final FailureCallback<Throwable> failure, DefaultMessagingFactory factory) {
        if (context == null || TextUtils.isEmpty(channelKey)) {
            post(new Runnable() {
                @Override
                public void run() {
                    failure.onFailure(new IllegalArgumentException("context or channel key is empty"));
                }
            });
            return;
        }
        // Any non-empty key succeeds here without going online; the real SDK fetches the channel's
        // settings and fails on an unknown key.
        final Zendesk zendesk = new Zendesk(channelKey, factory.create(context));
        sInstance = zendesk;
        post(new Runnable() {
            @Override
            public void run() {
                success.onSuccess(zendesk);
            }
        });
    }

    public static Zendesk getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Zendesk is not initialized");
        }
        return sInstance;
    }

    /** Drops the instance, as if never initialised (for tests). */
    public static void invalidate() {
        sInstance = null;
    }

    public DefaultMessaging getMessaging() {
        return mMessaging;
    }

    /** A JWT is three dot-separated base64url parts; anything else fails. */
    public void loginUser(final String jwt, final SuccessCallback<String> success, final FailureCallback<Throwable> failure) {
        // Only the token's shape is checked here; the real SDK sends it to Zendesk, which can
        // still reject a well-formed token.
        final boolean valid = jwt != null && jwt.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
        if (valid) {
            loggedInJwt = jwt;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    success.onSuccess(jwt);
                } else {
                    failure.onFailure(new IllegalArgumentException("invalid jwt"));
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
