/*
 * Tests the password form that appears when newer terms demand the password again at the next
 * daily login. It covers accepting the terms and the server's forgot-password text.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pridalor.nm.view.LoginFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

public class PasswordLoginTest extends SessionTestBase {

    /** Newer terms that need the password again end the session at the next daily login. */
    private void passwordForm() {
        // Version 4 with NeedsPassword set, plus a last login dated two days back, makes the
        // restart open LoginFragment instead of home.
        activate();
        JsonObject eula = backend.data().getAsJsonObject("Eula");
        eula.addProperty("Version", 4);
        eula.addProperty("Text", "Terms of use, version 4.");
        eula.addProperty("NeedsPassword", 1);
        aDayLater();
        restart();
        waitForScreen(LoginFragment.class);
        waitForText("Log in");
    }

    @Test
    public void thePasswordLoginLeadsThroughTheTermsToHome() {
        passwordForm();
        // Index 1 is the password field; the login id is left as it is.
        editTexts().get(1).setText(PASSWORD);
        tap("Log in");
        waitForText("Terms of use, version 4.");
        tap("Accept");
        waitForScreen(MainViewFragment.class);
        // The backend records the version that was accepted.
        assertEquals(4, backend.data().getAsJsonObject("Account").get("EulaAccepted").getAsInt());
    }

    @Test
    public void forgotPasswordShowsTheServersText() {
        passwordForm();
        tap("Forgot password");
        waitForText("We sent a link to reset your password to dana@example.com.");
    }
}
