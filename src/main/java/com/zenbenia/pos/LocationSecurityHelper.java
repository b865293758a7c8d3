/*
 * Inspects device state for signs that a reported location may be unreliable and packs the
 * findings into a JSONObject. Three probes read a secure setting, look up installed packages, and
 * inspect the active network's transports. checkLocationSecurity runs all three and builds a
 * combined message, and checkLocationSecurityWithLocation adds a per-fix mock-provider test on top
 * of that report. The only shared state is the Context given at construction; with a null Context
 * each probe that uses it falls back to false through its catch.
 */
package com.zenbenia.pos;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

public class LocationSecurityHelper {
    /**
     * Source of the content resolver, connectivity service and package manager; it is never
     * reassigned after construction.
     */
    private Context context;

    public LocationSecurityHelper(Context context) {
        this.context = context;
    }

    /**
     * Any value other than the exact string "1", such as "0" or "true", returns false, as does any
     * exception from the resolver lookup.
     */
    public boolean isMockLocationEnabled() {
        try {
            // Check mock location setting
            String mockLocationSetting = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION);
            
            if (mockLocationSetting == null) {
                return false;
            }
            
            // Hanya return true jika benar-benar enabled
            // null berarti tidak enabled, bukan error
            return mockLocationSetting.equals("1");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the fix itself whether it came from a mock provider, using isMock on API 31 (S) and
     * later and isFromMockProvider before that; a null fix is treated as not mock.
     */
    public boolean isMockLocationProvider(Location location) {
        if (location == null) {
            return false;
        }
        
        // Check if location comes from mock provider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        } else {
            return location.isFromMockProvider();
        }
    }

    /**
     * Only the active network's capabilities are examined; a missing connectivity service, no
     * active network, no capabilities or any exception each give false.
     */
    public boolean isVpnActive() {
        try {
            ConnectivityManager connectivityManager = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            if (connectivityManager == null) {
                return false;
            }
            
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            
            NetworkCapabilities capabilities = 
                connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                return false;
            }
            
            // Check for VPN transport
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches by substring, so an interface named "tun0" or "ppp1" returns true on the first hit;
     * an empty enumeration or any exception returns false.
     */
    private boolean checkVpnLegacy() {
        try {
            Enumeration<NetworkInterface> interfaces = 
                NetworkInterface.getNetworkInterfaces();
            
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String name = networkInterface.getName();
                
                // Common VPN interface names
                if (name.contains("tun") || 
                    name.contains("ppp") || 
                    name.contains("pptp")) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * The first getPackageInfo lookup that succeeds returns true, a NameNotFoundException moves on
     * to the next name, and any other exception escapes the inner try and ends the search with
     * false.
     */
    public boolean hasFakeGpsApps() {
        try {
            PackageManager pm = context.getPackageManager();
            
            // Common fake GPS app package names
            String[] fakeGpsPackages = {
                "com.lexa.fakegps",
                "com.incorporateapps.fakegps.fre",
                "com.blogspot.newapphorizons.fakegps",
                "com.fakegps.mock",
                "com.mock.location",
                "com.gpsemulator",
                "com.fakegps",
                "org.hola.fake.gps.location",
            };
            
            for (String packageName : fakeGpsPackages) {
                try {
                    pm.getPackageInfo(packageName, 0);
                    return true; // Found a fake GPS app
                } catch (PackageManager.NameNotFoundException e) {
                    // App not found, continue checking
                    continue;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Appends one sentence per failed check and clears isSecure; for example, mock location on
     * plus an active VPN gives isSecure false and the mock sentence followed by the VPN sentence.
     * The three flag fields below are filled by calling each probe again.
     */
    public JSONObject checkLocationSecurity() {
        JSONObject result = new JSONObject();
        try {
            boolean isSecure = true;
            StringBuilder message = new StringBuilder();

            // Check mock location
            boolean mockEnabled = isMockLocationEnabled();
            if (mockEnabled) {
                message.append("Mock Location diaktifkan di Developer Options. ");
                isSecure = false;
            }

            // Check fake GPS apps
            boolean fakeGpsDetected = hasFakeGpsApps();
            if (fakeGpsDetected) {
                message.append("Aplikasi Fake GPS terdeteksi. ");
                isSecure = false;
            }

            // Check VPN
            boolean vpnDetected = isVpnActive();
            if (vpnDetected) {
                message.append("VPN aktif terdeteksi. ");
                isSecure = false;
            }

            result.put("isSecure", isSecure);
            result.put("message", isSecure ? "Lokasi aman" : message.toString());
            result.put("mockLocationEnabled", isMockLocationEnabled());
            result.put("hasFakeGpsApps", hasFakeGpsApps());
            result.put("vpnActive", isVpnActive());
            
        } catch (Exception e) {
            // A failed check reports insecure, and fields written before the exception stay in the
            // object; if even these puts throw, the partly filled object is returned as it is.
            try {
                result.put("isSecure", false);
                result.put("message", "Error checking security: " + e.getMessage());
            } catch (Exception ex) {
                // Ignore
            }
        }
        
        return result;
    }

    /**
     * Starts from the full device report and always tries to add mockLocationProvider; a null
     * location counts as not mock. If reading isSecure or message throws, the catch leaves the
     * report without mockLocationProvider but still returns it.
     */
    public JSONObject checkLocationSecurityWithLocation(Location location) {
        JSONObject result = checkLocationSecurity();
        
        try {
            if (isMockLocationProvider(location)) {
                // A report that was secure holds "Lokasi aman", which the failed check replaces.
                String currentMessage = result.getBoolean("isSecure") ? "" : result.getString("message");
                result.put("isSecure", false);
                result.put("message", currentMessage + "Lokasi dari Mock Provider. ");
                result.put("mockLocationProvider", true);
            } else {
                result.put("mockLocationProvider", false);
            }
        } catch (Exception e) {
            // Ignore errors
        }
        
        return result;
    }
}
