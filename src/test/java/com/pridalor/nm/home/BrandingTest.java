/*
 * Checks how backend branding reaches the UI. A changed Branding record, picked up by the next
 * daily login, relabels the menus, darkens the left menu in night mode by DarkModePercentage,
 * returns the app to home and reloads the header logo. A configuration change alone toggles the
 * left menu between its light and darkened colours.
 */
package com.pridalor.nm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.AlertListFragment;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;

public class BrandingTest extends HomeTestBase {
    /**
     * Assumes cl_menu's background is a plain ColorDrawable; any other drawable makes the cast
     * throw ClassCastException.
     */
    private int leftMenuColor() {
        return ((ColorDrawable) activity.findViewById(R.id.cl_menu).getBackground()).getColor();
    }

    @Test
    public void aNewBrandingAtTheDailyLoginRenamesTheMenusDarkensThemAtNightAndReturnsHome() {
        home();
        // the logo as cached before the change: a new ModDateTime must drop it, so home loads it anew
        Bitmap cachedLogo = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The key must match the one the image loader builds for the logo URL; otherwise the
        // seeded bitmap would never be consulted.
        NmApplication.getPicassoCache().set(Branding.backgroundImgBaseUrl + Branding.appLogoMain + "\n", cachedLogo);
        tapIn(top().getView(), "Alerts");
        // The test leaves home on purpose, so the branding change itself must bring
        // MainViewFragment back. The alerts screen may be either its help page or the list.
        waitFor("the alerts", () -> top() instanceof WebPageFragment || top() instanceof AlertListFragment);
        JsonObject branding = backend.data().getAsJsonObject("Branding");
        // A new ModDateTime marks the branding as changed. The label edit renames the first tile
        // of the first main row.
        branding.addProperty("ModDateTime", "2024-06-01 10:00");
        branding.addProperty("DarkModePercentage", "40");
        branding.getAsJsonObject("AppMenus").getAsJsonArray("app").get(0).getAsJsonObject().getAsJsonArray("main")
                .get(0).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("label").addProperty("en", "Contacts");
        RuntimeEnvironment.setQualifiers("+night");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Dating both login stamps yesterday makes the following pause and resume count as the
        // first start of a new day, which runs the daily login that fetches the new branding.
        Globals.setAutoLoginDate(activity, yesterday);
        Globals.setAutoLoggedDate(activity, yesterday);
        controller.pause().resume();
        waitForScreen(MainViewFragment.class);
        waitForText("Contacts");
        // Night mode with a 40 percent dark setting must move the left menu away from the seeded
        // light colour.
        assertNotEquals(Color.parseColor("#4A2C82"), leftMenuColor());
        ImageView logo = top().getView().findViewById(R.id.bkg_header);
        // the image loader hands its results on after a delay on the device's clock
        waitFor("the logo", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            return logo.getDrawable() instanceof BitmapDrawable;
        });
        // Bitmap equality here is object identity, so a different bitmap shows the logo was
        // fetched again rather than served from the seeded cache entry.
        assertNotEquals(cachedLogo, ((BitmapDrawable) logo.getDrawable()).getBitmap());
    }

    @Test
    public void theSystemDarkModeDarkensTheLeftMenuAndLightModeRestoresIt() {
        // Set before home() so that the first branding load already carries the percentage.
        backend.data().getAsJsonObject("Branding").addProperty("DarkModePercentage", "40");
        home();
        int light = leftMenuColor();
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertNotEquals(light, leftMenuColor());
        RuntimeEnvironment.setQualifiers("+notnight");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // Switching back must restore exactly the original colour, so the darkening is not applied
        // on top of itself.
        assertEquals(light, leftMenuColor());
    }
}
