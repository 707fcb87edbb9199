package com.evmenex.ubibot.plugin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SensorTCPClient {

    private static long TIMEOUT = 5;
    private InetAddress serverAddress;
    private int serverPort;


    public SensorTCPClient(InetAddress serverAddress, int serverPort) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }


    /**
     * Send one-line message, return the JSON response as text
     *
     * @param message one-line JSON text
     */
    public String sendMessage(final String message) throws Exception {
        Socket socket = null;
        ScheduledExecutorService executor = null;
        String response = null;
        try {
            Log.i(SensorTCPClient.class.getSimpleName(), String.format("Sending message to sensor....\n\t%s", message));
            try {
                socket = new Socket();
            } catch (Exception e1) {
                e1.printStackTrace();
                throw e1;
            }
            try {
                // The connect limit is 5000 milliseconds, separate from TIMEOUT, which is in
                // seconds.
                socket.connect(new InetSocketAddress(serverAddress, serverPort), 5000);
                socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(TIMEOUT));
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
                final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // No line break is added after the message.
                out.append(message);
                out.flush();

                // Stop listening once TIMEOUT seconds have passed
                final Dictionary<String, Boolean> flags = new Hashtable<String, Boolean>();
                flags.put("listening", true);
                executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {

                        flags.put("listening", false);
                    }
                }, TIMEOUT, TimeUnit.SECONDS);

                // The flag is checked only between lines; a read that waits TIMEOUT seconds for a
                // line also stops listening. The loop also ends when the sensor closes the stream.
                while (flags.get("listening")) {
                    String responseLine;
                    try {
                        responseLine = in.readLine();
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    if (responseLine == null) {
                        break;
                    }
                    Log.i(SensorTCPClient.class.getSimpleName(), String.format("Receiving TCP message: \n\t%s", responseLine));

                    if (response == null) {
                        response = responseLine;
                    } else {
                        // Lines are joined without separators, so a JSON reply spread over several
                        // lines becomes one text with its line breaks removed.
                        response += responseLine;
                    }
                }
                // Throws if the collected text is not one JSON object. The result is
                // re-serialized, so the caller gets the parsed form rather than the raw bytes.
                JSONObject jsonObject = new JSONObject(response);
                return jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            // The timer and the socket are closed on every path. Errors from closing the socket are
            // ignored so they don't replace the exception being thrown.
            if (executor != null) {
                executor.shutdownNow();
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
