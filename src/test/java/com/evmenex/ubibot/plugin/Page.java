package com.evmenex.ubibot.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The host's and the page's part: an attached AppCompatActivity as Cordova's activity, the real
 * CordovaInterfaceImpl, SystemWebViewEngine and CordovaWebViewImpl with the plugin entry that
 * ConfigXmlParser reads from plugin.xml, and cordova.js's bridge handshake and page calls.
 */
class Page {

    private static final String SERVICE = "UbibotSensor";
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    final CordovaWebViewImpl webView;
    private final CordovaBridge bridge;
    private final int secret;
    private int callbackId;

    Page() throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        SystemWebViewEngine engine = new SystemWebViewEngine(activity, config.getPreferences());
        webView = new CordovaWebViewImpl(engine);
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        Field bridgeField = SystemWebViewEngine.class.getDeclaredField("bridge");
        bridgeField.setAccessible(true);
        bridge = (CordovaBridge) bridgeField.get(engine);
        secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
    }

    /** Sends one page call through the bridge; returns what the page gets until the call answers. */
    String exec(String action, String args) throws Exception {
        String id = SERVICE + ++callbackId;
        String got = text(bridge.jsExec(secret, SERVICE, action, id, args));
        for (int second = 0; second < 60 && !got.contains(" " + id + " "); second++) {
            got += tick();
        }
        return got;
    }

    /** Lets the plugin's threads run, then the main looper for one second of its clock. */
    String tick() throws Exception {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return text(bridge.jsRetrieveJsMessages(secret, false));
    }

    private static String text(String messages) {
        return messages == null ? "" : messages;
    }
}
