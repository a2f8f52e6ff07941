/*
 * Tests activation through an external login URL named by the login-id field, judged by what the
 * backend records in the account's "ActivatedWith". Each test first replaces the backend's seeded
 * activation views, then starts the app, so the form the app loads carries the login URL, a skip
 * pattern and the PostParameters setting. The tests check three outcomes: a token is used, the
 * password is used, or nothing is activated at all.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonParser;
import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

public class ExternalLoginTest extends SessionTestBase {

    /**
     * Builds one page with a login-id field, a password field and an Activate button. The login-id
     * field holds the URL, the skip pattern and the request names for the login id and password.
     * postParameters goes in unchanged; the tests use 1 and 0.
     */
    private void useTheLoginUrl(String skipPattern, int postParameters) {
        backend.data().getAsJsonObject("Activation").add("Views", JsonParser.parseString("[["
                + "{\"Type\":\"Text\",\"Prompt\":\"Login id\",\"Name\":\"LoginId\",\"IsLoginIdText\":1,\"Required\":1,"
                + "\"LoginUrl\":\"http://127.0.0.1:8085/nm/extlogin\",\"SkipLoginIds\":[\"" + skipPattern + "\"],\"PostParameters\":" + postParameters + ","
                + "\"Parameters\":[{\"Identifier\":\"IsLoginIdText\",\"Name\":\"user\"},{\"Identifier\":\"IsPasswordText\",\"Name\":\"pass\"}]},"
                + "{\"Type\":\"Text\",\"Prompt\":\"Password\",\"Name\":\"Password\",\"IsPasswordText\":1,\"Required\":1},"
                + "{\"Type\":\"ContinueButton\",\"Prompt\":\"Activate\"}]]"));
    }

    /**
     * The views must be replaced before startApp, or the app would load the seeded form instead.
     */
    private void activateThroughTheLoginUrl(String skipPattern, int postParameters) {
        useTheLoginUrl(skipPattern, postParameters);
        startApp();
        fillAndActivate(LOGIN_ID, PASSWORD);
        waitForScreen(MainViewFragment.class);
    }

    /**
     * getAsString fails when the key is absent, so call this only after activation has reached the
     * backend.
     */
    private String activatedWith() {
        return backend.data().getAsJsonObject("Account").get("ActivatedWith").getAsString();
    }

    @Test
    public void theLoginUrlsTokenActivatesInsteadOfThePassword() {
        // The test expects the login id not to match "team-.*", so the login URL is asked and its
        // token is used.
        activateThroughTheLoginUrl("team-.*", 1);
        assertEquals("Token", activatedWith());
    }

    @Test
    public void aLoginIdMatchingASkipPatternActivatesWithThePassword() {
        // A skip pattern that matches the login id bypasses the login URL, so the password
        // activates.
        activateThroughTheLoginUrl("dana@.*", 1);
        assertEquals("Password", activatedWith());
    }

    @Test
    public void theLoginUrlAlsoTakesTheLoginIdAndPasswordAsQuery() {
        activateThroughTheLoginUrl("team-.*", 0);
        assertEquals("Token", activatedWith());
    }

    @Test
    public void leavingWhileTheLoginUrlIsAskedEndsWithoutACrashOrActivation() {
        useTheLoginUrl("team-.*", 1);
        startApp();
        waitForScreen(ActivationFragment.class);
        waitFor("the activation form", () -> editTexts().size() >= 2);
        editTexts().get(0).setText(LOGIN_ID);
        editTexts().get(1).setText(PASSWORD);
        // It clicks directly rather than calling tap, so the activity can be destroyed while the
        // login URL request is still pending.
        clickable("Activate").performClick();
        controller.pause().stop().destroy();
        controller = null;
        // The pending work is given time to finish after the activity is gone; the backend must
        // then hold no activation.
        settle(1000);
        assertFalse(backend.data().getAsJsonObject("Account").has("ActivatedWith"));
    }
}
