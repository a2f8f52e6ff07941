/*
 * Walks the invitation wizard from the owner's event details and checks each way of reaching a
 * recipient. toMethods fills the recipient and consent pages and stops on the methods page. Each
 * method test then registers a target app with Robolectric where one is needed, picks a method,
 * and reads the intent the activity started, the clipboard or the backend's JSON. Two tests fill
 * the recipient instead from the event's prospects or from the phone's contacts, which Contacts
 * serves for the "com.android.contacts" authority.
 */
package com.pridalor.nm.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pridalor.nm.R;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.SendFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.concurrent.TimeUnit;

public class InviteTest extends EventsTestBase {
    /** From the owner's event details through the wizard's recipient and consent pages. */
    private void toMethods(String phone, String email) {
        openEvents();
        tapAny("Spring opportunity night");
        waitForScreen(EventDetailsFragment.class);
        click(R.id.eventInviteButtonB);
        waitForScreen(SendFragment.class);
        waitFor("the recipient page", () -> view(R.id.firstNameTEId) != null);
        // Next with an empty recipient is refused with a "required" message, which is dismissed
        // before the fields are filled.
        click(R.id.view_next);
        waitForText("required");
        tap("OK");

        ((EditText) view(R.id.firstNameTEId)).setText("Eva");
        ((EditText) view(R.id.lastNameTEId)).setText("Kim");
        ((EditText) view(R.id.telephoneTEId)).setText(phone);
        ((EditText) view(R.id.emailTEId)).setText(email);
        click(R.id.view_next);
        waitFor("the consent page", () -> view(R.id.cb_consent) != null);
        // Next without the consent box ticked is refused with its own message.
        click(R.id.view_next);
        waitForText("Please confirm that the recipient agrees to be contacted.");
        tap("OK");
        ((CheckBox) view(R.id.cb_consent)).setChecked(true);
        click(R.id.view_next);
        waitForText("Email (sent for you)");
    }

