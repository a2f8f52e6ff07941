package com.pridalor.nm;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.adapter.MediaGridRowAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Starts the backend on the port branding.xml names, and the app from StartupActivity, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String LOGIN_ID = "dana@example.com";
    public static final String PASSWORD = "sunrise42";
    protected Backend backend;
    protected ActivityController<StartupActivity> controller;
    protected StartupActivity activity;

    @Before
    public void startBackend() {
        Globals.connectRetryWaitSec = 0;
        // Each test has a new server on the same port: no connection is kept from an earlier one.
        System.setProperty("http.keepAlive", "false");
        // Static state of one test's app that outlives it: FileProvider's roots (each test has its own
        // folders), the media tiles' tap guard and the error dialog that Lib keeps (one left open
        // would hold back the next test's error without a message).
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(MediaGridRowAdapter.class, "mLastClickTime", 0L);
        ReflectionHelpers.setStaticField(Lib.class, "errorDialog", null);
        backend = Backend.start(8085);
    }

    @After
    public void stopBackend() {
        if (controller != null) {
            // The app's receivers live on the process-wide LocalBroadcastManager: ends them with the activity.
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    protected StartupActivity startApp() {
        controller = Robolectric.buildActivity(StartupActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and activates it on the server's form with this login id and password. */
    protected void activate(String loginId, String password) {
        startApp();
        waitForScreen(ActivationFragment.class);
        waitFor("the activation form", () -> editTexts().size() >= 2);
        editTexts().get(0).setText(loginId);
        editTexts().get(1).setText(password);
        tap("Activate");
    }

    /** Activates with the seeded account and waits for home. */
    protected void activateToHome() {
        activate(LOGIN_ID, PASSWORD);
        waitForScreen(MainViewFragment.class);
    }

    /** Runs the main looper until the condition holds, as the app's replies come from other threads. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what + "; shown: " + visibleTexts());
    }

    /** Lets the app run for a while, for replies that nothing on the screen waits for. */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Fragment top() {
        return FragmentUtil.getTop(activity);
    }

    protected void waitForScreen(Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(top()));
    }

    /** The texts shown on the screen and in the dialog on top of it. */
    protected List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected void waitForText(String text) {
        waitFor("'" + text + "'", () -> visibleTexts().stream().anyMatch(t -> t.contains(text)));
    }

    protected List<EditText> editTexts() {
        List<View> views = new ArrayList<>();
        gather(activity.getWindow().getDecorView(), views);
        List<EditText> edits = new ArrayList<>();
        for (View v : views) {
            if (v instanceof EditText) {
                edits.add((EditText) v);
            }
        }
        return edits;
    }

    private static void gather(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                gather(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** The first visible view under view that shows exactly this text. */
    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** The nearest clickable view holding the shown text, in the dialog on top if there is one. */
    protected View clickable(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        v = v != null ? v : find(activity.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("no '" + text + "' to tap; shown: " + visibleTexts());
        }
        return v;
    }

    /** Taps the visible view that shows exactly this text. */
    protected void tap(String text) {
        List<View> views = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            gather(dialog.getWindow().getDecorView(), views);
        }
        gather(activity.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isClickable()) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no '" + text + "' to tap; shown: " + visibleTexts());
    }
}
