/*
 * Drives the samples screens of the app under Robolectric against the test backend, editing
 * backend.data() before a screen loads and reading it afterwards to see what the app sent. Helpers
 * walk the common path: open Samples, choose the shake pack, enter a recipient, enter an address
 * whose state and zip pick the address-check outcome, and reach the confirmation. press looks in a
 * showing dialog before the activity window and clicks the nearest clickable ancestor of the last
 * view with exactly that text. Tests cover sending, credits and their purchase, cancelling and
 * editing a sent sample, the country menu, pushes and the server-defined page layouts.
 */
package com.pridalor.nm.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridalor.nm.AppTestBase;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.SamplesFragment;
import com.pridalor.nm.view.SamplesSentDetailEditFragment;
import com.pridalor.nm.view.SamplesSentDetailFragment;
import com.pridalor.nm.view.SendFragment;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

public class SamplesTest extends AppTestBase {

    private void openSamples() {
        activate();
        // Waiting for "Samples" first makes sure the home tile exists before press looks for it.
        press("Samples");
        waitForScreen(SamplesFragment.class);
    }

    private void activate() {
        activateToHome();
        waitForText("Samples");
    }

    /** From the send-sample home to the samples on offer. */
    private void chooseSample() {
        // "Send a sample" is pressed twice, first on the send-sample home and then on the
        // send-or-offer page. Each wait makes sure the next screen is up before press picks its
        // view.
        waitForText("Recently sent");
        press("Send a sample");
        waitForText("Share an offer");
        press("Send a sample");
        waitForText("Choose a sample");
    }

    /** Picks the shake pack and enters a new recipient. */
    private void enterRecipient() {
        press("Shake sample pack");
        waitForScreen(SendFragment.class);
        set(R.id.firstNameTEId, "Nora");
        set(R.id.lastNameTEId, "Blake");
        set(R.id.emailTEId, "nora@example.com");
        set(R.id.telephoneTEId, "555-0199");
        press("Next");
        waitForText("Shipping address");
    }

    /**
     * With zip 07030, "New York" leads to a suggested state and "New Jersey" goes straight to the
     * confirmation, while 99999 is an unknown postal code.
     */
    private void enterAddress(String state, String zip) {
        set(R.id.memberAddressLine1ET, "1 Main St");
        set(R.id.memberAddressCityET, "Hoboken");
        set(R.id.memberAddressStateET, state);
        set(R.id.memberAddressZipET, zip);
        press("Next");
    }

    private JsonObject samples() {
        return backend.data().getAsJsonObject("Samples");
    }

    private int credits() {
        return backend.data().getAsJsonObject("Account").get("Credits").getAsInt();
    }

    private void setCredits(int credits) {
        backend.data().getAsJsonObject("Account").addProperty("Credits", credits);
    }

    private JsonObject views() {
        return samples().getAsJsonObject("Views");
    }

    private JsonObject lastSent() {
        // The most recently added sent sample. get throws if Sent is empty.
        return samples().getAsJsonArray("Sent").get(samples().getAsJsonArray("Sent").size() - 1).getAsJsonObject();
    }

    private boolean shown(String text) {
        // Substring match, unlike visibleTexts().contains, which needs the whole text.
        return visibleTexts().stream().anyMatch(t -> t.contains(text));
    }

    private Intent startedActivity() {
        // Returns and consumes the next intent the activity started, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the nearest clickable view holding the text (tiles and rows take the click, not their label). */
    private void press(String text) {
        View v = null;
        // A showing dialog is searched first, so its button wins over a view with the same text
        // behind it.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) v = find(dialog.getWindow().getDecorView(), text);
        if (v == null) v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no '" + text + "' shown: " + visibleTexts());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Runs work posted to the main looper so the click's effects have happened before the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    /** The last view on screen with the text, as fragments stack their screens. */
    protected static View find(View view, String text) {
        // Skips GONE and INVISIBLE views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        View found = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), text);
                // Later children overwrite earlier matches, so the last match in drawing order
                // wins, which is the screen stacked on top.
                if (child != null) found = child;
            }
        }
        return found;
    }

    /**
     * Searches only the top fragment's view, so the same id in a screen beneath isn't hit.
     */
    private void set(int id, String text) {
        ((EditText) top().getView().findViewById(id)).setText(text);
    }

