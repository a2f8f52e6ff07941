package com.pridalor.nm.calls;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridalor.nm.AppTestBase;
import com.pridalor.nm.view.ThreeWayCallListFragment;
import com.pridalor.nm.view.WebPageFragment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Activates the seeded account and opens the helpers from the home tile. */
abstract class CallsTestBase extends AppTestBase {

    protected void openHelpers() {
        activateToHome();
        waitFor("the helpers tile", () -> find(root(), "threeWayCalls|||") != null);
        find(root(), "threeWayCalls|||").performClick();
        // The first visit shows the view's help page; the user closes it.
        waitForScreen(WebPageFragment.class);
        activity.onBackPressed();
        waitForScreen(ThreeWayCallListFragment.class);
        waitForText("Maria Gomez");
    }

    /** Like waitFor, but the app's delayed work (the status polls) runs as time passes. */
    protected void waitTimed(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; shown: " + visibleTexts());
            }
            pass(50);
        }
    }

    /** Lets the given time pass for the app and its delayed work. */
    protected void pass(long millis) {
        for (long step = 0; step < millis; step += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    /** Clicks the nearest clickable view holding the shown text, in the dialog on top if there is one. */
    protected void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        click(v != null ? v : find(root(), text), text);
    }

    protected void click(View v, String text) {
        while (v != null && !v.isClickable()) {
            v = (View) v.getParent();
        }
        if (v == null) {
            throw new AssertionError("no '" + text + "' to click; shown: " + visibleTexts());
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first visible view showing this text or tagged with it. */
    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equals(view.getTag()) || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
