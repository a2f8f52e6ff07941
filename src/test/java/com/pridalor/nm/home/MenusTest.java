/*
 * Exercises the two navigation menus built from the Branding AppMenus data. The bottom row is
 * hidden on home, and its buttons are found by the action prefix of their tag. Left-menu rows are
 * tapped by label. Tests append rows to the menu JSON before home() so the app builds its menus
 * from the changed data. Each test then checks either the fragment that ends up on top or the
 * Intent the activity started.
 */
package com.pridalor.nm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridalor.nm.R;
import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.AlertListFragment;
import com.pridalor.nm.view.EventListFragment;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.MediaListFragment;
import com.pridalor.nm.view.MemberListFragment;
import com.pridalor.nm.view.SamplesFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.ThreeWayCallListFragment;
import com.pridalor.nm.view.WebPageFragment;
import com.pridalor.nm.view.WebPagePreloadedFragment;

import org.junit.Test;
import org.robolectric.Shadows;

public class MenusTest extends HomeTestBase {
    /**
     * Each bottom button's tag begins with its action followed by "|||". String.valueOf turns a
     * null tag into text, so a button without a tag is simply skipped.
     */
    private View bottom(String action) {
        ViewGroup row = activity.findViewById(R.id.ll_bottom_menu);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (String.valueOf(row.getChildAt(i).getTag()).startsWith(action + "|||")) {
                return row.getChildAt(i);
            }
        }
        throw new AssertionError("no bottom button " + action);
    }

    private void leftMenu(String label) {
        // Opens the left menu through the activity's own handler, passing null for the view.
        activity.onMenuIconClicked(null);
        tapIn(activity.findViewById(R.id.cl_menu), label);
    }

    /**
     * Returns the live backend array, so rows added to it are served on the next load.
     */
    private JsonArray menu() {
        return backend.data().getAsJsonObject("Branding").getAsJsonObject("AppMenus").getAsJsonArray("app")
                .get(0).getAsJsonObject().getAsJsonArray("menu");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls walk the started
     * intents in order and return null once none is left.
     */
    private Intent started() {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theBottomMenuHidesOnHomeAndOpensEachTileScreen() {
        home();
        View menu = activity.findViewById(R.id.bottom_menu);
        assertEquals(View.GONE, menu.getVisibility());
        // Opening any tile screen makes the bottom menu visible.
        tapIn(top().getView(), "Prospects");
        reach(MemberListFragment.class);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Pairs each bottom-button action with the screen it must reach. reach also closes a
        // first-visit help page if one shows.
        Object[][] screens = {{"alerts", AlertListFragment.class},
                {"medialist1", MediaListFragment.class}, {"samples", SamplesFragment.class}, {"threeWayCalls", ThreeWayCallListFragment.class}};
        for (Object[] s : screens) {
            bottom((String) s[0]).performClick();
            reach((Class<?>) s[1]);
        }
    }

    @Test
    public void leftMenuRowsReachTheirScreensAndIntents() throws Exception {
        JsonArray menu = menu();
        // The added rows cover an exthtml action whose name carries a suffix and no subaction, an
        // external URL, startapp, a preloaded stories page and an in-app web page.
        menu.add(JsonParser.parseString("{label:{en:'Shop',KEY:'X'},icon:'i.png',action:'exthtmlShop'}"));
        menu.add(JsonParser.parseString("{label:{en:'Site',KEY:'X'},icon:'i.png',action:'exthtml',subaction:'https://www.example.com/'}"));
        menu.add(JsonParser.parseString("{label:{en:'Other app',KEY:'X'},icon:'i.png',action:'startapp',subaction:'x!android!com.example.other'}"));
        menu.add(JsonParser.parseString("{label:{en:'Stories',KEY:'X'},icon:'i.png',action:'htmlStories',argument:'preload'}"));
        menu.add(JsonParser.parseString("{label:{en:'Web',KEY:'X'},icon:'i.png',action:'htmlWeb',subaction:'https://www.example.com/a'}"));
        home();
        leftMenu("Videos");
        reach(MediaGridFragment.class);
        leftMenu("Web");
        waitForScreen(WebPageFragment.class);
        assertEquals("https://www.example.com/a", top().getArguments().getString("webScreenLoadUrl"));
        leftMenu("Home");
        waitForScreen(MainViewFragment.class);
        leftMenu("Shop");
        // The Shop row has no subaction, so the URL it opens does not come from the row, and its
        // intent is polled for.
        waitFor("the shop in the browser", () -> { Intent i = started(); return i != null && "https://shop.example.com/".equals(i.getDataString()); });
        leftMenu("Site");
        assertEquals("https://www.example.com/", started().getDataString());
        leftMenu("Other app");
        // The other app is not installed on the test device, so startapp opens the store page for
        // the package named at the end of the subaction.
        assertEquals("market://details?id=com.example.other", started().getDataString());
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.View");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        // Registering a viewer that accepts ACTION_VIEW for application/pdf lets the Price list
        // row resolve an activity to open the file.
        Shadows.shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        Shadows.shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        leftMenu("Price list");
        waitFor("the PDF viewer", () -> { Intent i = started(); return i != null && "application/pdf".equals(i.getType()); });
        leftMenu("Log out");
        // Log out asks for confirmation first; after Yes the app returns to activation.
        tap("Yes");
        waitForScreen(ActivationFragment.class);
    }

    @Test
    public void aPreloadRowShowsThePageLoadedAtTheStart() {
        // A row with the preload argument makes startup load that page into the shared
        // StartupActivity.webView before the row is ever tapped.
        menu().add(JsonParser.parseString("{label:{en:'Stories',KEY:'X'},icon:'i.png',action:'htmlStories',argument:'preload'}"));
        home();
        waitFor("the preloaded page", () -> StartupActivity.webView != null);
        leftMenu("Stories");
        waitForScreen(WebPagePreloadedFragment.class);
        // The preloaded fragment shows the WebView loaded at startup, and its client handles a
        // GotoAction link by opening the events screen.
        assertTrue(Shadows.shadowOf(StartupActivity.webView).getLastLoadDataWithBaseURL().data.contains("Success stories"));
        assertTrue(Shadows.shadowOf(StartupActivity.webView).getWebViewClient()
                .shouldOverrideUrlLoading(StartupActivity.webView, "pridalor:GotoAction:events"));
        reach(EventListFragment.class);
    }

    @Test
    public void aBottomButtonWithoutASubactionOpensItsOwnPage() {
        // Rows appended to the second main row appear as bottom buttons.
        JsonArray row = backend.data().getAsJsonObject("Branding").getAsJsonObject("AppMenus").getAsJsonArray("app")
                .get(0).getAsJsonObject().getAsJsonArray("main").get(1).getAsJsonArray();
        row.add(JsonParser.parseString("{label:{en:'Web',KEY:'X'},icon:'i.png',action:'htmlWeb',subaction:'https://www.example.com/a'}"));
        row.add(JsonParser.parseString("{label:{en:'Stories',KEY:'X'},icon:'i.png',action:'htmlStories'}"));
        home();
        bottom("htmlStories").performClick();
        // With no subaction, the Stories button opens the page by name (the webViewPageName
        // argument) instead of by URL.
        waitFor("the stories page", () -> top() instanceof WebPageFragment && top().getArguments().containsKey("webViewPageName"));
    }
}
