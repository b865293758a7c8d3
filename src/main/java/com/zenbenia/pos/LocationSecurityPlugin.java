/*
 * Exposes the location-security report to the web layer as checkSecurity under the plugin name
 * LocationSecurity, building a fresh helper from the plugin context on each call and copying its
 * five fields into the resolved JSObject.
 */
package com.zenbenia.pos;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "LocationSecurity")
public class LocationSecurityPlugin extends Plugin {

    @PluginMethod
    public void checkSecurity(PluginCall call) {
        try {
            LocationSecurityHelper helper = new LocationSecurityHelper(getContext());
            JSONObject result = helper.checkLocationSecurity();
            
            JSObject ret = new JSObject();
            // getBoolean throws when a field is missing, as after a failed check that wrote only
            // isSecure and message, so that case rejects the call.
            ret.put("isSecure", result.getBoolean("isSecure"));
            ret.put("message", result.getString("message"));
            ret.put("mockLocationEnabled", result.getBoolean("mockLocationEnabled"));
            ret.put("hasFakeGpsApps", result.getBoolean("hasFakeGpsApps"));
            ret.put("vpnActive", result.getBoolean("vpnActive"));
            
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error checking location security: " + e.getMessage());
        }
    }
}
