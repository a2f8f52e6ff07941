/*
 * Checks activation when the server supplies the form: Activation.Views is set to a JSON array of
 * views, each an array of fields, and the numbers in RadioButton Targets and button Target are
 * indexes into that array. The tests tap through views, submit bad and good credentials, and check
 * the messages, the restart after a refusal, and the value stored for a select list.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertEquals;

import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

public class ActivationFormTest extends SessionTestBase {
    /**
     * Views: 0 is the welcome with a radio choice leading to 1 or 2, 1 is sign-in with Activate
     * and Back to 0, and 2 is the invitation text with Back to 0. The Language list starts at
     * Español.
     */
    private static final String FORM = "[[{\"Type\":\"Label\",\"Prompt\":\"Welcome to the team\"},"
            + "{\"Type\":\"RadioButton\",\"Name\":\"Path\",\"Values\":[\"I have an account\",\"I am new\"],\"Targets\":[1,2]}],"
            + "[{\"Type\":\"TextView\",\"Prompt\":\"Sign in\"},"
            + "{\"Type\":\"Email\",\"Prompt\":\"Login id\",\"Name\":\"LoginId\",\"IsLoginIdText\":1,\"Required\":1,\"MaxLength\":64},"
            + "{\"Type\":\"Text\",\"Prompt\":\"Password\",\"Name\":\"Password\",\"IsPasswordText\":1,\"Required\":1,\"KeyboardType\":\"Password\"},"
            + "{\"Type\":\"SelectList\",\"Prompt\":\"Language\",\"Name\":\"Language\",\"Values\":[\"English\",\"Español\"],\"Value\":\"Español\"},"
            + "{\"Type\":\"ContinueButton\",\"Prompt\":\"Activate\",\"Target\":3},{\"Type\":\"BackButton\",\"Prompt\":\"Back\",\"Target\":0}],"
            + "[{\"Type\":\"TextView\",\"Prompt\":\"Ask your sponsor for an invitation.\"},{\"Type\":\"BackButton\",\"Prompt\":\"Back\",\"Target\":0}]]";

    /**
     * The sign-in view has two edit texts, login id first and password second.
     */
    private void submit(String loginId, String password) {
        editTexts().get(0).setText(loginId);
        editTexts().get(1).setText(password);
        tap("Activate");
    }

    private void dismiss(String message) {
        waitForText(message);
        tap("OK");
        // Lets 2100 ms pass after the dialog closes before the next step.
        settle(2100);
    }

    @Test
    public void theServerFormMovesBetweenViewsChecksItsFieldsAndRestartsAfterARefusal() {
        backend.data().getAsJsonObject("Activation").add("Views", com.google.gson.JsonParser.parseString(FORM));
        startApp();
        waitForText("Welcome to the team");
        tap("I am new");
        waitForText("Ask your sponsor for an invitation.");
        tap("Back");
        waitForText("Welcome to the team");
        tap("I have an account");
        // Two edit texts mean the sign-in view is up.
        waitFor("the sign-in view", () -> editTexts().size() == 2);

        submit("", "");
        dismiss("Login id is required.");
        submit("dana", "x");
        dismiss("Login id is not a valid email address.");
        // Checks run in order: a missing login id, then a bad email, then a wrong password, which
        // the server refuses, and the form starts over at view 0.
        submit(LOGIN_ID, "wrong");
        dismiss("The password for " + LOGIN_ID + " is not correct.");

        waitForText("Welcome to the team");
        tap("I have an account");
        waitFor("the sign-in view", () -> editTexts().size() == 2);
        submit(LOGIN_ID, PASSWORD);
        waitForScreen(MainViewFragment.class);
        // The preset Español of the select list is sent, and the account stores it as es.
        assertEquals("es", backend.data().getAsJsonObject("Account").get("Language").getAsString());
    }

    @Test
    public void aRadioButtonAfterAPlainTextFieldGoesToItsTarget() {
        backend.data().getAsJsonObject("Activation").add("Views", com.google.gson.JsonParser.parseString(
                "[[{\"Type\":\"Text\",\"Prompt\":\"Referral code\",\"Name\":\"Referral\"},"
                + "{\"Type\":\"RadioButton\",\"Name\":\"Path\",\"Values\":[\"I have an account\",\"I am new\"],\"Targets\":[1,1]}],"
                + "[{\"Type\":\"TextView\",\"Prompt\":\"Ask your sponsor for an invitation.\"}]]"));
        startApp();
        waitForText("Referral code");
        tap("I am new");
        waitForText("Ask your sponsor for an invitation.");
    }
}
