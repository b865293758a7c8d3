package com.zenbenia.pos;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays Android on Robolectric: launches the app and makes the intents that a tapped tag brings. */
public final class Device {

    private Device() {
    }

    /** Starts MainActivity as Android starts the launcher activity: create, start, resume. */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume();
    }

    /** The intent that foreground dispatch hands the activity when an NFC-A tag with this UID is tapped. */
    public static Intent tagIntent(byte[] uid) {
        Tag tag = Tag.createMockTag(
            uid,
            new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT },
            new Bundle[] { new Bundle(), new Bundle() },
            0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, tag)
            .putExtra(NfcAdapter.EXTRA_ID, uid);
    }
}
