/*
 * Runs as a JUnit test only to get a Robolectric device: it asserts nothing, and its result is the
 * printed output. The scan is sent before the tag intent, so the first startScan line prints
 * (pending) and the second prints the resolved reply.
 */
package com.zenbenia.pos;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the app on Robolectric (the device), switches NFC on, then plays the web
 * layer's calls and prints each reply as the web layer receives it. A tag with the UID given as
 * -Duid (hex) is tapped while the scan is pending.
 *
 * mvn -q test -Dtest=StartApp -Duid=04A1B2C3
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = Device.launchWithNfc(true);
        WebLayer web = new WebLayer(app.get().getBridge());
        print("Security.checkSecurity", web.call("Security", "checkSecurity"));
        print("LocationSecurity.checkSecurity", web.call("LocationSecurity", "checkSecurity"));
        print("NFC.isSupported", web.call("NFC", "isSupported"));
        String scan = web.send("NFC", "startScan");
        print("NFC.startScan", web.reply(scan));

        // Without -Duid the tag's UID is 04A1B2C3.
        app.newIntent(Device.tagIntent(hex(System.getProperty("uid", "04A1B2C3"))));
        print("NFC.startScan", web.reply(scan));
    }

    private static void print(String call, JSObject reply) {
        // A null reply means the call is still waiting.
        System.out.println(call + " -> " + (reply == null ? "(pending)" : reply.toString()));
    }

    /**
     * Reads two hex digits per byte, and length/2 rounds down, so "04A1B" yields 0x04, 0xA1.
     * Values above 0x7F wrap through the cast, so "A1" gives -95, and non-hex text throws
     * NumberFormatException.
     */
    private static byte[] hex(String uid) {
        byte[] bytes = new byte[uid.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
