/*
 * Tests the prospect details screen: the fields shown, asking for details, sharing for a prospect
 * deleted meanwhile, calling, texting and e-mailing, and adding and deleting history. openAnn goes
 * from the prospects list through a row's edit icon to member 301's details and waits for one of
 * its history lines. history finds a stored entry by member id and exact text. Permission grants
 * arrive as MSG_PERMISSION_GRANTED local broadcasts sent synchronously, and started intents are
 * read from the shadow activity one at a time.
 */
package com.pridalor.nm.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.MemberDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MemberDetailsTest extends MembersTestBase {

    private void openAnn() {
        openProspects();
        row("Ann Lee").findViewById(R.id.memberListEditModeIV).performClick();
        waitForScreen(MemberDetailsFragment.class);
        waitForText("Sent Shake sample pack");
    }

    /**
     * Returns the first stored history entry with this member id and exact text, or null when
     * there is none.
     */
    private JsonObject history(int memberId, String text) {
        for (JsonElement h : backend.data().getAsJsonArray("Histories")) {
            JsonObject o = h.getAsJsonObject();
            if (o.get("MemberId").getAsInt() == memberId && o.get("Text").getAsString().equals(text)) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void detailsShowTheProspectAndItsHistoryAndAskForDetails() {
        openAnn();
        assertTrue(visibleTexts().containsAll(java.util.Arrays.asList("Ann Lee", "EN", "555-0111", "ann.lee@example.com",
                "Met at the spring fair.", Lib.DateTimeStringToLocalPrintable3("2030-01-15 17:00") + " " + Lib.DateTimeStringToLocalTime("2030-01-15 17:00"))));
        // Asking for details must show a confirmation naming the e-mail address and store a
        // matching history entry for member 301.
        tap("View");
        waitForText("We asked Ann Lee for their details by e-mail to ann.lee@example.com.");
        assertTrue(history(301, "Asked for details by e-mail to ann.lee@example.com") != null);
    }

    @Test
    public void closingTheShareViewOfAProspectDeletedMeanwhileEndsTheProgress() {
        openAnn();
        top().getView().findViewById(R.id.memberDetailHeaderShareB).performClick();
        waitForScreen(MediaGridFragment.class);
        // Lib's static progressDialog is read by reflection, and null means the grid has finished
        // loading.
        waitFor("the media", () -> ReflectionHelpers.getStaticField(Lib.class, "progressDialog") == null);
        // The prospect is removed from the backend while the share grid is open, and closing the
        // view must still clear the progress dialog.
        backend.data().getAsJsonArray("Members").remove(stored(301));
        ((MediaGridFragment) top()).getListener().onClosedView();
        waitFor("the progress gone", () -> ReflectionHelpers.getStaticField(Lib.class, "progressDialog") == null);
    }

    @Test
    public void callTextAndEmailFromDetailsAndTheMoreMenu() {
        openAnn();
        top().getView().findViewById(R.id.memberDetailHeaderTextB).performClick();
        // Each header button starts one intent, and they are taken in order with
        // getNextStartedActivity.
        assertEquals("smsto:555-0111", shadowOf(activity).getNextStartedActivity().getDataString());
        top().getView().findViewById(R.id.memberDetailHeaderEmailB).performClick();
        assertEquals("mailto:ann.lee@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // With the permission granted before the tap, the call starts directly as ACTION_CALL.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        top().getView().findViewById(R.id.memberDetailHeaderCallB).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0111", call.getDataString());
        // Granted after asking: the call is placed once, though the list below also listens.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("MSG_PERMISSION_GRANTED")
                .putExtra("MSG_PERMISSION_NAME", new String[]{Manifest.permission.CALL_PHONE}));
        // The grant broadcast yields exactly one more call intent and then none, even though the
        // list below also receives it.
        assertEquals("tel:555-0111", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        // With the permission denied, the more-menu call must not start ACTION_CALL. It is started
        // only when the grant broadcast arrives, and then it dials the second prospect's number.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        row("Ben Ortiz").findViewById(R.id.memberListMoreIV).performClick();
        waitForText("Share content");
        ShadowDialog.getLatestDialog().findViewById(R.id.memberListMoreCallB).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertTrue(asked == null || !Intent.ACTION_CALL.equals(asked.getAction()));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("MSG_PERMISSION_GRANTED")
                .putExtra("MSG_PERMISSION_NAME", new String[]{Manifest.permission.CALL_PHONE}));
        Intent retried = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:555-0122", retried.getDataString());

        row("Ben Ortiz").findViewById(R.id.memberListMoreIV).performClick();
        waitForText("Share content");
        ShadowDialog.getLatestDialog().findViewById(R.id.memberListMoreEmailB).performClick();
        // The e-mail button in the more menu starts no intent here.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void historyIsAddedWithItsDateAndDeletedAfterConfirming() {
        openAnn();
        top().getView().findViewById(R.id.memberDetailAddHistoryButton).performClick();
        waitForText("Add history");
        // A fixed local time is picked, and the stored Date must be its UTC form, so a UTC
        // formatter builds the expected text.
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.JUNE, 1, 10, 15);
        ShadowDialog.getLatestDialog().findViewById(R.id.memberAddHistoryHeaderEditDateTimeB).performClick();
        pickDateTime(when);
        tapRow("Met in person");
        waitFor("the new entry", () -> history(301, "Met in person") != null);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(when.getTime()), history(301, "Met in person").get("Date").getAsString());
        // Each shown entry is followed by a Delete link, so the new entry reads with ' Delete'
        // after it.
        waitForText("Met in person Delete");

        TextView shown = top().getView().findViewById(R.id.memberDetailHistoryTV);
        Spanned text = (Spanned) shown.getText();
        ClickableSpan[] deletes = text.getSpans(0, text.length(), ClickableSpan.class);
        // The test relies on the first clickable span being the new entry's delete link.
        deletes[0].onClick(shown);
        waitForText("Delete this history entry?");
        tap("Yes");
        // Both the stored entry and the shown text are polled until the deletion reaches them.
        waitFor("the entry gone", () -> history(301, "Met in person") == null);
        waitFor("the history without it", () -> !shown.getText().toString().contains("Met in person"));
    }
}
