package com.pridalor.nm.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pridalor.nm.R;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.SendFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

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
        click(R.id.view_next);
        waitForText("required");
        tap("OK");

        ((EditText) view(R.id.firstNameTEId)).setText("Eva");
        ((EditText) view(R.id.lastNameTEId)).setText("Kim");
        ((EditText) view(R.id.telephoneTEId)).setText(phone);
        ((EditText) view(R.id.emailTEId)).setText(email);
        click(R.id.view_next);
        waitFor("the consent page", () -> view(R.id.cb_consent) != null);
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
        Shadows.shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555-0177")), sms);
        tapAny("Text message");
        click(R.id.view_next);
        waitForText("Your phone's messages app opens with the text ready: just press send.");
        tap("Yes");
        Intent intent = nextStarted();
        assertEquals("smsto:555-0177", intent.getDataString());
        assertTrue(intent.getStringExtra("sms_body").contains("Spring opportunity night"));
        waitFor("the receipt", () -> {
            try {
                return backend.data().getAsJsonArray("Histories").toString().contains("Text message sent");
            } catch (ConcurrentModificationException stillWriting) {
                return false;
            }
        });
        assertEquals(3, backend.data().getAsJsonArray("Events").get(0).getAsJsonObject().getAsJsonArray("Invitees").size());
    }

    @Test
    public void byEmailTheMailAppOpensWithTheInvitation() {
        toMethods("", "eva.kim@example.com");
        tapAny("Email");
        click(R.id.view_next);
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
        waitForText("Your message has been copied. Open WhatsApp and paste it into the chat.");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Spring opportunity night"));
        tap("Start WhatsApp");
        Intent intent = nextStarted();
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("5550177", intent.getData().getQueryParameter("phone"));
    }

    @Test
    public void aRecipientPickedFromTheEventsProspectsFillsTheRecipient() {
        openEvents();
        tapAny("Spring opportunity night");
        waitForScreen(EventDetailsFragment.class);
        click(R.id.eventInviteButtonB);
        waitFor("the recipient page", () -> view(R.id.firstNameTEId) != null);
        click(R.id.ViewSendButtonMemberListRL);
        waitForText("Ann Lee");
        tapAny("Ann Lee");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        waitFor("the consent page", () -> view(R.id.cb_consent) != null);
        assertTrue(visibleTexts().toString(), visibleTexts().contains("ann.lee@example.com"));
    }
}
