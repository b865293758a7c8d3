/*
 * Tests the Security plugin's report: three flags, a threats array of messages in a fixed order
 * (mock location, VPN, developer options), and hasThreats, which in these tests matches whether
 * that array is empty. The @Before launch gives each test its own activity and web layer. Each
 * test then seeds the device through app-ops, the network and Global settings before calling
 * checkSecurity, which reads them at call time.
 */
package com.zenbenia.pos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityPluginTest {

    private MainActivity activity;
    private WebLayer web;

    @Before
    public void startApp() {
        // A new activity and web layer per test, so no state carries over from one test to the
        // next.
        activity = Device.launch().get();
        web = new WebLayer(activity.getBridge());
    }

    @Test
    public void checkSecurityReportsEachThreatFound() throws Exception {
        // Allowing this app the mock-location app op is enough for isMockLocation.
        mockLocationOp(AppOpsManager.MODE_ALLOWED);
        Device.connectVpn(activity);
        // With ADB on, the plugin reports developer mode.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);

        JSObject data = web.call("Security", "checkSecurity").getJSObject("data");

        assertEquals(true, data.getBoolean("isMockLocation"));
        assertEquals(true, data.getBoolean("isVpnActive"));
        assertEquals(true, data.getBoolean("isDeveloperMode"));
        // Comparing the serialized arrays checks both the messages and their order.
        assertEquals(
            new JSONArray(Arrays.asList(
                "Mock Location / Fake GPS terdeteksi", "VPN aktif terdeteksi", "Developer Options diaktifkan")).toString(),
            data.getJSONArray("threats").toString());
        assertEquals(true, data.getBoolean("hasThreats"));
    }

    @Test
    public void checkSecurityOnCleanDeviceAndDevelopmentSettingsAlone() throws Exception {
        // The op is denied and both developer settings are 0, so nothing counts as a threat.
        mockLocationOp(AppOpsManager.MODE_ERRORED);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

        JSObject clean = web.call("Security", "checkSecurity").getJSObject("data");
        assertEquals(false, clean.getBoolean("isMockLocation"));
        assertEquals(false, clean.getBoolean("isVpnActive"));
        assertEquals(false, clean.getBoolean("isDeveloperMode"));
        assertEquals(0, clean.getJSONArray("threats").length());
        assertEquals(false, clean.getBoolean("hasThreats"));

        // Only the development-settings flag changes between the two calls, so it is enough for
        // isDeveloperMode; the same activity and web layer serve both calls.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        JSObject developer = web.call("Security", "checkSecurity").getJSObject("data");
        assertEquals(true, developer.getBoolean("isDeveloperMode"));
        assertEquals("Developer Options diaktifkan", developer.getJSONArray("threats").getString(0));
    }

    @Test
    public void aMockGpsFixCountsWhenThisAppMayNotMock() throws Exception {
        // With the op denied, the mock signal has to come from the location itself.
        mockLocationOp(AppOpsManager.MODE_ERRORED);
        LocationManager locations = activity.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setMock(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A mock-flagged last known fix on an enabled GPS provider is enough for isMockLocation,
        // and its message becomes the first threat.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        JSObject data = web.call("Security", "checkSecurity").getJSObject("data");

        assertEquals(true, data.getBoolean("isMockLocation"));
        assertEquals("Mock Location / Fake GPS terdeteksi", data.getJSONArray("threats").getString(0));
    }

    private void mockLocationOp(int mode) {
        // Sets the op for this app's own uid and package name; the tests show the plugin's result
        // follows this mode.
        shadowOf(activity.getSystemService(AppOpsManager.class))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), activity.getPackageName(), mode);
    }
}
