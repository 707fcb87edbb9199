/*
 * Bridges JavaScript calls from a Cordova web view to Android Wi-Fi control, sensor provisioning
 * over TCP, push-account binding and the Alipay and WeChat payment SDKs, and forwards locally
 * broadcast push notifications back into the page. execute dispatches each action name to a
 * private method. Most of these methods start a background thread, poll the WifiManager on the
 * main looper with Handler.postDelayed, and finish by answering the CallbackContext once. State
 * shared across calls is the static appReady and receiverReady flags and the instance field
 * lastWifiSSID. wifiRestore can only reconnect after wifiDisconnect has recorded lastWifiSSID.
 * setupDevice addresses whatever DHCP gateway is current, which is why wifiChangeTo waits until
 * the gateway matches the sensor AP.
 */
package com.evmenex.ubibot.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UbibotSensor extends CordovaPlugin {

    private static final String TAG = UbibotSensor.class.getSimpleName();
    /**
     * Set to true only when nativeCommand receives the AppReady event, and cleared again by
     * onPause and onDestroy; it is read and written only through the synchronized accessors below.
     */
    private static boolean appReady = false;
    /**
     * Raised at the end of initialize and cleared in onDestroy, so it tracks whether
     * notificationReceiver is currently registered.
     */
    private static boolean receiverReady = false;
    /**
     * The same id is used to create the WeChat API, to register the app, and as appId in every
     * PayReq.
     */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Holds the SSID as WifiInfo.getSSID returns it, which is the quoted form that
     * WifiConfiguration.SSID also uses, so wifiRestore can compare the two directly.
     */
    private String lastWifiSSID = null;
    private Boolean connecting = false;
    /**
     * Kept as a field so that onDestroy can unregister the exact instance that initialize
     * registered.
     */
    private BroadcastReceiver notificationReceiver;

    @Override
    public void onPause(boolean multitasking) {
        // After a pause, anything checking isAppReady sees false until the page sends AppReady
        // again through nativeCommand.
        UbibotSensor.setAppReady(false);
        super.onPause(multitasking);
    }

    @Override
    public void onDestroy() {
        UbibotSensor.setAppReady(false);
        UbibotSensor.setReceiverReady(false);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Static synchronized methods lock on the class object, so a flag written on one thread is
     * seen by readers on any other thread.
     */
    public static synchronized boolean isAppReady() {
        return appReady;
    }

    public static synchronized void setAppReady(boolean appReady) {
        UbibotSensor.appReady = appReady;
    }

    public static synchronized boolean isReceiverReady() {
        return receiverReady;
    }

    public static synchronized void setReceiverReady(boolean receiverReady) {
        UbibotSensor.receiverReady = receiverReady;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // LocalBroadcastManager delivers only intents sent inside this app's process, and only
        // those with the action "ubibot-received-notifications".
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(
                notificationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            Log.d("ubibot-push", "Try to extra intent params in BroadcastReceiver.");
                            // If the intent carries neither form of "paramsMap", an empty map
                            // comes back and sendActionToWebView sends nothing.
                            Map<String, String> paramsMap = extractExtra(intent);
                            Log.d("ubibot-push", "Got message onReceive: " + paramsMap);
                            // Send message to web view
                            sendActionToWebView(paramsMap);
                        } catch (Exception e) {
                            // A malformed payload, such as a JSON string without "opened", throws
                            // inside extractExtra and is only logged here, so the page is never
                            // notified.
                            e.printStackTrace();
                        }
                    }
                },
                new IntentFilter("ubibot-received-notifications")
        );
        // The flag is set only after the receiver is registered. destroy clears it and unregisters
        // the receiver.
        setReceiverReady(true);
    }

    /**
     * Returning false for an unknown action lets Cordova report it as invalid. A missing argument
     * makes args.getString throw a JSONException, which propagates to Cordova before any method
     * runs. Returning true only means the action was accepted; most handlers answer the callback
     * later from another thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        if (action.equals("echo")) {
            String message = args.getString(0);
            this.echo(message, callbackContext);
        } else if (action.equals("wifiGetAPList")) {
            this.wifiGetAPList(callbackContext);
        } else if (action.equals("wifiChangeTo")) {
            String ssid = args.getString(0);
            this.wifiChangeTo(ssid, callbackContext);
        } else if (action.equals("wifiDisconnect")) {
            this.wifiDisconnect(callbackContext);
        } else if (action.equals("wifiRemove")) {
            String ssid = args.getString(0);
            this.wifiRemove(ssid, callbackContext);
        } else if (action.equals("wifiRestore")) {
            this.wifiRestore(callbackContext);
        } else if (action.equals("wifiGetInfo")) {
            this.wifiGetInfo(callbackContext);
        } else if (action.equals("setupDevice")) {
            String ssid = args.getString(0);
            String pass = args.getString(1);
            String type = args.getString(2);
            this.setupDevice(ssid, pass, type, callbackContext);
        } else if (action.equals("bindAccount")) {
            String account = args.getString(0);
            this.bindAccount(account, callbackContext);
        } else if (action.equals("unbindAccount")) {
            this.unbindAccount(callbackContext);
        } else if (action.equals("nativeCommand")) {
            String paramsStr = args.getString(0);
            this.nativeCommand(paramsStr, callbackContext);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * paramsStr must be a JSON object whose "action" is SendEvent, callAlipay or callWxpay. Any
     * exception, including a missing key or an unknown action, ends in the outer catch as an error
     * object with a null code.
     */
    private void nativeCommand(String paramsStr, CallbackContext callbackContext) {
        Log.d(TAG, "Received native command.");
        try {
            if (paramsStr != null && !"".equals(paramsStr.trim())) {
                JSONObject jo = new JSONObject(paramsStr);
                String action = jo.getString("action");
                if (action.equals("SendEvent")) {
                    String event = jo.getString("event");
                    // Events other than AppReady are acknowledged with success and change no
                    // state.
                    if (event.equals("AppReady")) {
                        UbibotSensor.setAppReady(true);
                    }
                    callbackContext.success();

                } else if (action.equals("callAlipay")) {
                    final String orderString = jo.getString("orderString");
                    Log.d(TAG, orderString);
                    // The Alipay payV2 call runs on its own new thread, and its result map is
                    // returned to the page as a JSON object.
                    final Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(getActivity());
                            Map<String, String> result = alipay.payV2(orderString, true);
                            JSONObject resultJson = new JSONObject(result);
                            callbackContext.success(resultJson);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();

                } else if (action.equals("callWxpay")) {
                    // order must contain partnerid, prepayid, package, noncestr, timestamp and
                    // sign. A missing key throws inside the inner try and is answered with
                    // success("failed") rather than an error.
                    JSONObject order = jo.getJSONObject("order");
                    Log.d(TAG, "order=" + order);
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(getActivity(), WX_APP_ID, true);
                    msgApi.registerApp(WX_APP_ID);
                    /* Wechat Pay */
                    try {
                        PayReq request = new PayReq();
                        request.appId = WX_APP_ID;
                        request.partnerId = order.getString("partnerid");
                        request.prepayId = order.getString("prepayid");
                        request.packageValue = order.getString("package");
                        request.nonceStr = order.getString("noncestr");
                        request.timeStamp = order.getString("timestamp");
                        request.sign = order.getString("sign");

                        Log.d(TAG, String.format("Sending req to wxapi: \n" +
                                        "\tappId=%s\n" +
                                        "\tpartnerId=%s \n" +
                                        "\tsign=%s \n" +
                                        "\tprepayId=%s \n" +
                                        "\tpackageValue=%s \n" +
                                        "\tnonceStr=%s \n" +
                                        "\ttimeStamp=%s",
                                request.appId,
                                request.partnerId,
                                request.sign,
                                request.prepayId,
                                request.packageValue,
                                request.nonceStr,
                                request.timeStamp));
                        // sendReq reports only whether the request was handed off to WeChat, not
                        // whether the payment succeeded; the page tells the two cases apart by the
                        // "success" or "failed" string.
                        boolean ret = msgApi.sendReq(request);
                        // Wether you can successfully initiate a payment, callback is always success.
                        callbackContext.success(ret ? "success" : "failed");
                        Log.d(TAG, "Payment req has been sent to WxPay: ret=" + ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.success("failed");
                    }
                } else {
                    // Thrown so that the outer catch turns the message into the standard error
                    // object.
                    throw new Exception("Unsupported native command action: " + action);
                }
            }
        } catch (Exception e) {
            callbackContext.error(makeErrorObject(e.getMessage()));
        }
    }


    /**
     * The device id is read before binding and is returned to the page only when the push service
     * reports success; failures carry the service's code and message.
     */
    private void bindAccount(String account, CallbackContext callbackContext) {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        final String deviceId = pushService.getDeviceId();
        pushService.bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "Binding account: " + account + " success. deviceId:" + deviceId);
                callbackContext.success(deviceId);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "Binding account: " + account + " failed.");
                callbackContext.error(makeErrorObject(errorCode, errorMessage));
            }
        });
    }

    /**
     * The result arrives asynchronously through CommonCallback, with success carrying no payload.
     */
    private void unbindAccount(CallbackContext callbackContext) {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "Unbinding account: succeeed.");
                callbackContext.success();
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "Binding account: failed.");
                callbackContext.error(makeErrorObject(errorCode, errorMessage));
            }
        });
    }


    /**
     * The order of the checks decides the label. For example, "[WPA2-PSK-CCMP]" contains both WPA
     * and PSK and yields "WPA", and "[WPA2-EAP-CCMP]" also yields "WPA". EAP is reported only when
     * none of WPA, WEP or PSK appears, and NONE only when all four are absent.
     */
    private String getSecurityType(ScanResult result) {
        String capabilities = result.capabilities;
        if (capabilities.contains("WPA")) {
            return "WPA";
        }
        if (capabilities.contains("WEP")) {
            return "WEP";
        }
        if (capabilities.contains("PSK")) {
            return "PSK";
        }
        if (capabilities.contains("EAP")) {
            return "EAP";
        }
        return "NONE";

    }

    private Activity getActivity() {
        return cordova.getActivity();
    }

    private WifiManager getWifiService() {
        return (WifiManager) this.cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
    }

    private LocationManager getLocationService() {
        return (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * WifiConfiguration.SSID and WifiInfo.getSSID use quoted names, so MySensor becomes
     * "\"MySensor\"" before any comparison or any addNetwork call.
     */
    private static String encodeSSID(String rawSSID) {
        return "\"" + rawSSID + "\"";
    }

    private JSONObject makeErrorObject(String message) {
        return makeErrorObject(null, message);
    }

    /**
     * Builds {result:"error", code, message}. org.json's put with a null value removes the key, so
     * the single-argument overload produces an object without "code". The empty catch means a
     * partly filled object is still returned.
     */
    private JSONObject makeErrorObject(String code, String message) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("result", "error");
            ret.put("code", code);
            ret.put("message", message);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Runs on a new thread and always reports success on the main looper. It waits 2 s when no
     * SSID was saved, and 5 s after a reassociation was attempted.
     */
    private void wifiRestore(final CallbackContext callbackContext) {
        Log.d(TAG, "Trying to restore network...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                long delay = 2000;
                if (lastWifiSSID != null) {
                    WifiManager wifiManager = UbibotSensor.this.getWifiService();
                    Log.d(TAG, "Trying to restore network...");
                    // Each saved network is re-enabled without exclusivity, undoing
                    // wifiDisconnect's disableNetwork, until the saved SSID is found. That match
                    // is enabled exclusively and reassociated, and the loop stops, so entries
                    // listed after it are left as they are.
                    for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
                        wifiManager.enableNetwork(conf.networkId, false);
                        if (conf.SSID.equals(lastWifiSSID)) {
                            Log.d(TAG, "Found network: " + lastWifiSSID + ", and restoring...");
                            wifiManager.enableNetwork(conf.networkId, true);
                            wifiManager.reassociate();
                            break;
                        }
                    }
                    delay = 5000;
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        // Wether you can successfully restore network, callback is always success.
                        callbackContext.success();
                    }
                }, delay);
            }
        }).start();
    }

    /**
     * Removes every saved configuration whose SSID matches, persisting after each removal, and
     * then polls the current connection until it no longer reports that SSID.
     */
    private void wifiRemove(String ssid, final CallbackContext callbackContext) {
        Log.d(TAG, "Removing network ssid: " + ssid);
        // Encode ssid
        final String encodedSsid = encodeSSID(ssid);
        final WifiManager wifiManager = this.getWifiService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
                    if (conf.SSID.equals(encodedSsid)) {
                        wifiManager.removeNetwork(conf.networkId);
                        wifiManager.saveConfiguration();
                    }
                }
                // The first check runs immediately. getAndDecrement then allows reschedules while
                // the count reads 10 down to 1, so there are up to 11 checks about 1 s apart.
                final AtomicInteger remainTry = new AtomicInteger(10);
                final Runnable checkRemoved = new Runnable() {
                    @Override
                    public void run() {
                        String currentSsid = null;
                        if (wifiManager.getConnectionInfo() != null) {
                            currentSsid = wifiManager.getConnectionInfo().getSSID();
                        }
                        // A null connection info leaves currentSsid null, and that also counts as
                        // already removed.
                        if (!encodedSsid.equals(currentSsid)) {
                            callbackContext.success();
                        } else {
                            if (remainTry.getAndDecrement() > 0) {
                                new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                            } else {
                                // Wether you can successfully remove from current network, callback is always success.
                                callbackContext.success();
                            }
                        }
                    }
                };
                checkRemoved.run();
            }
        }).start();
    }

    /**
     * ssid is compared with getSSID's quoted result, so callers must pass the form produced by
     * encodeSSID.
     */
    private boolean isInWifi(String ssid) {
        WifiManager wifiManager = this.getWifiService();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) { // check wifi connected or not
            String currentSSID = wifiManager.getConnectionInfo().getSSID();
            if (ssid.equals(currentSSID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null connection info throws inside the try and is reported as "Fetch wifi info failed.".
     * wifi_state is the raw integer constant from WifiManager, and link speed is suffixed with "
     * Mbps".
     */
    private void wifiGetInfo(CallbackContext callbackContext) {
        WifiManager wifiManager = this.getWifiService();
        JSONObject ret = new JSONObject();
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ret.put("wifi_SSID", wifiInfo.getSSID());
            ret.put("wifi_BSSID", wifiInfo.getBSSID());
            ret.put("wifi_ip", SensorItem.intToString(wifiInfo.getIpAddress()));
            ret.put("wifi_mac", wifiInfo.getMacAddress());
            ret.put("wifi_link_speed", wifiInfo.getLinkSpeed() + " Mbps");
            ret.put("wifi_state", wifiManager.getWifiState());
            Log.d(TAG, String.format("Network Info: %s", wifiInfo));
            // The DHCP fields are added only when DHCP info is available; otherwise the reply
            // holds just the Wi-Fi fields.
            if (wifiManager.getDhcpInfo() != null) {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                ret.put("dhcp_ip", SensorItem.intToString(dhcpInfo.ipAddress));
                ret.put("dhcp_gateway", SensorItem.intToString(dhcpInfo.gateway));
                ret.put("dhcp_server", SensorItem.intToString(dhcpInfo.serverAddress));
                ret.put("dhcp_dns1", SensorItem.intToString(dhcpInfo.dns1));
                ret.put("dhcp_dns2", SensorItem.intToString(dhcpInfo.dns2));
                ret.put("dhcp_netmask", SensorItem.intToString(dhcpInfo.netmask));
                ret.put("dhcp_lease_duration", dhcpInfo.leaseDuration);
                Log.d(TAG, String.format("Dhcp Info: %s", dhcpInfo));
            }
            callbackContext.success(ret);
        } catch (Exception e) {
            callbackContext.error(makeErrorObject("Fetch wifi info failed."));
        }
    }

    /**
     * Network I/O is not allowed on Android's main thread, so the TCP exchange runs on a new
     * thread. It sends {"command":"SetupWifi", "SSID", "password", "type"} as JSON to port 5001 of
     * the current DHCP gateway.
     */
    private void setupDevice(String ssid, String pass, String type, final CallbackContext callbackContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WifiManager wifiManager = UbibotSensor.this.getWifiService();
                    // A null DhcpInfo throws here and is reported through the outer catch with the
                    // exception's message.
                    int gateway = wifiManager.getDhcpInfo().gateway;
                    final SensorTCPClient client = new SensorTCPClient(SensorItem.intToInetAddress(gateway), 5001);
                    Log.d(TAG, String.format("Sending message to target IP: 0x%08X", gateway));
                    HashMap<String, String> raw = new HashMap<>();
                    raw.put("command", "SetupWifi");
                    raw.put("SSID", ssid);
                    raw.put("password", pass);
                    raw.put("type", type);
                    JSONObject json = new JSONObject(raw);
                    String response = null;
                    Exception lastError = null;
                    // The loop stops at the first non-null response or after 6 attempts. Each
                    // success clears lastError, so only a failure on the final attempt is
                    // rethrown.
                    AtomicInteger remainTry = new AtomicInteger(6);
                    while (response == null && remainTry.getAndDecrement() > 0) {
                        Log.d(TAG, "Trying send tcp message. Times remain: " + remainTry.get());
                        try {
                            response = client.sendMessage(json.toString());
                            lastError = null;
                        } catch (Exception e) {
                            lastError = e;
                        }
                    }
                    if (lastError != null) {
                        throw lastError;
                    }

                    // The sensor's reply must be JSON object text; anything else makes the
                    // constructor throw, and the error is reported through the catch.
                    JSONObject ret = new JSONObject(response);
                    callbackContext.success(ret);
                } catch (Exception e) {
                    callbackContext.error(UbibotSensor.this.makeErrorObject(e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * The current SSID is saved before anything changes, so that a later wifiRestore knows which
     * network to return to.
     */
    private void wifiDisconnect(final CallbackContext callbackContext) {
        final WifiManager wifiManager = this.getWifiService();
        if (wifiManager.getConnectionInfo() != null) {
            this.lastWifiSSID = wifiManager.getConnectionInfo().getSSID();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AtomicInteger remainTry = new AtomicInteger(10);
                // Every saved network is disabled so the system does not rejoin one while the
                // disconnect settles. A failure on one entry is ignored so the rest are still
                // processed.
                for (WifiConfiguration configured : wifiManager.getConfiguredNetworks()) {
                    try {
                        wifiManager.disableNetwork(configured.networkId);
                    } catch (Exception e) {
                    }
                }
                wifiManager.disconnect();
                final Runnable checkDisconnected = new Runnable() {
                    public void run() {
                        Log.d(TAG, "Trying times: " + remainTry.get());
                        SupplicantState currentState = null;
                        if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSupplicantState() != null) {
                            currentState = wifiManager.getConnectionInfo().getSupplicantState();
                        }
                        // Any of these settled, unconnected states ends the wait with success.
                        // Other states, COMPLETED among them, keep polling, up to 10 more times 1 s
                        // apart (about 10 s), before the error is returned.
                        if (currentState == SupplicantState.DISCONNECTED
                                || currentState == SupplicantState.DORMANT
                                || currentState == SupplicantState.SCANNING) {
                            callbackContext.success();
                        } else {
                            if (remainTry.getAndDecrement() > 0) {
                                new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                            } else {
                                callbackContext.error(makeErrorObject("Disconnecting current wifi failed. State=" + currentState));
                            }
                        }
                    }
                };
                checkDisconnected.run();
            }
        }).start();
    }


    /**
     * Adds an open (KeyMgmt.NONE) profile for the SSID. networkId is only logged; the thread
     * instead enables the first saved entry whose quoted SSID matches, which may be an older entry
     * with the same name. Success requires both the SSID and the DHCP gateway to match.
     */
    private void wifiChangeTo(final String ssid, final CallbackContext callbackContext) {
        final WifiManager wifiManager = this.getWifiService();

        final String encodedSSID = encodeSSID(ssid);

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = encodedSSID;
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        Log.d(TAG, "Adding wifi profile with SSID: " + conf.SSID);

        //remember id
        final int networkId = wifiManager.addNetwork(conf);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Enabling wifi profile with network id: " + networkId);
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration configured : list) {
                    // enableNetwork with true disables the other saved networks, so the device
                    // tries only this SSID.
                    if (configured.SSID != null && configured.SSID.equals(encodedSSID)) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(configured.networkId, true);
                        wifiManager.reassociate();
                        break;
                    }
                }
                // Allows one immediate check plus up to 30 reschedules 1 s apart, so the wait
                // lasts roughly 30 s before the timeout error.
                final AtomicInteger remainTry = new AtomicInteger(30);
                final Runnable checkWifiChanged = new Runnable() {
                    @Override
                    public void run() {
                        String currentSSID = null;
                        Integer gateway = null;

                        if (wifiManager.getConnectionInfo() != null) {
                            currentSSID = wifiManager.getConnectionInfo().getSSID();
                        }
                        if (wifiManager.getDhcpInfo() != null) {
                            gateway = wifiManager.getDhcpInfo().gateway;
                        }

                        // The sensor AP hands out 192.168.1.1 as gateway (little-endian int)
                        if (!encodedSSID.equals(currentSSID) || gateway == null || gateway != 0x0101A8C0) {
                            if (remainTry.getAndDecrement() > 0) {
                                new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                            } else {
                                //Fixme: 1.需要对网络情况进行更多判断 ， 2.提示信息需本地化，不要硬编码
                                callbackContext.error(makeErrorObject("加入Sensor AP超时. 同一时间内Sensor只允许被一个设备连接.请检查是否已有设备连接Sensor, 并断开该设备. "));
                            }
                        } else {
                            callbackContext.success();
                        }
                    }
                };
                checkWifiChanged.run();
            }
        }).start();
    }

    /**
     * Reports only whether Wi-Fi is switched on.
     */
    private Boolean checkServiceAvailable() {
        Log.d(TAG, "Checking wifi services available...");
        WifiManager wifiManager = this.getWifiService();
        return wifiManager.isWifiEnabled();
    }


    /**
     * Registers a scan-results receiver on the activity, starts a scan, and answers from the
     * receiver. The receiver unregisters itself in its finally block, so it handles a single
     * broadcast.
     */
    private void wifiGetAPList(final CallbackContext callbackContext) {
        final Activity activity = getActivity();
        final WifiManager wifiManager = this.getWifiService();
        if (!this.checkServiceAvailable()) {
            callbackContext.error(makeErrorObject("请打开Wifi."));
        } else {
            Log.d(TAG, "---- Scanning APs ----");
            final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (intent.getAction() == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                        List<ScanResult> scanResults = wifiManager.getScanResults();
                        try {
                            // An empty scan result list is reported as an error rather than as an
                            // empty array.
                            if (scanResults.size() == 0) {
                                throw new Exception("无法获取有效的AP. 请检查: 1.Location服务是否已打开 2.Sensor是否可用");
                            }
                            HashMap<String, HashMap<String, String>> apMap = new HashMap<>();

                            // Results are keyed by SSID, so several access points with one name
                            // collapse into a single entry that keeps the last result's type and
                            // frequency. For example, "Home" seen at 2412 and then 5180 yields one
                            // entry with frequency "5180".
                            for (ScanResult result : scanResults) {
                                String ssid = result.SSID;
                                HashMap<String, String> map;
                                if (apMap.get(ssid) != null) {
                                    map = apMap.get(ssid);
                                } else {
                                    map = new HashMap<>();
                                }
                                apMap.put(ssid, map);
                                map.put("SSID", ssid);
                                map.put("type", getSecurityType(result));
                                map.put("frequency", "" + result.frequency);
                            }
                            // Gson serializes the map values to a JSON array string, which is
                            // re-parsed into the JSONArray type that CallbackContext accepts.
                            Gson gson = new Gson();
                            String jsonStr = gson.toJson(apMap.values());
                            JSONArray ret = new JSONArray(jsonStr);
                            Log.d(TAG, "---- AP Scan Results ----");
                            Log.d(TAG, "\t" + ret);
                            callbackContext.success(ret);
                        } catch (Exception e) {
                            callbackContext.error(makeErrorObject(e.getMessage()));
                        } finally {
                            activity.unregisterReceiver(this);
                        }
                    }
                }
            };
            try {
                // Registration precedes startScan so that the results broadcast cannot arrive
                // before a receiver exists.
                activity.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                wifiManager.startScan();
            } catch (Exception e) {
                callbackContext.error(makeErrorObject(e.getMessage()));
            }
        }
    }

    /**
     * A null or empty message is answered with an error; any other message is printed and echoed
     * back unchanged.
     */
    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            System.out.println(message);
            callbackContext.success(message);
        } else {
            callbackContext.error(makeErrorObject("Expected one non-empty string argument."));
        }
    }

    /**
     * Accepts "paramsMap" either as a JSON string or as a serialized HashMap, and the string form
     * wins when both are present. The string form requires action, message_id and a boolean
     * opened, or it throws. In the map form, missing keys simply become null values.
     */
    private Map<String, String> extractExtra(Intent intent) throws Exception {
        String stringExtra = intent.getStringExtra("paramsMap");
        Serializable serializableExtra = intent.getSerializableExtra("paramsMap");
        Log.d("ubibot-push", "stringExtra=" + stringExtra);
        Log.d("ubibot-push", "serializableExtra=" + serializableExtra);
        Map<String, String> ret = new HashMap<String, String>();
        if (stringExtra != null) {
            JSONObject jsonObject = new JSONObject(stringExtra);
            String action = jsonObject.getString("action");
            String message_id = jsonObject.getString("message_id");
            ret.put("action", action);
            ret.put("message_id", message_id);
            ret.put("opened", String.valueOf(jsonObject.getBoolean("opened")));
        } else if (serializableExtra != null) {
            HashMap<String, String> paramsMap = (HashMap<String, String>) serializableExtra;
            String action = paramsMap.get("action");
            String message_id = paramsMap.get("message_id");
            ret.put("action", action);
            ret.put("message_id", message_id);
            ret.put("opened", paramsMap.get("opened"));
        } else {
            Log.d("ubibot-push", "extractExtra faced empty paramsMap!");
        }
        return ret;
    }

    /**
     * Runs the page's global BillApp.onReceiveNotification with the map as an object literal, for
     * example {"action":"x","message_id":"7","opened":"true"}. An empty or null map sends nothing.
     */
    private void sendActionToWebView(Map<String, String> paramsMap) {
        if ((paramsMap != null && !paramsMap.isEmpty())) {
            Log.d("ubibot-push", "Sending action to webview...");
            webView.sendJavascript(String.format("BillApp.onReceiveNotification(%s)", new JSONObject(paramsMap)));
        }
    }
}
