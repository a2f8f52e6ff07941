/*
 * Test base for the prospects screens: starts the backend on port 8085 and offers helpers that
 * reach the list, find views by tag or visible text, read row names and backend records, and
 * answer the date and time pickers. Views are found by walking the view trees of the activity and
 * of any showing dialogs. The list's RecyclerView is measured and laid out by hand first, because
 * only rows inside its laid-out bounds exist as child views.
 */
package com.pridalor.nm.members;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.AppTestBase;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.MemberListFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/** Activates with the seeded account and opens the prospects tile from home. */
public abstract class MembersTestBase extends AppTestBase {

    /** As AppTestBase's, but waits while another run holds the port. */
    @Before
    @Override
    public void startBackend() {
        Globals.connectRetryWaitSec = 0;
        // Backend.start is retried every half second while it throws IllegalStateException, for up
        // to ten minutes (600000 ms). Past that the last exception is rethrown, and any other
        // exception ends the loop at once.
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                backend = Backend.start(8085);
                return;
            } catch (IllegalStateException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                settle(500);
            }
        }
    }

    protected MemberListFragment openProspects() {
        activateToHome();
        // The tile is found by a tag starting with members|||, not by its text.
        waitFor("the prospects tile", () -> tagged(activity.getWindow().getDecorView(), "members|||") != null);
        // A returning user: the first-visit help pages of these screens were seen.
        android.content.SharedPreferences.Editor prefs = activity.getSharedPreferences("Preferences", 0).edit();
        for (String screen : new String[]{"MemberListFragment", "MemberDetailsFragment", "MemberEditFragment"}) {
            prefs.putBoolean("SharedPreferenceHelpViewSeen_" + screen, true);
        }
        // commit writes synchronously, so the help flags are in place before the tile is tapped.
        prefs.commit();
        tagged(activity.getWindow().getDecorView(), "members|||").performClick();
        waitForScreen(MemberListFragment.class);
        // This waits for at least one row, so the seeded data must hold a prospect.
        waitFor("the prospects", () -> rows().getAdapter().getItemCount() > 0);
        return (MemberListFragment) top();
    }

    /**
     * Searches depth-first, parent before children, including views that are not visible; returns
     * the first view whose String tag starts with prefix, or null if none does.
     */
    private static View tagged(View view, String prefix) {
        if (view.getTag() instanceof String && ((String) view.getTag()).startsWith(prefix)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected RecyclerView rows() {
        return top().getView().findViewById(R.id.rv_prospects);
    }

    /** The row showing this name, laid out. */
    protected View row(String name) {
        RecyclerView rv = rows();
        // Pending main-thread work runs first so adapter changes are applied. The fixed 1080 by
        // 4000 px layout then makes the rows of these short lists children of the RecyclerView.
        ShadowLooper.idleMainLooper();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        // An empty name does only the layout pass, which is how names() uses it.
        if (name.isEmpty()) {
            return null;
        }
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.memberListNameTV)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + "; shown: " + visibleTexts());
    }

    /** Clicks the clickable view around the visible text (list rows take clicks on their frame). */
    protected void tapRow(String text) {
        List<View> views = new ArrayList<>();
        // Showing dialogs are walked newest first and the activity last, so a text in the top
        // dialog wins over the same text beneath it.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                collectViews(dialogs.get(i).getWindow().getDecorView(), views);
            }
        }
        collectViews(activity.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                while (!v.isClickable()) {
                    v = (View) v.getParent();
                }
                v.performClick();
                // Sheets pass the choice on after a short pause.
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("no '" + text + "' to tap; shown: " + visibleTexts());
    }

    private static void collectViews(View view, List<View> views) {
        // A view that is not VISIBLE is skipped along with its subtree, so hidden texts can never
        // be tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** The names of the list's rows, in order. */
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView rv = rows();
        row("");
        // Only rows laid out within the 4000 px height are named.
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.memberListNameTV)).getText().toString());
        }
        return names;
    }

    /**
     * Scans the backend's Members array by MemberId and returns null once the record is gone,
     * which the deletion tests wait for.
     */
    protected JsonObject stored(int memberId) {
        for (JsonElement m : backend.data().getAsJsonArray("Members")) {
            if (m.getAsJsonObject().get("MemberId").getAsInt() == memberId) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    /** Picks the date and time in the app's date-time picker. */
    protected void pickDateTime(Calendar when) {
        // The date dialog must be both the latest dialog and showing before its values are set.
        // Calendar months and updateDate months are both zero-based, so they pass unchanged. The
        // final idle lets the app handle the picked time.
        waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
