package com.pridalor.nm.home;

import android.view.View;

import com.pridalor.nm.AppTestBase;
import com.pridalor.nm.view.WebPageFragment;

import org.robolectric.shadows.ShadowLooper;

/** Activates with the seeded account and reaches home; taps the row or tile that shows a text. */
public abstract class HomeTestBase extends AppTestBase {
    protected void home() {
        activateToHome();
        waitForText("Prospects");
    }

    /** Waits for the screen, closing the first-time help shown over it. */
    protected void reach(Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> {
            if (top() instanceof WebPageFragment && top().getArguments().containsKey("webPageViewHtmlStr")) {
                activity.onBackPressed();
            }
            return screen.isInstance(top());
        });
    }

    /** Clicks the nearest clickable view around the text shown inside root. */
    protected void tapIn(View root, String text) {
        View label = find(root, text);
        if (label == null) {
            throw new AssertionError("no '" + text + "' in " + root + "; shown: " + visibleTexts());
        }
        View v = label;
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
