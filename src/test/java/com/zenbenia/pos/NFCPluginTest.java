/*
 * Tests the NFC plugin's scan lifecycle through the web layer. startScan is left pending, and it
 * gets its reply only when a tag intent reaches the activity while foreground dispatch is on. A
 * completed scan or stopScan turns dispatch off again. The shadow adapter records which activity
 * last enabled or disabled dispatch, and the tests read that to follow the plugin. A pending scan
 * survives pause and resume, but a tag already delivered must not resolve a later scan.
 */
package com.zenbenia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NFCPluginTest {

    /**
     * UID bytes 0x04 and 0xA1, reported back as the upper-case hex "04A1".
     */
    private static final Intent TAG = Device.tagIntent(new byte[] { 0x04, (byte) 0xA1 });

    @Test
    public void isSupportedFollowsTheDevice() throws Exception {
        // Both launches declare NFC hardware, so supported stays true and only enabled follows the
        // switch.
        JSObject off = new WebLayer(Device.launchWithNfc(false).get().getBridge()).call("NFC", "isSupported");
        assertEquals(true, off.getJSObject("data").getBoolean("supported"));
        assertEquals(false, off.getJSObject("data").getBoolean("enabled"));

        JSObject on = new WebLayer(Device.launchWithNfc(true).get().getBridge()).call("NFC", "isSupported");
        assertEquals(true, on.getJSObject("data").getBoolean("supported"));
        assertEquals(true, on.getJSObject("data").getBoolean("enabled"));
    }

    @Test
    public void withoutNfcHardwareNothingIsSupportedAndStartScanRejects() throws Exception {
        WebLayer web = new WebLayer(Device.launch().get().getBridge());

        // Plain launch declares no NFC feature, so startScan is rejected with an error instead of
        // being left pending.
        assertEquals(false, web.call("NFC", "isSupported").getJSObject("data").getBoolean("supported"));
        assertEquals(
            "NFC tidak didukung pada device ini",
            web.call("NFC", "startScan").getJSObject("error").getString("message"));
    }

    @Test
    public void startScanRejectsWhileNfcIsOff() throws Exception {
        // With NFC present but off, the scan is rejected at once with success false.
        JSObject reply = new WebLayer(Device.launchWithNfc(false).get().getBridge()).call("NFC", "startScan");

        assertEquals(false, reply.getBoolean("success"));
        assertEquals(
            "NFC tidak aktif. Silakan aktifkan NFC di pengaturan device.",
            reply.getJSObject("error").getString("message"));
    }

    @Test
    public void tagResolvesThePendingScanAndStopsDispatch() throws Exception {
        ActivityController<MainActivity> app = Device.launchWithNfc(true);
        MainActivity activity = app.get();
        WebLayer web = new WebLayer(activity.getBridge());
        // This tag arrives before any scan; the null reply below shows it does not resolve the
        // scan sent after it.
        app.newIntent(TAG);

        String scan = web.send("NFC", "startScan");
        // Still pending, while startScan has enabled foreground dispatch on this activity.
        assertNull(web.reply(scan));
        assertSame(activity, nfc(activity).getEnabledActivity());

        // Delivered while dispatch is on, this tag resolves the scan; techList joins the tag's
        // technology class names with commas, in the mock tag's order.
        app.newIntent(TAG);
        JSObject data = web.reply(scan).getJSObject("data");
        assertEquals("04A1", data.getString("uid"));
        assertEquals("android.nfc.tech.NfcA,android.nfc.tech.MifareUltralight", data.getString("techList"));
        assertEquals(true, data.getBoolean("success"));
        // Completing the scan disables dispatch.
        assertSame(activity, nfc(activity).getDisabledActivity());
    }

    @Test
    public void stopScanDropsThePendingScan() throws Exception {
        ActivityController<MainActivity> app = Device.launchWithNfc(true);
        WebLayer web = new WebLayer(app.get().getBridge());
        String scan = web.send("NFC", "startScan");

        // stopScan replies at once and disables dispatch; the tag delivered afterwards leaves the
        // dropped scan without a reply.
        assertEquals(true, web.call("NFC", "stopScan").getJSObject("data").getBoolean("stopped"));
        assertSame(app.get(), nfc(app.get()).getDisabledActivity());
        app.newIntent(TAG);
        assertNull(web.reply(scan));
    }

    @Test
    public void pauseAndResumeKeepThePendingScan() throws Exception {
        ActivityController<MainActivity> app = Device.launchWithNfc(true);
        MainActivity activity = app.get();
        WebLayer web = new WebLayer(activity.getBridge());
        String scan = web.send("NFC", "startScan");

        app.pause();
        // Pausing disables dispatch even while a scan is pending.
        assertSame(activity, nfc(activity).getDisabledActivity());
        // forget the dispatch that startScan enabled, to see resume enable it again
        NfcAdapter.getDefaultAdapter(activity).enableForegroundDispatch(null, null, null, null);
        // Resume enables dispatch again because the scan is still pending.
        app.resume();
        assertSame(activity, nfc(activity).getEnabledActivity());

        app.newIntent(TAG);
        // A tag after resume still resolves the scan started before the pause.
        assertEquals("04A1", web.reply(scan).getJSObject("data").getString("uid"));

        // the tag of the first scan, still the activity's intent, must not resolve the next one
        String next = web.send("NFC", "startScan");
        app.pause().resume();
        // The next scan stays pending until a new tag arrives.
        assertNull(web.reply(next));
    }

    private static ShadowNfcAdapter nfc(MainActivity activity) {
        // Shadow of the activity's adapter, recording which activity last enabled or disabled
        // foreground dispatch.
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }
}
