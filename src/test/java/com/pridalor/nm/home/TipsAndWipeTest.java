/*
 * Covers two app-wide behaviours. A success tip shows full screen at most once a day, tracked by a
 * date in the "Preferences" shared preferences. A DeleteData flag set on the backend account, and
 * returned to the next request, clears activation and finishes the activity.
 */
package com.pridalor.nm.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridalor.nm.util.SuccessTipsUtil;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;

public class TipsAndWipeTest extends HomeTestBase {
    @Test
    public void aDueSuccessTipComesWithTheHeartbeatAndShowsFullScreenOnceADay() {
        home();
        // Removing the stored date makes a tip due again. commit() writes synchronously, so the
        // check on the next line already sees the removal.
        activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().remove("SharedPreferenceSuccessTipDate").commit();
        assertTrue(SuccessTipsUtil.shouldDisplayTip(activity));
        activity.shouldDisplayATip();
        waitForScreen(WebPageFragment.class);
        assertTrue(top().getArguments().getString("webPageViewHtmlStr").contains("Follow up with a prospect"));
        // Showing the tip stores today's date, so no second tip is due that day.
        assertFalse(SuccessTipsUtil.shouldDisplayTip(activity));
    }

    @Test
    public void aRemoteWipeInAReplyClearsTheDataAndClosesTheApp() {
        home();
        // Set after home(), so the flag first reaches the app through the request made when Alerts
        // opens.
        backend.data().getAsJsonObject("Account").addProperty("DeleteData", 1);
        tapIn(top().getView(), "Alerts");
        waitFor("the app to close", () -> activity.isFinishing());
        assertFalse(activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean("ActivationComplete", false));
    }
}
