package com.evmenex.ubibot.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class WifiJobsTest {

    private Page page;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        // The WifiManager that Phone shadows; the tests read the state the actions leave through
        // it.
        wifi = (WifiManager) page.activity.getSystemService(Context.WIFI_SERVICE);
    }

    /** The AP list that the page gets, SSID to type. */
    private Map<String, String> apTypes() throws Exception {
        // Parsing from the first '[' skips the status, the callback id and anything else the
        // bridge puts before the payload array.
        String got = page.exec("wifiGetAPList", "[]");
        JSONArray list = new JSONArray(got.substring(got.indexOf('[')));
        Map<String, String> types = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject ap = list.getJSONObject(i);
            types.put(ap.getString("SSID"), ap.getString("type"));
        }
        // Two entries sharing an SSID would make the map smaller than the list, so this rejects
        // duplicates.
        assertEquals(got, list.length(), types.size());
        return types;
    }

    @Test
    public void apListHasOneEntryPerSsid() throws Exception {
        Phone.setUp(page.activity, "127.0.0.1");
        // The two Home results merge into one entry; open Sensor-1 is NONE, WPA2-PSK Home is WPA
        // and Cafe is WEP.
        assertEquals(Map.of("Sensor-1", "NONE", "Home", "WPA", "Cafe", "WEP"), apTypes());
    }

    @Test
    public void securityTypeIsWpaThenWepPskEapNone() throws Exception {
        Phone phone = Phone.setUp(page.activity, "127.0.0.1");
        // Each entry pairs two tags to show which label wins: WPA over WEP, WEP over PSK, PSK over
        // EAP; without any of these tags the label is NONE.
        phone.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("a", "02:00:00:00:01:01", "[WPA2-PSK-CCMP][WEP]", -50, 2412),
                ShadowScanResult.newInstance("b", "02:00:00:00:01:02", "[WEP][PSK]", -50, 2412),
                ShadowScanResult.newInstance("c", "02:00:00:00:01:03", "[PSK][EAP]", -50, 2412),
                ShadowScanResult.newInstance("d", "02:00:00:00:01:04", "[EAP]", -50, 2412),
                ShadowScanResult.newInstance("e", "02:00:00:00:01:05", "[ESS]", -50, 2412)));
        assertEquals(Map.of("a", "WPA", "b", "WEP", "c", "PSK", "d", "EAP", "e", "NONE"), apTypes());
    }

    @Test
    public void apListFailsWithWifiOffOrNoApFound() throws Exception {
        Phone phone = Phone.setUp(page.activity, "127.0.0.1");
        phone.setScanResults(Collections.emptyList());
        // Wi-Fi is on but the scan finds nothing; Phone's startScan still sends the scan-results
        // broadcast, and the answer is the no-AP error.
        assertTrue(page.exec("wifiGetAPList", "[]").contains("F09 UbibotSensor1 {\"result\":\"error\",\"message\":\"无法获取有效的AP."));
        // Turning Wi-Fi off gives a separate error, checked on the next callback id.
        wifi.setWifiEnabled(false);
        assertTrue(page.exec("wifiGetAPList", "[]").contains("F09 UbibotSensor2 {\"result\":\"error\",\"message\":\"请打开Wifi.\"}"));
    }

    @Test
    public void wifiChangeToJoinsTheSensorAp() throws Exception {
        Phone.setUp(page.activity, "192.168.1.1");
        assertTrue(page.exec("wifiChangeTo", "[\"Sensor-1\"]").contains("S01 UbibotSensor1"));
        // The saved Sensor-1 profile is now the connection, and WifiInfo reports its SSID in
        // quotes.
        assertEquals("\"Sensor-1\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void wifiChangeToTimesOutOffTheSensorGateway() throws Exception {
        Phone.setUp(page.activity, "127.0.0.1");
        // Robolectric's uptime moves only as Page.tick idles the main looper by one second a
        // round, so this measures looper time, not wall time.
        long start = SystemClock.uptimeMillis();
        assertTrue(page.exec("wifiChangeTo", "[\"Sensor-1\"]").contains("F09 UbibotSensor1 {\"result\":\"error\""));
        // The failure comes after at least 30 seconds of looper time, which is within the 60
        // rounds that Page.exec waits for an answer.
        assertTrue(SystemClock.uptimeMillis() - start >= 30_000);
    }

    @Test
    public void wifiDisconnectLeavesAndDisablesSavedNetworks() throws Exception {
        Phone phone = Phone.setUp(page.activity, "127.0.0.1");
        assertTrue(page.exec("wifiDisconnect", "[]").contains("S01 UbibotSensor1"));
        // Phone's disconnect leaves the supplicant DISCONNECTED and drops the DHCP lease.
        assertEquals(SupplicantState.DISCONNECTED, wifi.getConnectionInfo().getSupplicantState());
        // Every saved profile, Home included, must end up disabled.
        for (WifiConfiguration saved : wifi.getConfiguredNetworks()) {
            assertFalse(phone.isNetworkEnabled(saved.networkId));
        }
    }

    @Test
    public void wifiRemoveDropsTheSsidsProfiles() throws Exception {
        Phone.setUp(page.activity, "127.0.0.1");
        // Home was the joined network, so removing its only profile also disconnects it through
        // Phone's removeNetwork.
        assertTrue(page.exec("wifiRemove", "[\"Home\"]").contains("S01 UbibotSensor1"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(SupplicantState.DISCONNECTED, wifi.getConnectionInfo().getSupplicantState());
    }

    @Test
    public void wifiRestoreRejoinsTheSsidThatDisconnectSaved() throws Exception {
        Phone.setUp(page.activity, "127.0.0.1");
        page.exec("wifiDisconnect", "[]");
        // Callback id 2, because wifiDisconnect used id 1 on this page; restore rejoins Home, the
        // network that disconnect left.
        assertTrue(page.exec("wifiRestore", "[]").contains("S01 UbibotSensor2"));
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
    }
}
