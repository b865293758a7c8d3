/*
 * Checks the LocationSecurity report both through the web layer and directly through
 * LocationSecurityHelper. Each test seeds the device with the Secure mock-location setting, an
 * installed package or a VPN network, then reads the flags and the message. The message is built
 * by appending one sentence per failed check, each ending in a space. The tests pin the order:
 * mock setting, fake-GPS app, VPN, then the mock-provider sentence that
 * checkLocationSecurityWithLocation adds last.
 */
package com.zenbenia.pos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSecurityTest {

    /**
     * Settings and packages written through this application last only for the running test.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void checkSecurityReportsEachFailedCheck() throws Exception {
        // Written as "1", which the report counts as enabled.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        PackageInfo fakeGps = new PackageInfo();
        fakeGps.packageName = "com.lexa.fakegps";
        // A package with only a name installed is enough to set hasFakeGpsApps.
        shadowOf(context.getPackageManager()).installPackage(fakeGps);
        Device.connectVpn(context);

        JSObject data = checkSecurity();

        assertEquals(false, data.getBoolean("isSecure"));
        assertEquals(
            "Mock Location diaktifkan di Developer Options. Aplikasi Fake GPS terdeteksi. VPN aktif terdeteksi. ",
            data.getString("message"));
        assertEquals(true, data.getBoolean("mockLocationEnabled"));
        assertEquals(true, data.getBoolean("hasFakeGpsApps"));
        assertEquals(true, data.getBoolean("vpnActive"));
    }

    @Test
    public void checkSecurityOnCleanDeviceCountsOnlyOneAsMockLocationOn() throws Exception {
        // Written as "true" rather than "1", and the report counts it as off, so the device stays
        // secure with its fixed message.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "true");

        JSObject data = checkSecurity();

        assertEquals(true, data.getBoolean("isSecure"));
        assertEquals("Lokasi aman", data.getString("message"));
        assertEquals(false, data.getBoolean("mockLocationEnabled"));
        assertEquals(false, data.getBoolean("hasFakeGpsApps"));
        assertEquals(false, data.getBoolean("vpnActive"));
    }

    @Test
    public void mockFixAddsItsSentenceAfterTheOthers() throws Exception {
        LocationSecurityHelper helper = new LocationSecurityHelper(context);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix flagged as mock sets mockLocationProvider no matter what the device settings say.
        fix.setMock(true);

        // On a clean device this fix alone makes the report insecure, and its sentence is the
        // whole message.
        JSONObject onCleanDevice = helper.checkLocationSecurityWithLocation(fix);
        assertEquals(true, onCleanDevice.getBoolean("mockLocationProvider"));
        assertEquals(false, onCleanDevice.getBoolean("isSecure"));
        assertEquals("Lokasi dari Mock Provider. ", onCleanDevice.getString("message"));

        // With the VPN on, the same fix gives the VPN sentence first, so the device checks run
        // before the fix's sentence is added.
        Device.connectVpn(context);
        assertEquals(
            "VPN aktif terdeteksi. Lokasi dari Mock Provider. ",
            helper.checkLocationSecurityWithLocation(fix).getString("message"));
    }

    @Test
    public void noFixLeavesTheReportAsItIs() throws Exception {
        Device.connectVpn(context);

        // A null fix adds no sentence and keeps mockLocationProvider false, leaving the device
        // checks' report unchanged.
        JSONObject result = new LocationSecurityHelper(context).checkLocationSecurityWithLocation(null);

        assertEquals(false, result.getBoolean("mockLocationProvider"));
        assertEquals(false, result.getBoolean("isSecure"));
        assertEquals("VPN aktif terdeteksi. ", result.getString("message"));
        assertEquals(true, result.getBoolean("vpnActive"));
    }

    private JSObject checkSecurity() throws Exception {
        // A fresh launch per call, made after the test seeds the device; the report sits under the
        // reply's data.
        return new WebLayer(Device.launch().get().getBridge()).call("LocationSecurity", "checkSecurity").getJSObject("data");
    }
}
