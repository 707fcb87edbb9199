package com.evmenex.ubibot.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The phone's Wi-Fi as a plain phone has it, on Robolectric's ShadowWifiManager: a network that is
 * enabled with a request to connect is joined (SSID, supplicant COMPLETED, a DHCP lease from the
 * gateway given to setUp), disconnect and removing the joined network's profile leave it, and
 * every scan ends with the scan-results broadcast.
 */
@Implements(WifiManager.class)
public class Phone extends ShadowWifiManager {

    private int gateway;

    /** Wi-Fi on, joined to the saved network Home, and a few access points in range. */
    static Phone setUp(Context context, String gatewayAddress) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Phone phone = Shadow.extract(wifiManager);
        phone.gateway = ByteBuffer.wrap(InetAddress.getByName(gatewayAddress).getAddress())
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        wifiManager.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        wifiManager.enableNetwork(wifiManager.addNetwork(home), true);
        phone.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Sensor-1", "02:00:00:00:00:01", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -60, 5180),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:04", "[WEP][ESS]", -70, 2462)));
        return phone;
    }

    @Implementation
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        if (enabled && attemptConnect) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadowInfo = Shadow.extract(info);
            shadowInfo.setSSID(getWifiConfiguration(netId).SSID.replace("\"", ""));
            shadowInfo.setBSSID("02:00:00:00:00:01");
            shadowInfo.setNetworkId(netId);
            shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
            DhcpInfo lease = new DhcpInfo();
            lease.gateway = gateway;
            lease.serverAddress = gateway;
            lease.dns1 = gateway;
            lease.netmask = 0x00FFFFFF;
            lease.ipAddress = (gateway & lease.netmask) | (100 << 24);
            lease.leaseDuration = 3600;
            try {
                shadowInfo.setInetAddress(SensorItem.intToInetAddress(lease.ipAddress));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            setConnectionInfo(info);
            setDhcpInfo(lease);
        }
        return enabled;
    }

    /** Like a phone, and unlike ShadowWifiManager, it reports a scan that found nothing too. */
    @Implementation
    protected boolean startScan() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return true;
    }

    @Implementation
    protected boolean disconnect() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(info)).setSupplicantState(SupplicantState.DISCONNECTED);
        setConnectionInfo(info);
        setDhcpInfo(null);
        return true;
    }

    @Implementation
    protected boolean removeNetwork(int netId) {
        if (getConnectionInfo().getNetworkId() == netId) {
            disconnect();
        }
        return super.removeNetwork(netId);
    }
}
