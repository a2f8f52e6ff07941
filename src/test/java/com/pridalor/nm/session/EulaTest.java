/*
 * Checks that raising the server's terms version after activation shows the new text at the next
 * day's login, and that accepting it stores version 4 and reaches home.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pridalor.nm.view.LoginFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

public class EulaTest extends SessionTestBase {

    @Test
    public void newerTermsAreShownAtLoginAndAcceptingThemReachesHome() {
        activate();
        JsonObject eula = backend.data().getAsJsonObject("Eula");
        eula.addProperty("Version", 4);
        eula.addProperty("Text", "Terms of use, version 4.");
        aDayLater();
        restart();
        waitForScreen(LoginFragment.class);
        waitForText("Terms of use, version 4.");
        tap("Accept");
        waitForScreen(MainViewFragment.class);
        assertEquals(4, backend.data().getAsJsonObject("Account").get("EulaAccepted").getAsInt());
    }
}
