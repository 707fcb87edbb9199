package com.evmenex.ubibot.plugin;

import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class UbibotSensorTest {

    private Page page;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        phone = Phone.setUp(page.activity, "192.168.1.1");
    }

    /**
     * Checks each part on its own and prints the whole answer, so a failure names the missing
     * piece.
     */
    private static void assertHas(String got, String... parts) {
        for (String part : parts) {
            assertTrue(got + " lacks " + part, got.contains(part));
        }
    }

    @Test
    public void echoAnswersTheTextAndRejectsAnEmptyOne() throws Exception {
        // The text comes back as a string payload, so "hello" reads as shello.
        assertHas(page.exec("echo", "[\"hello\"]"), "S01 UbibotSensor1 shello");
        assertHas(page.exec("echo", "[\"\"]"), "F09 UbibotSensor2 {\"result\":\"error\",\"message\":");
    }

    @Test
    public void unknownActionIsCordovasInvalidAction() throws Exception {
        // wifiScan is not an action the plugin accepts, so Cordova's own invalid-action result
        // comes back.
        assertHas(page.exec("wifiScan", "[]"), "F07 UbibotSensor1 sInvalid action");
    }

    @Test
    public void wifiGetInfoGivesDottedAddressesOrFails() throws Exception {
        // The SSID keeps the quotes that WifiInfo reports, which is why escaped quotes sit inside
        // the JSON string.
        assertHas(page.exec("wifiGetInfo", "[]"), "S01 UbibotSensor1 {\"wifi_SSID\":\"\\\"Home\\\"\"",
                "\"wifi_ip\":\"192.168.1.100\"", "\"dhcp_gateway\":\"192.168.1.1\"", "\"dhcp_netmask\":\"255.255.255.0\"");
        // Without the permission the same call fails with a fixed message.
        phone.setAccessWifiStatePermission(false);
        assertHas(page.exec("wifiGetInfo", "[]"), "F09 UbibotSensor2 {\"result\":\"error\",\"message\":\"Fetch wifi info failed.\"}");
    }

    @Test
    public void bindAccountAnswersTheDeviceIdOrTheServicesError() throws Exception {
        // The device id stays the same within the process, so the test reads it here to build the
        // expected text.
        assertHas(page.exec("bindAccount", "[\"alice\"]"),
                "S01 UbibotSensor1 s" + PushServiceFactory.getCloudPushService().getDeviceId());
        assertHas(page.exec("bindAccount", "[\"\"]"), "F09 UbibotSensor2 {\"result\":\"error\",\"code\":\"INVALID_ACCOUNT\",\"message\":");
    }

    @Test
    public void unbindAccountAnswersOkOrTheServicesError() throws Exception {
        // A bind comes first, so the first unbind succeeds and the second finds no account.
        page.exec("bindAccount", "[\"alice\"]");
        assertHas(page.exec("unbindAccount", "[]"), "S01 UbibotSensor2");
        assertHas(page.exec("unbindAccount", "[]"), "F09 UbibotSensor3 {\"result\":\"error\",\"code\":\"NO_ACCOUNT\",\"message\":");
    }

    @Test
    public void paymentsAnswerUnpaid() throws Exception {
        // The result map of the Alipay order comes back as a JSON object, with resultStatus 4000
        // here.
        assertHas(page.exec("nativeCommand", "[\"{\\\"action\\\":\\\"callAlipay\\\",\\\"orderString\\\":\\\"order-42\\\"}\"]"),
                "S01 UbibotSensor1 {", "\"resultStatus\":\"4000\"");
        String order = "{\\\"partnerid\\\":\\\"1\\\",\\\"prepayid\\\":\\\"2\\\",\\\"package\\\":\\\"Sign=WXPay\\\","
                + "\\\"noncestr\\\":\\\"3\\\",\\\"timestamp\\\":\\\"4\\\",\\\"sign\\\":\\\"5\\\"}";
        // The WeChat order answers with the plain string "failed" as a success payload, not as an
        // error result.
        assertHas(page.exec("nativeCommand", "[\"{\\\"action\\\":\\\"callWxpay\\\",\\\"order\\\":" + order + "}\"]"),
                "S01 UbibotSensor2 sfailed");
    }

    @Test
    public void unsupportedNativeCommandFails() throws Exception {
        // Any other nativeCommand action fails with a message that names the action.
        assertHas(page.exec("nativeCommand", "[\"{\\\"action\\\":\\\"refund\\\"}\"]"),
                "F09 UbibotSensor1 {\"result\":\"error\",\"message\":\"Unsupported native command action: refund\"}");
    }
}
