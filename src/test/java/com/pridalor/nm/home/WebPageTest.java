/*
 * Checks the in-app web page screen: banner taps, back through page history, full-screen video,
 * and the custom link commands its WebViewClient intercepts. page() opens "Success stories" from
 * the left menu, stores that WebView in webView and returns its client. Tests call it before every
 * shouldOverrideUrlLoading, so the field always refers to the newest page. Results are checked
 * through the top fragment, the backend records a command changed, or the intents the activity
 * started.
 */
package com.pridalor.nm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridalor.nm.R;
import com.pridalor.nm.view.AlertListFragment;
import com.pridalor.nm.view.BannerImageFragment;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.MemberDetailsFragment;
import com.pridalor.nm.view.SamplesFragment;
import com.pridalor.nm.view.VideoViewActivity;
import com.pridalor.nm.view.WebPageFragment;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import android.app.TimePickerDialog;

public class WebPageTest extends HomeTestBase {
    /**
     * Set only by page() and stale after navigation until page() runs again.
     */
    private WebView webView;

    /** Opens the named page "Success stories" from the left menu. */
    private WebViewClient page() {
        // Returning home first makes every call open the page from the same screen, whatever the
        // last link command left on top.
        if (!(top() instanceof MainViewFragment)) {
            activity.onMenuIconClicked(null);
            tapIn(activity.findViewById(R.id.cl_menu), "Home");
            reach(MainViewFragment.class);
        }
        activity.onMenuIconClicked(null);
        tapIn(activity.findViewById(R.id.cl_menu), "Success stories");
        waitForScreen(WebPageFragment.class);
        webView = top().getView().findViewById(R.id.webView);
        return Shadows.shadowOf(webView).getWebViewClient();
    }

