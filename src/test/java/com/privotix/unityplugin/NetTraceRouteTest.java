/*
 * Tests traceroute built on the system ping through TracRoute.StartTrac and the static
 * MobaGameUnityActivity.TraceRt and TraceStop. Each hop goes to the Unity object's OnTraceRtInfo
 * as JSON, and the trace ends with OnTraceFinished. Real pings run against loopback addresses, so
 * the tests poll Unity's message list with a timeout instead of relying on fixed timing. tearDown
 * always stops the trace, so background work from one test cannot post into the next. The private
 * output parsers are reached by reflection and fed captured ping output.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetTraceRouteTest {
    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        MobaGameUnityActivity.TraceStop(true);
        UnityPlayer.messages.clear();
    }

    /** Waits while real pings go on until Unity has n messages, running the main looper if idle. */
    private static void awaitMessages(int n, long millis, boolean idle) throws Exception {
        // Sleeps 20 ms per round until n messages exist or the deadline passes; a timeout does not
        // fail, so the size checks are left to the caller.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && UnityPlayer.messages.size() < n) {
            Thread.sleep(20);
            // Callers pass false when the main looper must not run while they wait.
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static String sent(int i) {
        UnityPlayer.Message m = UnityPlayer.messages.get(i);
        // Formats a message as object.method:text; the finish message reads "Net.OnTraceFinished:"
        // because its text is empty.
        return m.object + "." + m.method + ":" + m.text;
    }

    @Test
    public void traceReachesHostThenJumpsToMaxTtlAndFinishes() throws Exception {
        MobaGameUnityActivity.TraceRt("127.0.0.1", 3, "Net");
        awaitMessages(3, 15000, true);
        assertEquals(3, UnityPlayer.messages.size());
        for (int i = 0; i < 2; i++) {
            JSONObject hop = new JSONObject(UnityPlayer.messages.get(i).text);
            assertEquals("Net.OnTraceRtInfo", sent(i).substring(0, 17));
            assertEquals(i == 0 ? 1 : 3, hop.getInt("hop"));
            assertEquals("127.0.0.1", hop.getString("ip"));
            // Each hop carries three round-trip times.
            assertEquals(3, hop.getJSONArray("times").length());
        }
        assertEquals("Net.OnTraceFinished:", sent(2));
    }

    @Test
    public void aNewTraceOnTheSameInstanceStartsAtHopOneAndAnUnreachedHostFinishesAtMaxTtl() throws Exception {
        TracRoute trac = new TracRoute();
        trac.UnityMessageObj = "Net";
        trac.StartTrac("127.0.0.1", 2);
        awaitMessages(3, 15000, true);
        UnityPlayer.messages.clear();
        // ping's "from ::1:" lines give no hop address, so ::1 is never reached
        trac.StartTrac("::1", 2);
        awaitMessages(3, 15000, true);
        trac.StopTrac(true);
        assertEquals(3, UnityPlayer.messages.size());
        // A second StartTrac on the same instance begins again at hop 1, and its last message is
        // still the finish.
        assertEquals(1, new JSONObject(UnityPlayer.messages.get(0).text).getInt("hop"));
        assertEquals("Net.OnTraceFinished:", sent(2));
    }

    @Test
    public void stopEndsTheTraceAndASecondCallIsIgnoredWhileOneExists() throws Exception {
        MobaGameUnityActivity.TraceRt("127.0.0.1", 3, "Net");
        awaitMessages(1, 10000, false);
        // A trace already exists, so this call is ignored and no message goes to "Other".
        MobaGameUnityActivity.TraceRt("127.0.0.1", 3, "Other");
        MobaGameUnityActivity.TraceStop(true);
        awaitMessages(2, 3000, true);
        // Stopping after the first message means no more hops and no finish arrive within 3 s.
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals("Net", UnityPlayer.messages.get(0).object);
    }

    @Test
    public void emptyOrOptionHostIsReportedNotPinged() throws Exception {
        // A blank host and an option-like "-c" are both rejected before any ping runs, reported as
        // exception text and then followed by the finish.
        for (String host : new String[] {" ", "-c"}) {
            UnityPlayer.messages.clear();
            MobaGameUnityActivity.TraceRt(host, 3, "Net");
            awaitMessages(2, 3000, true);
            assertEquals(Arrays.asList(
                    "Net.OnTraceRtInfo:Exception: java.lang.IllegalArgumentException: Invalid host: " + host,
                    "Net.OnTraceFinished:"), Arrays.asList(sent(0), sent(1)));
            MobaGameUnityActivity.TraceStop(true);
        }
    }

    private static Object parse(String parser, String output) throws Exception {
        Method m = TracRoute.class.getDeclaredMethod(parser, String.class);
        m.setAccessible(true);
        // The parsers are private static methods taking one string, hence the null receiver.
        return m.invoke(null, output);
    }

    @Test
    public void parsersReadTheOutputFormsOfPing() throws Exception {
        String[][] ips = {
            {"PING h (1.2.3.4) 56(84) bytes of data.\n64 bytes from 1.2.3.4: icmp_seq=1 ttl=64 time=0.3 ms\n", "1.2.3.4"},
            {"64 bytes from localhost (127.0.0.1): icmp_seq=1 ttl=64 time=0.3 ms\n", "127.0.0.1"},
            {"From 10.0.0.1 icmp_seq=1 Time to live exceeded time=12.5 \n", "10.0.0.1"},
            {"From 192.168.43.1 (192.168.43.1) icmp_seq=1 Redirect Host(New addr: 169.254.1.1)\n", "192.168.43.1"},
            {"From 192.168.0.254 icmp_seq=1 Redirection Host(new addr: 0.0.0.0)\n", "192.168.0.254"},
            {"connect: Network is unreachable\n", ""},
        };
        for (String[] c : ips) {
            // The output is passed as the failure message so a failing case can be identified; an
            // output that names no address gives "".
            assertEquals(c[0], c[1], parse("parseIpFromPing", c[0]));
        }
        assertEquals("192.168.0.254", parse("parseIpToPingFromPing", "PING 192.168.0.254 (192.168.0.254) 56(84) bytes of data."));
        assertEquals("", parse("parseIpToPingFromPing", "ping: unknown host"));
        // Times followed by " ms" or a space are collected in order, while the trailing "time=9"
        // with nothing after it gives no entry.
        assertEquals(Arrays.asList("33.6", "12.5"),
                parse("parseTimeFromPing", "icmp_seq=1 time=33.6 ms\nFrom 10.0.0.1 exceeded time=12.5 \ntime=9"));
    }
}
