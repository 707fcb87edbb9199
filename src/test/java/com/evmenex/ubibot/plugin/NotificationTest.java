/*
 * Checks that a push-notification broadcast with the local action "ubibot-received-notifications"
 * reaches the page through Page's Cordova bridge as exactly one BillApp.onReceiveNotification
 * call. The paramsMap extra may be a JSON string or a HashMap, and nothing is sent when the extra
 * is absent or lacks message_id. The last test follows UbibotSensor's static receiver and app
 * ready flags through plugin start, the page's AppReady command, pause and destroy.
 */
package com.evmenex.ubibot.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Both input forms must yield this call; "opened" arrives as the string "true" even when the
     * JSON string held the boolean true, so values reach the page as strings.
     */
    private static final String NOTIFICATION =
            "BillApp.onReceiveNotification({\"action\":\"open\",\"message_id\":\"42\",\"opened\":\"true\"})";
    /**
     * The args array of a nativeCommand call: one JSON string element holding
     * {"action":"SendEvent","event":"AppReady"}, escaped once for the array and once more for
     * Java.
     */
    private static final String APP_READY = "[\"{\\\"action\\\":\\\"SendEvent\\\",\\\"event\\\":\\\"AppReady\\\"}\"]";

    /** What the page gets after the app broadcasts a notification with this intent. */
    private static String notify(Page page, Intent intent) throws Exception {
        // setAction replaces any action the intent carried, so callers pass intents without one;
        // tick then idles the main looper so the local broadcast is delivered before the queued
        // page messages are read.
        LocalBroadcastManager.getInstance(page.activity).sendBroadcast(intent.setAction("ubibot-received-notifications"));
        return page.tick();
    }

    /**
     * Split with limit -1 keeps trailing empty pieces, so a call at the very end still counts;
     * e.g. "xBillApp.onReceiveNotification(...)" splits into 2 pieces, giving 1. The dot is
     * escaped because split takes a regex.
     */
    private static int calls(String got) {
        return got.split("BillApp\\.onReceiveNotification", -1).length - 1;
    }

    @Test
    public void jsonStringNotificationReachesThePage() throws Exception {
        String got = notify(new Page(), new Intent().putExtra("paramsMap",
                "{\"action\":\"open\",\"message_id\":\"42\",\"opened\":true}"));
        // Exactly one call is required, so a duplicate delivery fails here even though contains
        // alone would pass.
        assertEquals(got, 1, calls(got));
        assertTrue(got, got.contains(NOTIFICATION));
    }

    @Test
    public void mapNotificationReachesThePage() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "open");
        params.put("message_id", "42");
        params.put("opened", "true");
        String got = notify(new Page(), new Intent().putExtra("paramsMap", params));
        assertEquals(got, 1, calls(got));
        assertTrue(got, got.contains(NOTIFICATION));
    }

    @Test
    public void notificationWithoutParamsOrARequiredKeySendsNothing() throws Exception {
        Page page = new Page();
        // Both broadcasts use one page; each tick drains only the messages queued since the
        // previous one, so the second count is not mixed with the first.
        assertEquals(0, calls(notify(page, new Intent())));
        assertEquals(0, calls(notify(page, new Intent().putExtra("paramsMap", "{\"action\":\"open\",\"opened\":true}"))));
    }

    @Test
    public void readyFlagsFollowInitializeAppReadyPauseAndDestroy() throws Exception {
        // The flags are static and outlive any Page, so they are cleared first to make the checks
        // after construction meaningful.
        UbibotSensor.setReceiverReady(false);
        UbibotSensor.setAppReady(false);
        Page page = new Page();
        assertTrue(UbibotSensor.isReceiverReady());
        assertFalse(UbibotSensor.isAppReady());
        assertTrue(page.exec("nativeCommand", APP_READY).contains("S01 UbibotSensor1"));
        assertTrue(UbibotSensor.isAppReady());
        // Pausing clears only the app flag; the receiver stays ready.
        page.webView.handlePause(false);
        assertFalse(UbibotSensor.isAppReady());
        assertTrue(UbibotSensor.isReceiverReady());
        // AppReady is sent again so that destroy is seen clearing a set app flag, not one that
        // pause had already cleared.
        page.exec("nativeCommand", APP_READY);
        page.webView.handleDestroy();
        assertFalse(UbibotSensor.isAppReady());
        assertFalse(UbibotSensor.isReceiverReady());
    }
}
