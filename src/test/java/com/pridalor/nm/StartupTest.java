/*
 * Activates the app with the seeded account through the real start path and expects home to show
 * the user's name and the Prospects and Events tiles.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertTrue;

import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

public class StartupTest extends AppTestBase {
    @Test
    public void activationWithTheAccountReachesHomeWithTheUserAndTiles() {
        activate(LOGIN_ID, PASSWORD);
        waitForScreen(MainViewFragment.class);
        waitForText("Dana Reyes");
        waitForText("Prospects");
        assertTrue(visibleTexts().contains("Events"));
    }
}
