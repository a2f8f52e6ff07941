package com.pridalor.nm;

import static org.junit.Assert.assertTrue;

import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

public class StartupTest extends AppTestBase {
    private void activate(String password) {
        startApp();
        waitForScreen(ActivationFragment.class);
        waitFor("the activation form", () -> editTexts().size() >= 2);
        editTexts().get(0).setText(LOGIN_ID);
        editTexts().get(1).setText(password);
        tap("Activate");
    }

    @Test
    public void activationWithTheAccountReachesHomeWithTheUserAndTiles() {
        activate(PASSWORD);
        waitForScreen(MainViewFragment.class);
        waitForText("Dana Reyes");
        waitForText("Prospects");
        assertTrue(visibleTexts().contains("Events"));
    }

    @Test
    public void aWrongPasswordStaysOnActivationWithTheServersMessage() {
        activate("wrong");
        waitForText("The password for " + LOGIN_ID + " is not correct.");
        assertTrue(top() instanceof ActivationFragment);
    }
}
