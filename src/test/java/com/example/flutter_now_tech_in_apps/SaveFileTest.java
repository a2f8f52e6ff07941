/*
 * Checks the saveFile call end to end. The first call opens the document-tree picker and waits for
 * it; the picked tree is then kept, and later calls move the local file into a folder chosen by
 * its extension without asking again. The steps run as one sequence that depends on its own order,
 * since the grant, the PDF already in place and the released permission carry from step to step.
 */
package com.example.flutter_now_tech_in_apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SaveFileTest extends FlutterHostTestBase {
    @Test
    public void asksForAFolderThenCopiesByTypeNeverOverAFileAndRejectsANullName() throws IOException {
        // Registers the DocumentStore provider so the picked tree URI resolves. Saved files then
        // appear under its root, below home.
        Robolectric.setupContentProvider(DocumentStore.class, DocumentStore.AUTHORITY);
        start(new Intent());
        File documents = DocumentStore.root(activity);

        File pdf = localFile("report.pdf", "first");
        Reply first = call(FLUTTER_MOBILE, "saveFile", name(pdf));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Request code 1 marks the folder picker, and the call stays unanswered until the picker's
        // result comes back.
        assertEquals(1, picker.requestCode);
        assertFalse(first.answered);

        // The user picks a folder: it is kept with a grant, and the file goes to data/PDF.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentStore.TREE));
        assertTrue(((String) first.value).endsWith("data/PDF/report.pdf"));
        assertEquals("first", read(new File(documents, "home/data/PDF/report.pdf")));
        // The source is moved, not copied, so it is gone from the cache afterward.
        assertFalse(pdf.exists());

        Reply picture = call(FLUTTER_MOBILE, "saveFile", name(localFile("photo.PNG", "image")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // An upper-case PNG extension still lands in data/Picture, and no picker opens because the
        // grant is kept.
        assertTrue(((String) picture.value).endsWith("data/Picture/photo.PNG"));

        // A file of that name is already there: it stays, and so does the source; the call fails.
        File samePdfName = localFile("again/report.pdf", "second");
        Reply again = call(FLUTTER_MOBILE, "saveFile", name(samePdfName));
        assertEquals("SAVE_FAILED", again.errorCode);
        assertEquals("first", read(new File(documents, "home/data/PDF/report.pdf")));
        assertTrue(samePdfName.exists());
        // Once that file is gone, saving the same file again goes through.
        new File(documents, "home/data/PDF/report.pdf").delete();
        assertTrue(((String) call(FLUTTER_MOBILE, "saveFile", name(samePdfName)).value).endsWith("data/PDF/report.pdf"));

        // Once the grant is lost the picker opens again.
        activity.getContentResolver().releasePersistableUriPermission(DocumentStore.TREE, 3);
        call(FLUTTER_MOBILE, "saveFile", name(localFile("later.pdf", "x")));
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // An argument map with no localFileName key at all is rejected before any copying.
        Reply rejected = call(FLUTTER_MOBILE, "saveFile", new HashMap<String, Object>());
        assertEquals("INVALID_ARGUMENT", rejected.errorCode);
    }

    private Map<String, Object> name(File file) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("localFileName", file.getPath());
        return arguments;
    }

    private File localFile(String name, String text) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        // Creates the parent folders for nested names such as again/report.pdf.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