    private Intent started() {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Overloads the base find for backend data: it looks up a record in the named array by integer
     * key and fails the test when none matches.
     */
    private JsonObject find(String list, String key, int id) {
        for (JsonElement e : backend.data().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(list + " " + id);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void bannerTapsOpenTheBrowserForExternalOnesAndAPageOtherwise() {
        home();
        Fragment main = top();
        // Both banners appear as child fragments once loaded. Tapping them opens one as an in-app
        // page and starts a browser intent for the other.
        waitFor("the banners", () -> main.getChildFragmentManager().getFragments().size() == 2);
        for (Fragment banner : main.getChildFragmentManager().getFragments()) {
            ((BannerImageFragment) banner).getView().findViewById(R.id.iv_banner).performClick();
        }
        waitForScreen(WebPageFragment.class);
        assertEquals("http://127.0.0.1:8085/nm/selfie/view?Id=sv2", Shadows.shadowOf((WebView) top().getView().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("https://www.example.com/", started().getDataString());
    }

    @Test
    public void backWalksThePageHistoryAndAVideoPlaysFullScreen() {
        home();
        page();
        // When the WebView reports history, back goes back one page and the screen stays; only
        // when it has none does back leave the screen.
        Shadows.shadowOf(webView).setCanGoBack(true);
        WebChromeClient chrome = Shadows.shadowOf(webView).getWebChromeClient();
        View video = new FrameLayout(activity);
        // Showing a custom view puts the video into videoLayout and sets FLAG_FULLSCREEN; hiding
        // it clears the flag again.
        chrome.onShowCustomView(video, () -> { });
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(top().getView().findViewById(R.id.videoLayout), video.getParent());
        chrome.onHideCustomView();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.onBackPressed();
        assertTrue(top() instanceof WebPageFragment);
        assertEquals(1, Shadows.shadowOf(webView).getGoBackInvocations());
        Shadows.shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        waitForScreen(MainViewFragment.class);
    }

    @Test
    public void linkCommandsOpenScreensAndDialogs() {
        home();
        // Pairs each link with the screen it must reach. Some screens show a first-visit help page
        // first, which the loop backs out of.
        Object[][] links = {{"pridalor:Alert:ShowMember:301", MemberDetailsFragment.class},
                {"pridalor:Alert:SendSample:Ann:ann@example.com:US:en", SamplesFragment.class},
                {"pridalor:GotoAction:media2", MediaGridFragment.class},
                {"pridalor:MediaGrid:1", MediaGridFragment.class},
                {"pridalor:GotoAlertList", AlertListFragment.class},
                {"pridalor:close", MainViewFragment.class}, {"pridalor:Alert:Close", MainViewFragment.class},
                {"localpage://MAIN", MainViewFragment.class}, {"pridalor:Menu", MainViewFragment.class}};
        for (Object[] link : links) {
            // page() runs each round because the previous command navigated away from the page.
            assertTrue(page().shouldOverrideUrlLoading(webView, (String) link[0]));
            waitFor((String) link[0], () -> ((Class<?>) link[1]).isInstance(top())
                    || top() instanceof WebPageFragment && top().getArguments().containsKey("webPageViewHtmlStr"));
            if (!((Class<?>) link[1]).isInstance(top())) {
                activity.onBackPressed();
                waitForScreen((Class<?>) link[1]);
            }
        }
        // The dialog text is URL-decoded, so %20 becomes a space.
        page().shouldOverrideUrlLoading(webView, "pridalor:dialogAlert:Well%20done");
        waitForText("Well done");
    }

    @Test
    public void linkCommandsSendTheirRequests() {
        home();
        page().shouldOverrideUrlLoading(webView, "pridalor:Alert:SetReminder:302");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 is January. The check matches only the date
        // prefix of the stored value.
        date.updateDate(2031, 0, 20);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("the reminder", () -> find("Members", "MemberId", 302).has("ReminderScheduleDateTime")
                && find("Members", "MemberId", 302).get("ReminderScheduleDateTime").getAsString().startsWith("2031-01-2"));
        page().shouldOverrideUrlLoading(webView, "pridalor:Event:AttendEvent:402");
        // The event's attendee list must contain 5001 after the attend command.
        waitFor("attending", () -> find("Events", "EventId", 402).getAsJsonArray("Attendees").toString().contains("5001"));
        page().shouldOverrideUrlLoading(webView, "pridalor:Alert:Delete:511");
        waitFor("the alert in the trash", () -> "DELETED".equals(find("Alerts", "AlertId", 511).get("Status").getAsString()));
        // Deleting from the page also closes it and returns home.
        waitForScreen(MainViewFragment.class);
    }

    @Test
    public void linkCommandsStartTheirIntents() throws Exception {
        home();
        // mailto and tel links start with their own URI, while ExternalBrowserUrl drops its
        // prefix. After each one the page closes and home is on top.
        String[][] links = {{"mailto:ann@example.com", "mailto:ann@example.com"}, {"tel:5550111", "tel:5550111"},
                {"pridalor:ExternalBrowserUrl:https://www.example.com/x", "https://www.example.com/x"}};
        for (String[] link : links) {
            page().shouldOverrideUrlLoading(webView, link[0]);
            waitFor(link[0], () -> { Intent i = started(); return i != null && link[1].equals(i.getDataString()); });
            waitForScreen(MainViewFragment.class);
        }
        // Both commands open a chooser around a send intent. Its EXTRA_TEXT is the decoded text
        // for shareViaText and the link for the other.
        String[][] chosen = {{"pridalor:shareViaText:Hi%20there", "Hi there"},
                {"pridalor:Vendoti:Link:https://www.example.com/v:Title:Video", "https://www.example.com/v"}};
        for (String[] link : chosen) {
            page().shouldOverrideUrlLoading(webView, link[0]);
            Intent chooser = started();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(link[1], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        }
        // Registers an app that handles ACTION_SEND for text/plain, so the share command finds a
        // target and starts it directly.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Share");
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        Shadows.shadowOf(activity.getPackageManager()).addActivityIfNotPresent(facebook);
        Shadows.shadowOf(activity.getPackageManager()).addIntentFilterForActivity(facebook, text);
        page().shouldOverrideUrlLoading(webView, "pridalor:Share:Facebook:https://www.example.com/f");
        assertEquals("https://www.example.com/f", started().getStringExtra(Intent.EXTRA_TEXT));
        page().shouldOverrideUrlLoading(webView, "pridalor:youtubeplayer:abc123");
        Intent player = started();
        assertEquals(VideoViewActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("abc123", player.getStringExtra("YOUTUBE_VIDEO_ID"));
    }
}
