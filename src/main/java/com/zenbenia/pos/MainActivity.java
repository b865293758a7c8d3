package com.zenbenia.pos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
    
    private static final String TAG = "MainActivity";
    
    // The intent last handed to the NFC plugin
    private Intent handedIntent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup name "NFC" used in getNFCPlugin must match the name in NFCPlugin's
        // annotation.
        registerPlugin(LocationSecurityPlugin.class);
        registerPlugin(NFCPlugin.class);
        registerPlugin(SecurityPlugin.class);
    }
    
    /**
     * Returns null when the bridge or the "NFC" handle is missing or the lookup throws. Callers
     * then skip the NFC step.
     */
    private NFCPlugin getNFCPlugin() {
        try {
            if (getBridge() == null) {
                Log.w(TAG, "Bridge is null");
                return null;
            }
            PluginHandle handle = getBridge().getPlugin("NFC");
            if (handle == null) {
                Log.w(TAG, "NFC plugin handle is null");
                return null;
            }
            return (NFCPlugin) handle.getInstance();
        } catch (Exception e) {
            Log.e(TAG, "Error getting NFC plugin: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Update the intent to the new one
        setIntent(intent);
        handedIntent = intent;
        
        // Notify NFC plugin if it exists
        NFCPlugin nfcPlugin = getNFCPlugin();
        if (nfcPlugin != null) {
            nfcPlugin.handleNfcIntent(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Pass the current intent to the NFC plugin when resuming
        Intent intent = getIntent();
        // An intent already handed on is not passed again, so an earlier tag never resolves a
        // later scan. handleNfcIntent ignores it unless a scan is pending.
        if (intent != null && intent.getAction() != null && intent != handedIntent) {
            handedIntent = intent;
            NFCPlugin nfcPlugin = getNFCPlugin();
            if (nfcPlugin != null) {
                nfcPlugin.handleNfcIntent(intent);
            }
        }
    }
}
