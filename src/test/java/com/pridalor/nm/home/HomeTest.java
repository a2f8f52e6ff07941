/*
 * Checks the home screen after activation: the user's tiles and labels, the unread badge, and the
 * banner pager. It also checks banner auto-sliding when a banner's delay is zero, and the left
 * menu's route to a server-defined page and then to About. Two tests pin a 400 by 800 dp screen so
 * that tiles and banners are laid out at phone size.
 */
package com.pridalor.nm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pridalor.nm.R;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class HomeTest extends HomeTestBase {
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void homeShowsTheUserTilesWithLabelsTheUnreadBadgeAndTheBanners() {
        home();
        waitForText("Dana Reyes");
        View label = find(top().getView(), "Samples");
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when the view is fully clipped. Requiring the full
        // height also rejects a label cut off at the bottom edge.
        assertTrue("the tile label is on screen", label.getGlobalVisibleRect(shown) && shown.height() >= label.getHeight());
        // The badge shows the seeded number of unread alerts.
        assertEquals("3", ((TextView) top().getView().findViewById(R.id.alert_bubble)).getText().toString());
        ViewPager banners = top().getView().findViewById(R.id.view_pager);
        // The pager gets its adapter only after the banners load, so the null check and the count
        // of two are polled together.
        waitFor("the banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() == 2);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void aBannerWithoutAnAutoSlideDelayDoesNotFlipThePagesWithoutPause() {
        // Gives the second banner a delay of zero seconds.
        backend.data().getAsJsonArray("Banners").get(1).getAsJsonObject().addProperty("AutoSlideDelaySec", 0);
        home();
        ViewPager banners = top().getView().findViewById(R.id.view_pager);
        waitFor("the banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() == 2);
        int[] flips = {0};
        // Counts page changes from this point on, so the first page shown is not included.
        banners.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                flips[0]++;
            }
        });
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs at most 200 queued tasks, so a task that keeps reposting itself cannot hang the
        // test.
        for (int i = 0; i < 200 && !main.isIdle(); i++) {
            main.runOneTask();
        }
        // Exactly one page change in five seconds. With a zero delay, any further flips would mean
        // the pages change without pause.
        assertEquals(1, flips[0]);
    }

    @Test
    public void theLeftMenuOpensANamedPageFromTheServerThenAbout() {
        // With UseAndroidViewPortSettings set to 1, the page is expected to enable the WebView's
        // wide viewport, which is asserted below.
        backend.data().getAsJsonObject("WebPages").getAsJsonObject("HTMLSTORIES").addProperty("UseAndroidViewPortSettings", 1);
        home();
        top().getView().findViewById(R.id.hamburgerImageId).performClick();
        tapIn(activity.findViewById(R.id.cl_menu), "Success stories");
        waitForScreen(WebPageFragment.class);
        WebView page = top().getView().findViewById(R.id.webView);
        assertNotNull(page);
        // The page HTML may not be loaded yet. A null load result becomes the string "null", so
        // contains simply fails until the data arrives.
        waitFor("the page's HTML", () -> String.valueOf(Shadows.shadowOf(page).getLastLoadDataWithBaseURL() == null ? null
                : Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data).contains("Hello Dana Reyes"));
        assertTrue(page.getSettings().getUseWideViewPort());
        // Back returns to home before the left menu is opened again for About.
        activity.onBackPressed();
        waitForScreen(MainViewFragment.class);
        top().getView().findViewById(R.id.hamburgerImageId).performClick();
        tapIn(activity.findViewById(R.id.cl_menu), "About");
        waitForText("Version: 1.0");
    }
}
