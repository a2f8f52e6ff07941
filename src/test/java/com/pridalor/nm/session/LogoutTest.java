/*
 * Checks that logging out from the menu clears the stored session id and the activation flag, and
 * brings back the activation screen.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertFalse;

import com.pridalor.nm.view.ActivationFragment;

import org.junit.Test;

public class LogoutTest extends SessionTestBase {

    @Test
    public void logoutFromTheMenuWipesTheDataAndReturnsToActivation() {
        activate();
        tapRow("Log out");
        tap("Yes");
        waitForScreen(ActivationFragment.class);
        assertFalse(prefs().contains("SessionId"));
        assertFalse(prefs().getBoolean("ActivationComplete", false));
    }
}
