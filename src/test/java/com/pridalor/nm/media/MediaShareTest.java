/*
 * Walks a selfie video through the share flow to a new prospect and checks what reaches the
 * backend's members and histories. The helper ninaAgreesAndPicksEmail fills the send form, takes
 * the consent step and picks e-mail. One test then finds no e-mail address and switches to a text
 * message that opens a registered messages app. The other relies on a stored reminder default.
 * Results are read from backend.data() under a lock on backend.
 */
package com.pridalor.nm.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.SendFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MediaShareTest extends MediaTestBase {

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Gives the history lines of the member with this first name, each as 'Status: Text'. If no
     * member matches, id stays -1 and the list is empty; if several match, the last one wins.
     */
    private List<String> historyOf(String firstName) {
        synchronized (backend) { // the server changes its data while it answers
            int id = -1;
            for (JsonElement m : backend.data().getAsJsonArray("Members")) {
                if (firstName.equals(m.getAsJsonObject().get("FirstName").getAsString())) id = m.getAsJsonObject().get("MemberId").getAsInt();
            }
            List<String> out = new ArrayList<>();
            for (JsonElement h : backend.data().getAsJsonArray("Histories")) {
                JsonObject o = h.getAsJsonObject();
                if (o.get("MemberId").getAsInt() == id) out.add(o.get("Status").getAsString() + ": " + o.get("Text").getAsString());
            }
            return out;
        }
    }

    private void ninaAgreesAndPicksEmail(int contactField, String contact) {
        waitForScreen(SendFragment.class);
        type(R.id.firstNameTEId, "Nina");
        type(R.id.lastNameTEId, "Park");
        type(contactField, contact);
        // The first two Next taps stop at the consent warning, so the consent box must be ticked
        // before the third Next goes through.
        tapRow("Next");
        tapRow("Next");
        waitForText("Please confirm that the recipient agrees to be contacted.");
        tapRow("OK");
        tapRow("The recipient agrees to be contacted");
        tapRow("Next");
        waitForText("Email (sent for you)");
        tapRow("Email (sent for you)");
    }

    @Test
    public void aSelfieVideoSharedByTextReachesANewProspectWithPreviewDripAndReceipt() throws Exception {
        home();
        // An activity with a SENDTO filter for the smsto scheme gives the app something to hand
        // the text to.
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(sms, smsto);

        openGrid("Videos", "Welcome from Dana");
        tapRow("Share");    // the last drawn: the selfie video's
        // The prospect gets a phone number but no e-mail, so the e-mail choice is refused just
        // below.
        ninaAgreesAndPicksEmail(R.id.telephoneTEId, "555-0177");
        waitForText("This prospect has no email address. Please choose another method.");
        tapRow("Close");
        tapRow("Text message");
        tapRow("Next");
        waitFor("the preview for Nina", () -> {
            WebView wv = activity.findViewById(R.id.templatePreviewWV);
            return wv != null && shadowOf(wv).getLastLoadDataWithBaseURL() != null
                    && shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Hi Nina, here is a video from me");
        });
        tapRow("Next");
        waitForText("Weekly");
        // The schedule is chosen here, and the history later records seven follow-up messages for
        // it.
        tapRow("In a week");
        tapRow("Weekly");
        tapRow("Send");
        waitForText("Your phone's messages app opens with the text ready: just press send.");
        tapRow("Yes");

        // The started intent targets smsto: with the typed number and carries the personalised
        // text in sms_body.
        Intent text = nextStarted();
        assertEquals("smsto:555-0177", text.getDataString());
        assertTrue(text.getStringExtra("sms_body").startsWith("Hi Nina, "));
        // The receipt is written after the messages app opens, so the history is polled rather
        // than read once.
        waitFor("the receipt", () -> historyOf("Nina").contains("Text: Text message sent"));
        assertTrue(historyOf("Nina").containsAll(List.of("Texted: Shared Welcome from Dana", "Drip: Follow-up messages: 7")));
        // After the send, the app is back on the media grid.
        assertTrue(top() instanceof MediaGridFragment);
    }

    @Test
    public void theRememberedReminderIsSetWithoutATap() throws Exception {
        home();
        // A stored default tag of 7 means the reminder choice is already made, so the test goes
        // from Weekly to Send without picking a schedule.
        Globals.setInviteReminderDefaultTag(activity, 7);
        openGrid("Videos", "Welcome from Dana");
        tapRow("Share");
        ninaAgreesAndPicksEmail(R.id.emailTEId, "nina@example.com");
        tapRow("Next");
        waitFor("the preview", () -> activity.findViewById(R.id.templatePreviewWV) != null);
        tapRow("Next");
        waitForText("Weekly");
        tapRow("Send");
        // Passes once the new prospect's stored member has a ReminderScheduleDateTime, and returns
        // false while no such member is stored yet.
        waitFor("Nina's reminder", () -> {
            synchronized (backend) {
                for (JsonElement m : backend.data().getAsJsonArray("Members")) {
                    if ("Nina".equals(m.getAsJsonObject().get("FirstName").getAsString())) return m.getAsJsonObject().has("ReminderScheduleDateTime");
                }
                return false;
            }
        });
    }
}
