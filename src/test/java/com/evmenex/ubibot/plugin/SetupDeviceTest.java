package com.evmenex.ubibot.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class SetupDeviceTest {

    /**
     * setupDevice args: SSID, password and security type; the sensor's reply copies the SSID back.
     */
    private static final String SETUP = "[\"Home\",\"secret\",\"WPA\"]";

    private static Page phoneOnSensorAp() throws Exception {
        Page page = new Page();
        Phone.setUp(page.activity, "127.0.0.1");
        return page;
    }

    @Test
    public void setupDeviceAnswersTheSensorsReply() throws Exception {
        Page page = phoneOnSensorAp();
        // Closing the port in try-with-resources frees port 5001 for the next test that binds it.
        try (SensorSetupPort sensor = new SensorSetupPort()) {
            String got = page.exec("setupDevice", SETUP);
            // The success reply copies command and SSID from what the plugin sent, so this also
            // checks that the plugin sent SetupWifi for Home.
            assertTrue(got, got.contains("S01 UbibotSensor1 {\"result\":\"success\",\"command\":\"SetupWifi\",\"SSID\":\"Home\"}"));
        }
    }

    @Test
    public void setupDeviceFailsWithNoSensor() throws Exception {
        String got = phoneOnSensorAp().exec("setupDevice", SETUP);
        // Nothing listens on port 5001 in this test, so the error reaches the page as F09 with a
        // message.
        assertTrue(got, got.contains("F09 UbibotSensor1 {\"result\":\"error\",\"message\":"));
    }

    /** Sends message to a port on this machine that answers reply and closes, or holds it open. */
    private static String send(String message, String reply, boolean holdOpen) throws Exception {
        // Port 0 picks any free port; a backlog of 1 is enough for the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread sensor = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Reads exactly as many bytes as the message has chars, which matches because
                    // the messages here are ASCII.
                    socket.getInputStream().readNBytes(message.length());
                    OutputStream out = socket.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // Holding the socket open means sendMessage can't rely on end of stream to
                    // finish its read.
                    if (holdOpen) {
                        socket.getInputStream().read();
                    }
                } catch (Exception ignored) {
                }
            });
            sensor.start();
            // The server socket closes only after sendMessage has returned.
            return new SensorTCPClient(InetAddress.getLoopbackAddress(), server.getLocalPort()).sendMessage(message);
        }
    }

    @Test
    public void sendMessageJoinsTheLinesOfOneJsonObject() throws Exception {
        // The two reply lines are joined without the line break and the trailing newline is
        // dropped.
        assertEquals("{\"result\":\"success\",\"SSID\":\"Home\"}",
                send("{\"command\":\"SetupWifi\"}", "{\"result\":\"success\",\n\"SSID\":\"Home\"}\n", false));
    }

    @Test
    public void sendMessageFailsOnAReplyThatIsNotOneJsonObject() {
        // Two lines that are not JSON make sendMessage throw JSONException rather than return raw
        // text.
        assertThrows(JSONException.class, () -> send("{\"command\":\"SetupWifi\"}", "OK\nDONE\n", false));
    }

    @Test
    public void sendMessageAnswersAReplyWhenTheSensorKeepsTheConnectionOpen() throws Exception {
        // Running off the test thread turns a hanging read into a timeout at get, instead of a
        // stalled run.
        FutureTask<String> call = new FutureTask<>(
                () -> send("{\"command\":\"SetupWifi\"}", "{\"result\":\"success\"}\n", true));
        new Thread(call).start();
        assertEquals("{\"result\":\"success\"}", call.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void sendMessageLeavesNoThreadBehind() throws Exception {
        // Any thread that starts during send, including the peer thread, must end within a second.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        send("{\"command\":\"SetupWifi\"}", "{\"result\":\"success\"}\n", false);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
