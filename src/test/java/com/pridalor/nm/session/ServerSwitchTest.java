/*
 * Checks that the login id "*prod" with an empty password switches the host and stores it under
 * ServerUrl and in the branding preference. The stored host survives a restart.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridalor.nm.helper.Branding;

import org.junit.Test;

public class ServerSwitchTest extends SessionTestBase {

    @Test
    public void starProdWithAnEmptyPasswordSwitchesTheHostAndKeepsIt() {
        startApp();
        fillAndActivate("*prod", "");
        assertEquals("https://prod-clone.app.example", Branding.hostStr);
        assertEquals(Branding.hostStr, prefs().getString("ServerUrl", null));
        assertTrue(prefs().getString("SharedPreferenceBranding", "").contains("prod-clone.app.example"));

        // After the restart, the host comes from the stored preferences, not the default.
        restart();
        assertEquals("https://prod-clone.app.example", Branding.hostStr);
    }
}
