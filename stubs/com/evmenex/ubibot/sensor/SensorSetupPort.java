package com.evmenex.ubibot.sensor;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in (stubs/) for the sensor's Wi-Fi setup port, a device: it listens on 127.0.0.1:5001,
 * reads one JSON object, which no line break follows, answers with one JSON line made from the
 * command and SSID it took, then closes the connection. The README's example and the tests start
 * it with new SensorSetupPort() and stop it with close().
 */
public class SensorSetupPort implements Closeable {

    public static final int PORT = 5001;
    private final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());

    public SensorSetupPort() throws IOException {
        Thread thread = new Thread(this::serve, "sensor-setup-port");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                JSONObject received = new JSONObject(readObject(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
                JSONObject reply = new JSONObject();
                reply.put("result", "success");
                reply.put("command", received.getString("command"));
                reply.put("SSID", received.getString("SSID"));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(reply + "\n");
                out.flush();
            } catch (Exception e) {
                // Closed, or a message that is not a setup command: that connection is dropped.
            }
        }
    }

    /** Reads up to the brace that closes the first one; braces inside strings don't count. */
    private static String readObject(Reader in) throws IOException {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int c;
        while ((c = in.read()) != -1) {
            text.append((char) c);
            if (escaped) {
                escaped = false;
            } else if (inString) {
                escaped = c == '\\';
                inString = c != '"';
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                break;
            }
        }
        return text.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
