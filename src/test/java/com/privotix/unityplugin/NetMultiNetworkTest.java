/*
 * Tests that MultiNetworkUtility tracks Wi-Fi and cellular networks through ConnectivityManager
 * callbacks and passes each change to a native function pointer. ShadowNativeUtility records each
 * native call as a long array of {pointer, Wi-Fi handle, cellular handle}. Networks change when
 * their capabilities are set on the shadow ConnectivityManager and the main looper is idled so the
 * callbacks run. tearDown sets the pointer back to 0 and clears the recorded calls, so this static
 * state does not carry into the next test. The mobile-data lookup and the game activity's
 * connectivity receiver are covered too.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.privotix.shadows.ShadowNativeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NetMultiNetworkTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity and
     * manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Before
    public void setUp() {
        ShadowNativeUtility.calls.clear();
    }

    @After
    public void tearDown() {
        MultiNetworkUtility.setUpdateMultinetorkStateFunctionPointer(0);
        ShadowNativeUtility.calls.clear();
    }

    /** Gives the network a transport with internet (-1: nothing, so it is lost); answers the last native call. */
    private long[] change(Network network, int transport) {
        // A negative transport gives empty capabilities with no internet, which counts as losing
        // the network; any other value gives that transport plus NET_CAPABILITY_INTERNET.
        shadowOf(cm).setNetworkCapabilities(network, transport < 0 ? ShadowNetworkCapabilities.newInstance()
                : new NetworkRequest.Builder().addTransportType(transport)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build().networkCapabilities);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no native call was made, so a caller can check that nothing was passed
        // on.
        return ShadowNativeUtility.calls.isEmpty() ? null : ShadowNativeUtility.calls.get(ShadowNativeUtility.calls.size() - 1);
    }

    @Test
    public void wifiAndCellularChangesReachTheNativePointer() {
        MultiNetworkUtility.init(activity);
        // init registers three network callbacks with the connectivity manager.
        assertEquals(3, shadowOf(cm).getNetworkCallbacks().size());
        Network wifi = ShadowNetwork.newInstance(101);
        Network cell = ShadowNetwork.newInstance(102);
        long w = wifi.getNetworkHandle();
        long c = cell.getNetworkHandle();
        MultiNetworkUtility.setUpdateMultinetorkStateFunctionPointer(77);
        // Only Wi-Fi is up, so the cellular slot is 0.
        assertArrayEquals(new long[] {77, w, 0}, change(wifi, NetworkCapabilities.TRANSPORT_WIFI));
        assertArrayEquals(new long[] {77, w, c}, change(cell, NetworkCapabilities.TRANSPORT_CELLULAR));
        Network wifi2 = ShadowNetwork.newInstance(103);
        long w2 = wifi2.getNetworkHandle();
        // A newer Wi-Fi replaces the tracked one in the Wi-Fi slot while cellular keeps its
        // handle.
        assertArrayEquals(new long[] {77, w2, c}, change(wifi2, NetworkCapabilities.TRANSPORT_WIFI));
        assertArrayEquals(new long[] {77, w2, c}, change(wifi, -1)); // the old Wi-Fi's late loss
        // Losing the current Wi-Fi clears only its slot.
        assertArrayEquals(new long[] {77, 0, c}, change(wifi2, -1));
        assertArrayEquals(new long[] {77, 0, 0}, change(cell, -1));

        MultiNetworkUtility.setUpdateMultinetorkStateFunctionPointer(0);
        ShadowNativeUtility.calls.clear();
        // With the pointer at 0, the change is still tracked but no native call is made.
        assertNull(change(wifi, NetworkCapabilities.TRANSPORT_WIFI));
        change(wifi, -1); // no network left behind in the static state
    }

    @Test
    public void mobileDataStateComesFromTheSystemOrDefaultsToEnabled() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDataEnabled(false);
        // the system's lookup fails without a manager for the data subscription: reported enabled
        assertTrue(MultiNetworkUtility.isMobileDataEnabled(activity));
        // Once the default data subscription maps to this manager, the lookup succeeds and returns
        // the disabled state set above.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        assertFalse(MultiNetworkUtility.isMobileDataEnabled(activity));
    }

    @Test
    public void unityActivityRegistersTheReceiverOnResumeAndDropsItOnDestroy() throws Exception {
        ActivityInstanceManager.SetupEnvironment(activity);
        // Creates the extractor flag under the persistent assets path, the same mark PlayHost sets
        // for the game activity after extraction.
        File flag = new File(DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_");
        flag.getParentFile().mkdirs();
        flag.createNewFile();
        ActivityController<MobaGameUnityActivity> unity = Robolectric.buildActivity(MobaGameUnityActivity.class).setup();
        MultiNetworkUtility.setUpdateMultinetorkStateFunctionPointer(5);
        Context app = RuntimeEnvironment.getApplication();
        // While the activity is resumed, the broadcast reaches its receiver and gives exactly one
        // native call with pointer 5.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowNativeUtility.calls.size());
        assertEquals(5, ShadowNativeUtility.calls.get(0)[0]);

        unity.pause().stop().destroy();
        // After destroy the receiver is gone, so a second broadcast adds no call.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowNativeUtility.calls.size());
    }
}
