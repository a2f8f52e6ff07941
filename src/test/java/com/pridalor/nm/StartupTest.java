package com.pridalor.nm;

import static org.junit.Assert.assertTrue;

import com.pridalor.nm.view.ActivationFragment;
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

    @Test
    public void aWrongPasswordStaysOnActivationWithTheServersMessage() {
        activate(LOGIN_ID, "wrong");
        waitForText("The password for " + LOGIN_ID + " is not correct.");
        assertTrue(top() instanceof ActivationFragment);
    }
}