    @Test
    public void sendingASampleTakesACreditAndReturnsHome() {
        openSamples();
        waitForText("Recently sent");
        assertTrue(visibleTexts().contains("3"));
        chooseSample();
        enterRecipient();
        enterAddress("New York", "07030");
        waitForText("We suggest");
        tap("Use the suggestion");
        waitForText("Please confirm");
        assertTrue(shown("1 Main St\nHoboken, NJ 07030"));
        press("Send");
        waitForText("Shake sample pack is on its way to Nora Blake. Credits left: 2.");
        tap("OK");
        waitForScreen(MainViewFragment.class);
        assertEquals(2, credits());
        JsonObject sent = lastSent();
        assertEquals("SMP-SHAKE-US", sent.get("SampleSKU").getAsString());
        assertEquals("NJ", sent.get("StateAbbr").getAsString());
        assertEquals("nora@example.com", sent.get("Email").getAsString());
    }

    @Test
    public void anUnknownPostalCodeOffersNoSuggestionAndAValidAddressNeedsNoDialog() {
        openSamples();
        chooseSample();
        enterRecipient();
        enterAddress("New Jersey", "99999");
        waitForText("We could not find the postal code 99999.");
        assertFalse(shown("Use the suggestion"));
        tap("Enter a new address");
        settle(300);
        // settle lets the dialog close before the check.
        assertTrue(shown("Shipping address"));
        enterAddress("New Jersey", "07030");
        waitForText("Please confirm");
        assertFalse(shown("You entered"));
    }

    @Test
    public void keepingTheEnteredAddressSendsItAsEntered() {
        openSamples();
        chooseSample();
        enterRecipient();
        enterAddress("New York", "07030");
        waitForText("We suggest");
        tap("Use what I entered");
        waitForText("Please confirm");
        press("Send");
        waitForText("Credits left: 2.");
        // Keeping the entered address sends New York as NY, not the suggested NJ.
        assertEquals("NY", lastSent().get("StateAbbr").getAsString());
    }

    @Test
    public void creditsRunningOutBeforeTheSendOpenTheNoCreditsUrl() {
        openSamples();
        chooseSample();
        enterRecipient();
        enterAddress("New Jersey", "07030");
        waitForText("Please confirm");
        // Zero is set after the confirmation has loaded, so only the check made at send time sees
        // it. The Sent count is read now to show that nothing was added.
        setCredits(0);
        int sent = samples().getAsJsonArray("Sent").size();
        press("Send");
        waitForText("You have no sample credits left.");
        Intent browser = startedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example.com/credits", browser.getDataString());
        assertEquals(sent, samples().getAsJsonArray("Sent").size());
    }

    @Test
    public void withoutCreditsChoosingOffersThePurchaseWhichEndsAtTheCardForm() {
        setCredits(0);
        openSamples();
        waitForText("Recently sent");
        press("Send a sample");
        waitForText("Share an offer");
        press("Send a sample");
        waitForText("You have no sample credits left. Buy more?");
        tap("Buy");
        waitForText("Choose a pack");
        ListView packs = activity.findViewById(R.id.samples_sendsample_purchasecredits_lv);
        // Builds the row view for position 1 and clicks it with id 1, as a tap on the list would.
        packs.performItemClick(packs.getAdapter().getView(1, null, packs), 1, 1);
        waitForText("What is this?");
        // The card form is reached without a purchase being made, so the credits stay at 0.
        assertEquals("Card number", ((EditText) activity.findViewById(R.id.et_cc_number)).getHint().toString());
        press("What is this?");
        waitForText("The 3 digits on the back of your card.");
        assertEquals(0, credits());
    }

    @Test
    public void aCreditPurchaseTextGoesToItsUrl() {
        // With these purchase texts, "Buy credits" shows a dialog whose Go button opens the
        // subaction URL as an external activity.
        JsonObject purchase = views().getAsJsonObject("PurchaseCredits");
        purchase.addProperty("CreditPurchaseText", "Credits are sold in the online office.");
        purchase.addProperty("CreditPurchaseGotoButtonText", "Go there");
        purchase.addProperty("CreditPurchaseCloseButtonText", "Close");
        purchase.addProperty("CreditPurchaseOfficeMenuValue", "office");
        purchase.addProperty("CreditPurchaseOfficeMenuSubactionValue", "https://office.example.com/credits");
        openSamples();
        waitForText("Recently sent");
        press("Buy credits");
        waitForText("Credits are sold in the online office.");
        tap("Go there");
        assertEquals("https://office.example.com/credits", startedActivity().getDataString());
    }

