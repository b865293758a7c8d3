/*
 * Drives the app under Robolectric the way a device would. launch builds MainActivity from the
 * launcher intent, and launchWithNfc first declares the NFC feature and then switches the adapter
 * on or off. connectVpn marks the active network as a VPN, and tagIntent builds the intent a test
 * hands to newIntent. The static methods keep no state of their own: what they set lives in
 * Robolectric's shadows for the running test.
 */
package com.zenbenia.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Plays Android on Robolectric: launches the app, sets the device's state, makes tag intents. */
public final class Device {

    /**
     * Only static helpers, so no instances are made.
     */
    private Device() {
    }

    /** Starts MainActivity as Android starts the launcher activity: create, start, resume. */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume();
    }

    /** Starts MainActivity on a device that has NFC, switched on or off. */
    public static ActivityController<MainActivity> launchWithNfc(boolean on) {
        // Declared before launch so that NfcAdapter.getDefaultAdapter finds an adapter; plain
        // launch leaves it absent, which is the no-hardware case NFCPluginTest checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> app = launch();
        // Set after launch but before any web call, so isSupported and startScan see the chosen
        // state.
        shadowOf(NfcAdapter.getDefaultAdapter(app.get())).setEnabled(on);
        return app;
    }

    /** Puts the VPN transport on the active network. */
    public static void connectVpn(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // A fresh capabilities object carries only the VPN transport, so a check of this network
        // sees VPN and nothing else.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Bound to whatever getActiveNetwork returns, so a check sees the VPN only by reading the
        // active network's capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The intent that foreground dispatch hands the activity when an NFC-A tag with this UID is tapped. */
    public static Intent tagIntent(byte[] uid) {
        // Each technology needs its own extras Bundle at the same index. Their order, NFC_A then
        // MIFARE_ULTRALIGHT, is the order techList reports in NFCPluginTest, and the last argument
        // is the tag's handle, zero here.
        Tag tag = Tag.createMockTag(
            uid,
            new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT },
            new Bundle[] { new Bundle(), new Bundle() },
            0L);
        // The UID travels both inside the tag and as EXTRA_ID; bytes 0x04, 0xA1 come back from the
        // plugin as "04A1".
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, tag)
            .putExtra(NfcAdapter.EXTRA_ID, uid);
    }
}
