/*
 * Lets the web layer read the identifier of one NFC tag. startScan saves the pending call and
 * turns on foreground dispatch, the host activity forwards incoming intents to handleNfcIntent,
 * and the first intent carrying a tag resolves the saved call with its hex UID and technology
 * list. The dispatch intent, filters and tech lists are built once in load and reused each time
 * dispatch is enabled. savedCall and isScanning together mark a scan as pending; pause turns
 * dispatch off but keeps them so resume can turn it back on, while stopScan or a delivered tag
 * clears them.
 */
package com.zenbenia.pos;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NFC")
public class NFCPlugin extends Plugin {

    private static final String TAG = "NFCPlugin";
    /**
     * Null when the device has no NFC hardware; each method that touches dispatch checks for that
     * first.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;
    /**
     * A second startScan overwrites this field, so only the newest call receives the tag.
     */
    private PluginCall savedCall;
    private boolean isScanning = false;

    @Override
    public void load() {
        super.load();
        
        AppCompatActivity activity = getActivity();
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        
        if (nfcAdapter != null) {
            // Prepare pending intent
            Intent intent = new Intent(activity, activity.getClass());
            // SINGLE_TOP makes the tag intent reach the running activity through onNewIntent
            // instead of starting a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            int flags = 0;
            // From API 31 a PendingIntent must declare its mutability; it is made mutable so the
            // system can add the tag extras to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            
            pendingIntent = PendingIntent.getActivity(
                activity, 0, intent, flags
            );

            // Setup intent filters
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            
            // Covers all three discovery actions, the same ones handleNfcIntent accepts.
            intentFiltersArray = new IntentFilter[] { ndef, tech, tag };

            // Setup tech lists
            techListsArray = new String[][] {
                new String[] { NfcA.class.getName() },
                new String[] { NfcB.class.getName() },
                new String[] { NfcF.class.getName() },
                new String[] { NfcV.class.getName() },
                new String[] { IsoDep.class.getName() },
                new String[] { MifareClassic.class.getName() },
                new String[] { MifareUltralight.class.getName() },
                new String[] { Ndef.class.getName() }
            };
            
            Log.d(TAG, "NFC Plugin loaded successfully");
        } else {
            Log.w(TAG, "NFC not supported on this device");
        }
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject result = new JSObject();
        // enabled can only be true when supported is, since it short-circuits on a missing
        // adapter.
        result.put("supported", nfcAdapter != null);
        result.put("enabled", nfcAdapter != null && nfcAdapter.isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        if (nfcAdapter == null) {
            call.reject("NFC tidak didukung pada device ini");
            return;
        }

        if (!nfcAdapter.isEnabled()) {
            call.reject("NFC tidak aktif. Silakan aktifkan NFC di pengaturan device.");
            return;
        }

        // The call is stored before dispatch is enabled so handleNfcIntent finds it when the first
        // tag arrives; with a null activity the scan stays pending but no dispatch is enabled
        // here.
        this.savedCall = call;
        this.isScanning = true;
        
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            nfcAdapter.enableForegroundDispatch(
                activity, 
                pendingIntent, 
                intentFiltersArray, 
                techListsArray
            );
            
            Log.d(TAG, "NFC scanning started");
        }
    }

    /**
     * Resolves with stopped true even when no scan was running or NFC is absent.
     */
    @PluginMethod
    public void stopScan(PluginCall call) {
        stopNfcScanning();
        this.isScanning = false;
        this.savedCall = null;
        
        JSObject result = new JSObject();
        result.put("stopped", true);
        call.resolve(result);
    }

    /**
     * Logs instead of throwing on failure and leaves savedCall and isScanning untouched, which
     * lets pause stop dispatch while the scan stays pending.
     */
    public void stopNfcScanning() {
        AppCompatActivity activity = getActivity();
        if (activity != null && nfcAdapter != null) {
            try {
                nfcAdapter.disableForegroundDispatch(activity);
                Log.d(TAG, "NFC scanning stopped");
            } catch (Exception e) {
                Log.w(TAG, "Error stopping NFC scan: " + e.getMessage());
            }
        }
    }

    /**
     * Intents are ignored unless a scan is pending; a pending scan also ignores intents with
     * another action or no tag, so the call stays open for a later tag.
     */
    public void handleNfcIntent(Intent intent) {
        if (intent == null || savedCall == null || !isScanning) {
            return;
        }

        String action = intent.getAction();
        
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || 
            NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
            NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                String id = bytesToHex(tag.getId());
                String[] techList = tag.getTechList();
                
                Log.d(TAG, "NFC Tag detected - UID: " + id);
                
                JSObject result = new JSObject();
                result.put("uid", id);
                result.put("techList", String.join(",", techList));
                result.put("success", true);
                
                // Signal completion
                isScanning = false;
                
                // Stop scanning and resolve
                stopNfcScanning();
                // The scan is closed before the call resolves, and clearing savedCall afterward
                // makes any further intent return early until the next startScan.
                savedCall.resolve(result);
                savedCall = null;
            }
        }
    }

    /**
     * Writes two uppercase hex digits per byte, formatting negative bytes as their unsigned value;
     * for example bytes 0x04 and 0xA1 give "04A1", and an empty ID gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }

    /**
     * Dispatch is turned off when the activity pauses; the scan state is left set so
     * handleOnResume can restore it.
     */
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Stop scanning when app goes to background
        if (nfcAdapter != null) {
            stopNfcScanning();
        }
    }

    /**
     * Dispatch is re-enabled only while a scan is still pending, restoring what handleOnPause
     * turned off.
     */
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Resume scanning if it was active
        if (nfcAdapter != null && isScanning && savedCall != null) {
            AppCompatActivity activity = getActivity();
            if (activity != null) {
                nfcAdapter.enableForegroundDispatch(
                    activity, 
                    pendingIntent, 
                    intentFiltersArray, 
                    techListsArray
                );
            }
        }
    }
}