    @Test
    public void aCreditPurchaseTextWithoutUrlOpensItsWebPage() {
        JsonObject purchase = views().getAsJsonObject("PurchaseCredits");
        purchase.addProperty("CreditPurchaseText", "Credits are sold in the online office.");
        purchase.addProperty("CreditPurchaseGotoButtonText", "Go there");
        purchase.addProperty("CreditPurchaseOfficeMenuValue", "htmlStories");
        // An empty subaction with the htmlStories menu value opens an in-app web page instead of
        // an external activity.
        purchase.addProperty("CreditPurchaseOfficeMenuSubactionValue", "");
        openSamples();
        waitForText("Recently sent");
        press("Buy credits");
        tap("Go there");
        waitForScreen(WebPageFragment.class);
    }

    @Test
    public void cancellingASentSampleReturnsItsCredit() {
        openSamples();
        waitForText("Protein bar sample");
        press("Cancel");
        waitForScreen(SamplesSentDetailFragment.class);
        press("Cancel sample");
        tap("Yes");
        waitForText("The sample was cancelled and its credit returned.");
        tap("OK");
        assertFalse(shown("Cancel sample"));
        assertEquals(4, credits());
        assertEquals("C", samples().getAsJsonArray("Sent").get(1).getAsJsonObject().get("StatusCode").getAsString());
        activity.onBackPressed();
        waitForScreen(SamplesFragment.class);
        assertTrue(visibleTexts().contains("4"));
    }

    @Test
    public void editingTheShippingAddressOfASentSampleSavesItAndItsProspectOpens() {
        openSamples();
        waitForText("Protein bar sample");
        press("Cancel");
        waitForScreen(SamplesSentDetailFragment.class);
        press("Edit shipping address");
        waitForScreen(SamplesSentDetailEditFragment.class);
        set(R.id.memberAddressLine1ET, "2 Hudson Pl");
        press("Save");
        tap("Yes");
        waitForText("The shipping address was changed.");
        tap("OK");
        waitForScreen(SamplesSentDetailFragment.class);
        assertTrue(shown("2 Hudson Pl"));
        assertEquals("2 Hudson Pl", samples().getAsJsonArray("Sent").get(1).getAsJsonObject().get("Street").getAsString());
        press("View prospect details");
        waitForText("Add history"); // the prospect's details, under their first-visit help page if it shows
    }

    @Test
    public void anOfferOpensTheMediaOfItsGrid() {
        openSamples();
        waitForText("Recently sent");
        press("Send a sample");
        waitForText("Share an offer");
        press("Share an offer");
        waitForScreen(MediaGridFragment.class);
        waitForText("Vanilla shake");
        activity.onBackPressed();
        waitForScreen(SamplesFragment.class);
        assertTrue(shown("Share an offer"));
    }

    @Test
    public void withoutTheSendSamplePageTheFlowStartsAtSendOrOffer() {
        // Without this page the flow opens at the send-or-offer page, whose Back returns home.
        views().remove("SendSample");
        openSamples();
        waitForText("Share an offer");
        assertFalse(shown("Recently sent"));
        press("Back");
        waitForScreen(MainViewFragment.class);
    }

    @Test
    public void aDisplayOnlyTextShowsTheComingSoonPage() {
        views().add("SendOrOffer", JsonParser.parseString("{\"DisplayOnlyText\":\"Samples are coming soon.\"}"));
        openSamples();
        waitForText("Samples are coming soon.");
        press("Back");
        waitForScreen(MainViewFragment.class);
    }

