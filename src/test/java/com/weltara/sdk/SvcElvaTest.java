/*
 * Tests the Elva customer service bridge through two entry points: ElvaServiceHelper, which takes
 * JSON strings and plain calls, and Elva.getInstance(), which takes parameter maps. Both end in
 * AIHelpSupport, whose recorded domain, app key, language, listeners, shown screens and login
 * config are the assertions' targets. Results are sent to Unity through UnityPlayer.messages, so
 * lastMessage idles the main looper first to run posted sends. setUp resets AIHelpSupport, the
 * Unity messages and the helper's callback object name so each test starts uninitialised.
 */
package com.weltara.sdk;

import static com.weltara.sdk.SvcMaps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.customerservice.elva.Elva;

import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.config.LoginConfig;
import net.aihelp.init.AIHelpSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SvcElvaTest {
    private Activity activity;

    @Before
    public void setUp() {
        AIHelpSupport.reset();
        UnityPlayer.messages.clear();
        ElvaServiceHelper.mGameObjectName = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static String lastMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was sent. Otherwise it returns only the latest message, so
        // earlier ones are ignored.
        return UnityPlayer.messages.isEmpty() ? null : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1).toString();
    }

    @Test
    public void initFromUnityReportsToUnity() {
        // domain2 becomes the domain, appid_android the app key and language the language.
        // gameObjectName names the Unity object that receives OnInitSuccess.
        ElvaServiceHelper.init("{\"app_secret\":\"s\",\"domain2\":\"d.example\",\"appid_android\":\"a\",\"language\":\"de\",\"gameObjectName\":\"Elva\"}");
        assertEquals("Elva.OnInitSuccess({\"result\":true,\"message\":\"success\"})", lastMessage());
        assertEquals("d.example", AIHelpSupport.domain);
        assertEquals("a", AIHelpSupport.appKey);
        assertEquals("de", AIHelpSupport.language);

        UnityPlayer.messages.clear();
        // A later map-based init replaces the domain and reports to the new object name "Cs".
        assertTrue(Elva.getInstance().init(activity, map("app_secret", "s", "domain2", "d2", "appid_android", "a2", "gameObjectName", "Cs")));
        assertEquals("Cs.OnInitSuccess({\"result\":true,\"message\":\"success\"})", lastMessage());
        assertEquals("d2", AIHelpSupport.domain);
    }

    @Test
    public void missingRequiredKeyStopsInit() {
        // These calls miss domain2, miss appid_android, are not JSON, lack appid_android in the
        // map, or pass a null map. None sends a message, registers a listener or sets a domain.
        ElvaServiceHelper.init("{\"app_secret\":\"s\",\"appid_android\":\"a\",\"gameObjectName\":\"Elva\"}");
        ElvaServiceHelper.init("{\"app_secret\":\"s\",\"domain2\":\"d\",\"gameObjectName\":\"Elva\"}");
        ElvaServiceHelper.init("not json");
        assertFalse(Elva.getInstance().init(activity, map("app_secret", "s", "domain2", "d", "gameObjectName", "Cs")));
        assertFalse(Elva.getInstance().init(activity, null));
        assertNull(lastMessage());
        assertTrue(AIHelpSupport.listeners.isEmpty());
        assertNull(AIHelpSupport.domain);
    }

    @Test
    public void showModes() {
        Elva elva = Elva.getInstance();
        // Conversation logs the user in with uid, serverId and the custom-tag-game tags, but
        // records no shown screen.
        assertTrue(elva.show(activity, map("Show", "Conversation", "uid", "u-501", "serverId", "12",
                "CustomData", "{\"custom-tag-game\":\"vip\"}")));
        assertTrue(AIHelpSupport.shown.isEmpty());
        assertEquals("u-501", AIHelpSupport.loginConfig.userId);
        assertEquals("12", AIHelpSupport.loginConfig.userConfig.serverId);
        assertEquals("vip", AIHelpSupport.loginConfig.userConfig.userTags);

        // FAQList records the all-sections screen with the AFTER_MARKING_UNHELPFUL moment.
        assertTrue(elva.show(activity, map("Show", "FAQList", "CustomData", "{\"custom-tag-game\":\"vip\"}")));
        assertEquals("allFAQSections", AIHelpSupport.shown.get(0).kind);
        assertEquals(ShowConversationMoment.AFTER_MARKING_UNHELPFUL, AIHelpSupport.shown.get(0).moment);
        assertEquals("vip", AIHelpSupport.loginConfig.userConfig.userTags);

        // OPList records the entrance screen, using anotherWelcomeText as its id, and logs in with
        // the full CustomData JSON kept as custom data.
        assertTrue(elva.show(activity, map("Show", "OPList", "uid", "u1", "userName", "Ann", "serverId", "7",
                "CustomData", "{\"anotherWelcomeText\":\"E1\",\"custom-tag-game\":\"vip,whale\"}")));
        assertEquals("entrance", AIHelpSupport.shown.get(1).kind);
        assertEquals("E1", AIHelpSupport.shown.get(1).id);
        LoginConfig login = AIHelpSupport.loginConfig;
        assertEquals("u1", login.userId);
        assertEquals("Ann", login.userConfig.userName);
        assertEquals("7", login.userConfig.serverId);
        assertEquals("vip,whale", login.userConfig.userTags);
        assertTrue(login.userConfig.customData.contains("\"anotherWelcomeText\":\"E1\""));

        assertTrue(elva.show(activity, map("Show", "OPList", "uid", "u1", "serverId", "7",
                "CustomData", "{\"anotherWelcomeText\":\"E-vip\"}")));
        assertTrue(elva.show(activity, map("Show", "Conversation", "uid", "u-601", "serverId", "14")));
        assertEquals("E-vip", AIHelpSupport.shown.get(3).id);
        assertEquals("u-601", AIHelpSupport.loginConfig.userId);
        assertEquals("14", AIHelpSupport.loginConfig.userConfig.serverId);
        // The Show value is case-sensitive, so "faqlist" fails where "FAQList" succeeds. A map
        // with no Show also fails, and neither adds a shown entry.
        assertFalse(elva.show(activity, map("Show", "faqlist")));
        assertFalse(elva.show(activity, map("uid", "u1")));
        assertEquals(4, AIHelpSupport.shown.size());
    }

    @Test
    public void userCallsLogIn() {
        // A single FAQ is shown by its id with the ALWAYS moment.
        ElvaServiceHelper.showFAQ("F9");
        assertEquals("singleFAQ", AIHelpSupport.shown.get(0).kind);
        assertEquals("F9", AIHelpSupport.shown.get(0).id);
        assertEquals(ShowConversationMoment.ALWAYS, AIHelpSupport.shown.get(0).moment);

        ElvaServiceHelper.setUserId("u2");
        // setUserId alone does not log in. The stored id is used once setUserName triggers a
        // login.
        assertNull(AIHelpSupport.loginConfig);
        ElvaServiceHelper.setUserName("Bob");
        assertEquals("u2", AIHelpSupport.loginConfig.userId);
        assertEquals("Bob", AIHelpSupport.loginConfig.userConfig.userName);
        // The int server id reaches the login config as the string "5".
        ElvaServiceHelper.setServerId(5);
        assertEquals("5", AIHelpSupport.loginConfig.userConfig.serverId);

        // custom-tag-game becomes the user tags, while other entries such as level stay in the
        // custom data JSON with their number type.
        ElvaServiceHelper.updateUserInfo("u3", "Cy", "9", map("custom-tag-game", "t1,t2", "level", 3));
        assertEquals("u3", AIHelpSupport.loginConfig.userId);
        assertEquals("t1,t2", AIHelpSupport.loginConfig.userConfig.userTags);
        assertTrue(AIHelpSupport.loginConfig.userConfig.customData.contains("\"level\":3"));

        ElvaServiceHelper.setSDKLanguage("fr");
        // An empty language is ignored, so "fr" stays.
        ElvaServiceHelper.setSDKLanguage("");
        assertEquals("fr", AIHelpSupport.language);
    }
}
