package com.pridalor.nm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start as a user would see it here (run by the README's start command, not by the tests):
 * the backend, then StartupActivity; prints the first screen's texts and saves a screenshot, then
 * activates with the login id and password given (nm.login, nm.password; the seeded account by default)
 * and does the same for the screen that follows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        startApp();
        waitForScreen(ActivationFragment.class);
        waitFor("the activation form", () -> editTexts().size() >= 2);
        show("activation");
        List<EditText> edits = editTexts();
        edits.get(0).setText(System.getProperty("nm.login", LOGIN_ID));
        edits.get(1).setText(System.getProperty("nm.password", PASSWORD));
        tap("Activate");
        try {
            waitForScreen(MainViewFragment.class);
        } catch (AssertionError stayed) {
            // shown as it is
        }
        settle(1500);
        show(top() instanceof MainViewFragment ? "home" : "after-activation");
    }

    private void show(String name) throws Exception {
        System.out.println("== " + name + " screen: " + visibleTexts());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }
}