    @Test
    public void aSendSamplePushOpensTheConfirmationWithTheProspect() {
        openSamples();
        waitForText("Recently sent");
        Intent push = new Intent(activity, activity.getClass());
        push.putExtra("ACTION", "SendSample");
        push.putExtra("ACTION_INFO", "{\"sku\":\"SMP-SHAKE-US\",\"memberId\":\"301\",\"country\":\"US\",\"language\":\"en\"}");
        push.putExtra("ALERT_ID", "0");
        // Stopping and then delivering a new intent mimics tapping a notification while the app is
        // open, so the activity gets the push extras through the new intent.
        controller.pause().stop();
        controller.newIntent(push).restart().resume();
        waitFor("the confirmation", () -> top() instanceof SendFragment && shown("Please confirm"));
        // memberId 301 in the action info is the prospect Ann Lee. The send records that id and
        // takes a credit (3 to 2).
        assertTrue(shown("Ann Lee"));
        press("Send");
        waitForText("Shake sample pack is on its way to Ann Lee.");
        assertEquals("301", lastSent().get("ProspectMemberId").getAsString());
        assertEquals(2, credits());
    }

    @Test
    public void anotherCountryInTheMenuShowsItsSamples() {
        openSamples();
        chooseSample();
        assertTrue(shown("Protein bar sample"));
        press("United States | English");
        // Pressing the country row opens the selector, and this row then opens its country list.
        activity.findViewById(R.id.rl_selected_country).performClick();
        settle(300);
        press("Canada");
        press("Apply");
        waitForText("Canada | English");
        waitFor("Canada's samples", () -> shown("Shake sample pack") && !shown("Protein bar sample"));
    }

    @Test
    public void aSavedPairNotOnOfferFallsBackToTheServersDefault() {
        backend.data().getAsJsonObject("Account").addProperty("Country", "CA");
        activate();
        // A saved CA/es pair that isn't on offer falls back to Canada | English, whose catalog has
        // no protein bar.
        Globals.setSelectedCountrySample(activity, "CA");
        Globals.setSelectedLanguageSample(activity, "es");
        press("Samples");
        chooseSample();
        assertTrue(shown("Canada | English"));
        assertFalse(shown("Protein bar sample"));
    }

    @Test
    public void withoutSamplesForTheDefaultOrUsTheFallbackEndsInAnError() {
        JsonArray catalog = samples().getAsJsonArray("Catalog");
        // Goes from the end so removals don't shift entries not yet checked. Only the Canadian
        // entries remain, so neither the default pair nor the US has samples.
        for (int i = catalog.size() - 1; i >= 0; i--) {
            if (!"CA".equals(catalog.get(i).getAsJsonObject().get("Country").getAsString())) catalog.remove(i);
        }
        openSamples();
        waitForText("Something went wrong. Please try again.");
    }

    @Test
    public void theServersConsentRequestShowsTheConsentBox() {
        openSamples();
        chooseSample();
        enterRecipient();
        enterAddress("New Jersey", "07030");
        waitForText("Please confirm");
        activity.onBackPressed();
        waitForText("Shipping address");
        // Back from the confirmation returns to the address page, which shows the consent box the
        // seeded server asks for.
        assertTrue(shown("The recipient agrees to be contacted"));
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp") // both rows of the sampling page on screen
    public void aTapInATwoColumnRowOfTheSamplingPageRunsItsAction() {
        // Two rows: the first holds one tile and the second holds Purchase and Transfer side by
        // side, so the tap must land on the second column's row. The tall screen qualifier keeps
        // both rows laid out.
        views().add("Sampling", JsonParser.parseString("{\"Title\":\"Sampling\",\"SubTitle\":\" credits\",\"HistoryTitle\":\"History\",\"Views\":["
                + "{\"Sequence\":1,\"Views\":[{\"Title\":\"Send or offer\",\"Image\":\"\",\"ButtonAction\":\"SENDOROFFER\",\"Sequence\":1}]},"
                + "{\"Sequence\":2,\"Views\":[{\"Title\":\"Purchase\",\"Image\":\"\",\"ButtonAction\":\"PURCHASECREDITS\",\"Sequence\":1},"
                + "{\"Title\":\"Transfer\",\"Image\":\"\",\"ButtonAction\":\"TRANSFERCREDITS\",\"Sequence\":2}]}]}"));
        openSamples();
        waitForText("Purchase");
        press("Purchase");
        waitForText("Choose a pack");
    }
}
