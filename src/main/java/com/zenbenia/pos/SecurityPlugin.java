/*
 * Gives the web layer one threat report under the plugin name Security. checkSecurity runs three
 * probes in a fixed order (mock location, VPN on the active network, developer settings), writes
 * each flag, and adds one message per positive probe to a threats list. hasThreats is therefore
 * true exactly when at least one probe is positive. Each probe catches its own exceptions and
 * reads as false on failure, so a failed probe never rejects the call.
 */
package com.zenbenia.pos;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "Security")
public class SecurityPlugin extends Plugin {

    @PluginMethod
    public void checkSecurity(PluginCall call) {
        JSObject result = new JSObject();
        List<String> threats = new ArrayList<>();

        // 1. Check Mock Location / Fake GPS
        boolean isMockLocation = isMockLocationEnabled();
        result.put("isMockLocation", isMockLocation);
        if (isMockLocation) {
            threats.add("Mock Location / Fake GPS terdeteksi");
        }

        // 2. Check VPN
        boolean hasVpn = isVpnActive();
        result.put("isVpnActive", hasVpn);
        if (hasVpn) {
            threats.add("VPN aktif terdeteksi");
        }

        // 3. Check Developer Options
        boolean isDeveloperMode = isDeveloperOptionsEnabled();
        result.put("isDeveloperMode", isDeveloperMode);
        if (isDeveloperMode) {
            threats.add("Developer Options diaktifkan");
        }

        // Messages keep probe order; for example, an active VPN plus developer settings on gives
        // two entries and hasThreats true.
        result.put("threats", new JSArray(threats));
        result.put("hasThreats", threats.size() > 0);

        call.resolve(result);
    }

    /**
     * AppOps allowing mock location for this app counts as enabled. Otherwise, or when AppOps is
     * missing or throws, the last-known GPS fix is consulted.
     */
    private boolean isMockLocationEnabled() {
        Context context = getContext();

        // Check AppOps
        try {
            AppOpsManager opsManager = 
                (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            
            if (opsManager != null) {
                // checkOpNoThrow reports a refusal as a mode value rather than an exception; only
                // MODE_ALLOWED returns early, and every other mode falls through to the location
                // check.
                int mode = opsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_MOCK_LOCATION,
                    android.os.Process.myUid(),
                    context.getPackageName());
                
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        // Fall back to the last known GPS location
        try {
            LocationManager lm = 
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            
            if (lm != null) {
                // getProviders(true) lists only enabled providers, so a disabled GPS provider
                // skips the fix check and the method ends with false.
                List<String> providers = lm.getProviders(true);
                if (providers.contains("gps")) {
                    Location location = lm.getLastKnownLocation("gps");
                    if (location != null) {
                        // Once a last-known GPS fix exists it decides the answer either way; with
                        // no fix the method returns false.
                        return location.isFromMockProvider();
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        return false;
    }

    /**
     * Only the active network counts: a missing service, network or capabilities object returns
     * false, as does any exception, and true comes only from a VPN transport.
     */
    private boolean isVpnActive() {
        Context context = getContext();

        // Check network capabilities
        try {
            ConnectivityManager cm = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            if (cm == null) return false;

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return false;

            NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
            if (nc == null) return false;

            // Check for VPN transport
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        } catch (Exception e) {
            // Ignore
        }

        return false;
    }

    /**
     * Reads two global settings that default to 0 when absent; either one equal to 1 counts, so
     * USB debugging on with the developer setting off still returns true.
     */
    private boolean isDeveloperOptionsEnabled() {
        Context context = getContext();

        try {
            // Check USB Debugging
            int adbEnabled = Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0);

            if (adbEnabled == 1) {
                return true;
            }

            // Check Development Settings
            int devSettingsEnabled = Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

            return devSettingsEnabled == 1;

        } catch (Exception e) {
            return false;
        }
    }
}