    private String invitees() {
        return backend.data().getAsJsonArray("Events").get(0).getAsJsonObject().get("Invitees").toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * yields the next started intent.
     */
    private Intent nextStarted() {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aTypedRecipientIsInvitedByTextMessageAfterTheFirstTimeConfirmation() {
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.example.sms";
        sms.activityInfo.name = "Compose";
        toMethods("555-0177", "");
        // Registers a messages app for the exact smsto intent of the typed number, so the Text
        // message method can resolve it.
        Shadows.shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555-0177")), sms);
        tapAny("Text message");
        click(R.id.view_next);
        // A confirmation explains what happens next, and Yes starts the messages app with the
        // invitation text in "sms_body".
        waitForText("Your phone's messages app opens with the text ready: just press send.");
        tap("Yes");
        Intent intent = nextStarted();
        assertEquals("smsto:555-0177", intent.getDataString());
        assertTrue(intent.getStringExtra("sms_body").contains("Spring opportunity night"));
        // The backend's "Histories" may still be changing while it is read; a
        // ConcurrentModificationException is treated as not yet written, so the wait retries.
        waitFor("the receipt", () -> {
            try {
                return backend.data().getAsJsonArray("Histories").toString().contains("Text message sent");
            } catch (ConcurrentModificationException stillWriting) {
                return false;
            }
        });
        // Eva Kim has been added as the event's third invitee.
        assertEquals(3, backend.data().getAsJsonArray("Events").get(0).getAsJsonObject().getAsJsonArray("Invitees").size());
    }

    @Test
    public void byEmailTheMailAppOpensWithTheInvitation() {
        toMethods("", "eva.kim@example.com");
        tapAny("Email");
        click(R.id.view_next);
        // The mail intent is awaited by its "mailto:" data, while the address itself goes in
        // EXTRA_EMAIL.
        waitFor("the mail app", () -> {
            Intent intent = Shadows.shadowOf(activity).peekNextStartedActivity();
            return intent != null && "mailto:".equals(intent.getDataString());
        });
        Intent intent = nextStarted();
        assertEquals("eva.kim@example.com", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT).contains("Spring opportunity night"));
    }

    @Test
    public void byAChatAppTheTextIsCopiedAndTheSheetStartsTheApp() {
        // Installs the chat package and an activity that accepts https view links on
        // api.whatsapp.com, so the chat method has a target.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(whatsApp);
        ComponentName chat = new ComponentName("com.whatsapp", "com.whatsapp.Chat");
        pm.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("api.whatsapp.com", null);
        pm.addIntentFilterForActivity(chat, filter);
        toMethods("555-0177", "");
        tapAny("WhatsApp");
        click(R.id.view_next);
        // The message is copied to the clipboard first, and the test checks the clip contains the
        // event name.
        waitForText("Your message has been copied. Open WhatsApp and paste it into the chat.");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Spring opportunity night"));
        tap("Start WhatsApp");
        Intent intent = nextStarted();
        assertEquals("com.whatsapp", intent.getPackage());
        // The phone parameter holds the digits only, so "555-0177" becomes "5550177".
        assertEquals("5550177", intent.getData().getQueryParameter("phone"));
    }

    @Test
    public void aRecipientPickedFromTheEventsProspectsFillsTheRecipient() {
        openEvents();
        tapAny("Spring opportunity night");
        waitForScreen(EventDetailsFragment.class);
        click(R.id.eventInviteButtonB);
        waitFor("the recipient page", () -> view(R.id.firstNameTEId) != null);
        // Opens the event's prospect list; tapping Ann Lee fills the recipient and moves to the
        // consent page, where her email shows.
        click(R.id.ViewSendButtonMemberListRL);
        waitForText("Ann Lee");
        tapAny("Ann Lee");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        waitFor("the consent page", () -> view(R.id.cb_consent) != null);
        assertTrue(visibleTexts().toString(), visibleTexts().contains("ann.lee@example.com"));
    }

    /** The phone's contacts: one contact, Eva Kim, with a mobile number and a home number written in groups. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI whose path does not start with "/data" is answered as the contact lookup
            // with one _id of "7". Data queries return the name row and two phone rows, type 2 for
            // mobile and type 1 for home.
            if (!uri.getPath().startsWith("/data")) {
                MatrixCursor contact = new MatrixCursor(new String[]{"_id"});
                contact.addRow(new Object[]{"7"});
                return contact;
            }
            MatrixCursor data = new MatrixCursor(new String[]{"mimetype", "data1", "data2", "data3"});
            data.addRow(new Object[]{"vnd.android.cursor.item/name", "Eva Kim", "Eva", "Kim"});
            data.addRow(new Object[]{"vnd.android.cursor.item/phone_v2", "555-0188", "2", null});
            data.addRow(new Object[]{"vnd.android.cursor.item/phone_v2", "555 0199", "1", null});
            return data;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the write methods below are left as
            // no-ops.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContactFromTheAddressBookFillsTheRecipient() {
        // Registers the provider under the contacts authority and grants READ_CONTACTS, so the
        // recipient page can read the picked contact.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openEvents();
        tapAny("Spring opportunity night");
        waitForScreen(EventDetailsFragment.class);
        click(R.id.eventInviteButtonB);
        waitFor("the recipient page", () -> view(R.id.firstNameTEId) != null);
        click(R.id.ViewSendButtonAddressBookRL);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the contact picker as if contact 7 had been chosen.
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        waitForText("555-0188");
        assertEquals("Eva", ((EditText) view(R.id.firstNameTEId)).getText().toString());
        assertEquals("Kim", ((EditText) view(R.id.lastNameTEId)).getText().toString());
        // The contact has two numbers, so a dialog lists them; tapping the first, 555-0188, fills
        // the phone field and moves on.
        ListView numbers = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        numbers.performItemClick(numbers.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        waitFor("the consent page", () -> view(R.id.cb_consent) != null);
        assertTrue(visibleTexts().toString(), visibleTexts().containsAll(Arrays.asList("Eva Kim", "555-0188")));
        // back on the recipient page, the home number written in groups is taken whole
        activity.onBackPressed();
        waitFor("the recipient page", () -> view(R.id.ViewSendButtonAddressBookRL) != null);
        click(R.id.ViewSendButtonAddressBookRL);
        Shadows.shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        waitForText("555 0199");
        numbers = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // This time the second entry is tapped, and its text "555 0199" must arrive with the
        // spaces kept.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        waitFor("the number", () -> view(R.id.cb_consent) != null && visibleTexts().contains("555 0199"));
    }

    /**
     * Depth-first search of the view tree that returns the first ListView found, or null when
     * there is none.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
