/*
 * Tests the Zendesk bridge through ZendeskServiceHelper's JSON and string calls and through
 * Zendesk.getInstance()'s map calls, checking what the zendesk.android.Zendesk singleton and its
 * DefaultMessaging record. INIT maps each conversation field to a field key, so show can fill
 * fields from uid, userName, serverId and CustomData. setUp resets every non-final static field of
 * the helper and invalidates the SDK singleton so each test starts uninitialised. messages() idles
 * the main looper, returns the Unity messages as one string and clears them.
 */
package com.weltara.sdk;

import static com.weltara.sdk.SvcMaps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.customerservice.zendesk.Zendesk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import zendesk.messaging.android.DefaultMessaging;

@RunWith(RobolectricTestRunner.class)
public class SvcZendeskTest {
    private static final String INIT = "{\"channel_key\":\"ck\",\"gameObjectName\":\"Zd\",\"entry_point_field_key\":\"ep\","
            + "\"server_id_field_key\":\"srv\",\"user_id_field_key\":\"uid\",\"user_name_field_key\":\"name\"}";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        for (Field f : ZendeskServiceHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                // String fields are reset to "", boolean fields to false and all other types to
                // null.
                f.set(null, f.getType() == String.class ? "" : f.getType() == boolean.class ? false : null);
            }
        }
        zendesk.android.Zendesk.invalidate();
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static String messages() {
        shadowOf(Looper.getMainLooper()).idle();
        String s = UnityPlayer.messages.toString();
        UnityPlayer.messages.clear();
        return s;
    }

    @Test
    public void initAndLoginReportToUnity() {
        ZendeskServiceHelper.init(INIT);
        assertEquals("[Zd.OnInitSuccess({\"result\":true,\"message\":\"success\"})]", messages());
        assertEquals("ck", zendesk.android.Zendesk.getInstance().channelKey);
        // Both failures are still sent to Zd, the object name kept from the successful init above.
        ZendeskServiceHelper.init("{}");
        ZendeskServiceHelper.init("");
        assertEquals("[Zd.OnInitSuccess({\"result\":false,\"message\":\"channel key is empty\"}), "
                + "Zd.OnInitSuccess({\"result\":false,\"message\":\"init parameters is empty\"})]", messages());

        // The expected list puts the third call's "jwt token is empty" first, ahead of the two
        // earlier calls' results. An empty or null callback name falls back to Zd, and "bad" is
        // rejected as an invalid jwt.
        ZendeskServiceHelper.loginUser("aa.bb.cc", "Login");
        ZendeskServiceHelper.loginUser("bad", "");
        ZendeskServiceHelper.loginUser("", null);
        assertEquals("[Zd.OnLoginUserResult({\"result\":false,\"message\":\"jwt token is empty\"}), "
                + "Login.OnLoginUserResult({\"result\":true,\"message\":\"success\"}), "
                + "Zd.OnLoginUserResult({\"result\":false,\"message\":\"invalid jwt\"})]", messages());
        // Only the accepted token is stored as logged in.
        assertEquals("aa.bb.cc", zendesk.android.Zendesk.getInstance().loggedInJwt);

        assertTrue(Zendesk.getInstance().init(activity, map("channel_key", "ck2", "gameObjectName", "Cs")));
        assertEquals("[Cs.OnInitSuccess({\"result\":true,\"message\":\"success\"})]", messages());
        assertEquals("ck2", zendesk.android.Zendesk.getInstance().channelKey);
    }

    @Test
    public void showSetsFieldsAndTags() {
        ZendeskServiceHelper.init(INIT);
        Zendesk cs = Zendesk.getInstance();
        // CustomData overrides and extends the fields. entry_point fills ep, zd_field_99 adds
        // field "99", and zd_field_srv replaces the serverId 7 with 8.
        assertTrue(cs.show(activity, map("Show", "Conversation", "uid", "u1", "userName", "Ann", "serverId", "7",
                "CustomData", "{\"entry_point\":\"shop\",\"zd_field_99\":\"x\",\"zd_field_srv\":\"8\","
                        + "\"zd_tags\":\"VIP; A&B  c,vip,\",\"zd_tag_Whale!\":1,\"zd_tag_a\":false,"
                        + "\"zd_tag_b\":\" No \",\"zd_tag_c\":\"0\"}")));
        DefaultMessaging messaging = zendesk.android.Zendesk.getInstance().getMessaging();
        Map<String, Object> expected = new HashMap<>();
        expected.put("ep", "shop");
        expected.put("srv", "8");
        expected.put("uid", "u1");
        expected.put("name", "Ann");
        expected.put("99", "x");
        assertEquals(expected, messaging.conversationFields);
        // "VIP; A&B  c,vip," splits on ';' and ','. VIP and vip collapse into one "vip", " A&B  c"
        // becomes "a_b_c", and the empty tail is dropped. zd_tag_Whale! with value 1 adds
        // "whale_". The values false, " No " and "0" add no tag.
        assertEquals(Arrays.asList("vip", "a_b_c", "whale_"), messaging.conversationTags);
        assertEquals(Arrays.asList(activity), messaging.shownFrom);

        // OPList also opens messaging. The fields are replaced, not merged: serverId "0" is left
        // out, so only uid remains, and the tags are cleared.
        assertTrue(cs.show(activity, map("Show", "OPList", "uid", "u2", "serverId", "0", "defaultTabIndex", "1")));
        expected.clear();
        expected.put("uid", "u2");
        assertEquals(expected, messaging.conversationFields);
        assertTrue(messaging.conversationTags.isEmpty());
        assertEquals(2, messaging.shownFrom.size());

        // FAQList, an unknown mode and a missing Show all return false without opening messaging
        // or sending any further Unity message.
        assertFalse(cs.show(activity, map("Show", "FAQList")));
        assertFalse(cs.show(activity, map("Show", "Other")));
        assertFalse(cs.show(activity, map("uid", "u3")));
        assertEquals(2, messaging.shownFrom.size());
        assertEquals("[Zd.OnInitSuccess({\"result\":true,\"message\":\"success\"})]", messages());
    }

    @Test
    public void callsBeforeInit() {
        // Neither init has a channel key. Only the login message is expected, so neither failing
        // init here sends anything to Unity.
        assertFalse(Zendesk.getInstance().init(activity, map("gameObjectName", "Zd")));
        ZendeskServiceHelper.init("{\"gameObjectName\":\"Zd\"}");
        ZendeskServiceHelper.loginUser("aa.bb.cc", "Login");
        // show still returns true before any successful init.
        assertTrue(Zendesk.getInstance().show(activity, map("Show", "Conversation", "uid", "u1")));
        assertEquals("[Login.OnLoginUserResult({\"result\":false,\"message\":\"loginUser before init\"})]", messages());
    }
}
