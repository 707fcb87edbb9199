package com.evmenex.ubibot.plugin;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evmenex.ubibot.sensor.SensorSetupPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's example: a phone (Phone, its DHCP gateway from -Dgateway, default 127.0.0.1) with
 * the sensor's setup port stand-in on this machine, and a page that sends the calls of the file
 * named by -Dcalls, one "ACTION JSON-ARRAY" a line, through Cordova's bridge. A line
 * "notify JSON-OBJECT" does the app's part: it broadcasts a push notification in the process.
 * Each callback message that the page receives is printed as the bridge encodes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class PageExample {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        Phone.setUp(page.activity, System.getProperty("gateway", "127.0.0.1"));
        try (SensorSetupPort sensor = new SensorSetupPort()) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.isBlank()) {
                    continue;
                }
                String[] call = line.trim().split(" ", 2);
                System.out.println("> " + line.trim());
                if (call[0].equals("notify")) {
                    Intent intent = new Intent("ubibot-received-notifications").putExtra("paramsMap", call[1]);
                    LocalBroadcastManager.getInstance(page.activity).sendBroadcast(intent);
                    System.out.println("< " + page.tick());
                } else {
                    System.out.println("< " + page.exec(call[0], call[1]));
                }
            }
        }
    }
}
