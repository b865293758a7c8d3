/*
 * Launches the app and checks that the bridge resolves the three plugin names to their plugin
 * classes, which is how every web call in the other tests finds its target.
 */
package com.zenbenia.pos;

import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startedAppFindsEachPluginByItsName() {
        Bridge bridge = Device.launch().get().getBridge();

        assertTrue(bridge.getPlugin("LocationSecurity").getInstance() instanceof LocationSecurityPlugin);
        assertTrue(bridge.getPlugin("NFC").getInstance() instanceof NFCPlugin);
        assertTrue(bridge.getPlugin("Security").getInstance() instanceof SecurityPlugin);
    }
}
