package com.pridalor.nm.events;

import android.content.Context;
import android.view.View;

import com.pridalor.nm.AppTestBase;
import com.pridalor.nm.view.EventListFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A tall screen, so the whole event list shows. */
@Config(qualifiers = "w411dp-h1600dp")
/** Starts the app, activates with the seeded account and opens the events tile. */
public abstract class EventsTestBase extends AppTestBase {
    protected EventListFragment openEvents() {
        // the list's first-visit help page was seen before
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("SharedPreferenceHelpViewSeen_EventListFragment", true).commit();
        activateToHome();
        waitForText("Events");
        tapAny("Events");
        waitForScreen(EventListFragment.class);
        waitForText("New event");
        tapAny("List");
        waitForText("Spring opportunity night");
        return (EventListFragment) top();
    }

    /** Long-presses the first visible view showing this text, through its nearest clickable parent. */
    protected void longPress(String text) {
        clickable(text).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view with this id on the top screen, or null. */
    protected <T extends View> T view(int id) {
        return top() == null || top().getView() == null ? null : top().getView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected boolean shown(String text) {
        return visibleTexts().contains(text);
    }

    /** Taps the first visible view showing this text, through its nearest clickable parent. */
    protected void tapAny(String text) {
        clickable(text).performClick();
        ShadowLooper.idleMainLooper();
    }
}
