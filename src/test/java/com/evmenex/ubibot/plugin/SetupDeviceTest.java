package com.evmenex.ubibot.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evmenex.ubibot.sensor.SensorSetupPort;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class SetupDeviceTest {

    private static final String SETUP = "[\"Home\",\"secret\",\"WPA\"]";

    private static Page phoneOnSensorAp() throws Exception {
        Page page = new Page();
        Phone.setUp(page.activity, "127.0.0.1");
        return page;
    }

    @Test
    public void setupDeviceAnswersTheSensorsReply() throws Exception {
        Page page = phoneOnSensorAp();
        try (SensorSetupPort sensor = new SensorSetupPort()) {
            String got = page.exec("setupDevice", SETUP);
            assertTrue(got, got.contains("S01 UbibotSensor1 {\"result\":\"success\",\"command\":\"SetupWifi\",\"SSID\":\"Home\"}"));
        }
    }

    @Test
    public void setupDeviceFailsWithNoSensor() throws Exception {
        String got = phoneOnSensorAp().exec("setupDevice", SETUP);
        assertTrue(got, got.contains("F09 UbibotSensor1 {\"result\":\"error\",\"message\":"));
    }

    /** Sends message to a port on this machine that answers reply and closes. */
    private static String send(String message, String reply) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread sensor = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().readNBytes(message.length());
                    OutputStream out = socket.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            sensor.start();
            return new SensorTCPClient(InetAddress.getLoopbackAddress(), server.getLocalPort()).sendMessage(message);
        }
    }

    @Test
    public void sendMessageJoinsTheLinesOfOneJsonObject() throws Exception {
        assertEquals("{\"result\":\"success\",\"SSID\":\"Home\"}",
                send("{\"command\":\"SetupWifi\"}", "{\"result\":\"success\",\n\"SSID\":\"Home\"}\n"));
    }

    @Test
    public void sendMessageFailsOnAReplyThatIsNotOneJsonObject() {
        assertThrows(JSONException.class, () -> send("{\"command\":\"SetupWifi\"}", "OK\nDONE\n"));
    }
}
