package com.pridalor.nm.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.pridalor.nm.AppTestBase;

import org.robolectric.shadows.ShadowDialog;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.MediaListFragment;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

/** Activates with the seeded account and taps rows and tiles by the text they show. */
@Config(qualifiers = "w400dp-h1600dp")
public abstract class MediaTestBase extends AppTestBase {

    protected void home() throws Exception {
        activateToHome();
        waitForText("Dana Reyes");
    }

    /** From home through the Media tile and the list row to the category's grid. */
    protected void openGrid(String listRow, String firstItem) {
        tapRow("Media");
        waitForScreen(MediaListFragment.class);
        waitForText(listRow);
        tapRow(listRow);
        waitForScreen(MediaGridFragment.class);
        waitForText(firstItem);
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the file the PDF reader is asked to open and gives its text. */
    protected String openedPdf() throws Exception {
        Intent[] view = new Intent[1];
        waitFor("a PDF opened by intent", () -> (view[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        String name = view[0].getData().getLastPathSegment();
        try (Stream<Path> files = Files.walk(new File(activity.getExternalCacheDir(), "mkPDFs").toPath())) {
            Path file = files.filter(f -> f.getFileName().toString().equals(name)).findFirst().orElseThrow();
            return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        }
    }

    /** A PDF reader on the device, and the storage the PDFs are saved on. */
    protected void installPdfReader() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName reader = new ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.PdfViewer");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(reader);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(reader, filter);
    }

    /** Taps the nearest clickable view holding the visible text (the last one drawn). */
    protected void tapRow(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = null;
        if (dialog != null && dialog.isShowing()) {
            found = find(dialog.getWindow().getDecorView(), text);
        }
        if (found == null) {
            found = find(activity.getWindow().getDecorView(), text);
        }
        if (found == null) {
            throw new AssertionError("no '" + text + "' to tap; shown: " + visibleTexts());
        }
        View v = found;
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        // The tiles ignore a tap within 2 s of the last one, on the device's uptime clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A video's title is shown after its length.
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || ((TextView) view).getText().toString().endsWith(" " + text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) view).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
