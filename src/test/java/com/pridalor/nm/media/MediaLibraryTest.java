/*
 * Drives the media library end to end from the home screen. It covers the category list and its
 * grids, the image viewer, PDFs opened by intent, a template preview in a dialog, the video
 * players and the Vimeo not-found message, server search with the more tile, and the language kept
 * per list type. Each test starts with home() and then uses the MediaTestBase helpers, which find
 * views by the text they show and read started intents from the shadow activity. Several tests
 * edit backend.data() before or during the run to control what the app receives.
 */
package com.pridalor.nm.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.pridalor.nm.R;
import com.pridalor.nm.view.HTMLDialog;
import com.pridalor.nm.view.UrlImageActivity;
import com.pridalor.nm.view.VideoViewActivity;
import com.pridalor.nm.view.VimeoVideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class MediaLibraryTest extends MediaTestBase {

    @Test
    public void aCategoryOfTheListOpensItsGridAndAnImageOpensInTheViewer() throws Exception {
        home();
        openGrid("Product pictures", "Vanilla shake");
        assertTrue(visibleTexts().contains("Product catalog"));
        tapRow("Vanilla shake");
        Intent image = nextStarted();
        assertEquals(UrlImageActivity.class.getName(), image.getComponent().getClassName());
        // The image address travels as the ImageUrl extra, and the viewer is then built from this
        // same intent so it loads exactly what the grid asked for.
        assertEquals("http://127.0.0.1:8085/nm/images/product_shake.png", image.getStringExtra("ImageUrl"));
        UrlImageActivity viewer = Robolectric.buildActivity(UrlImageActivity.class, image).setup().get();
        settle(3000);
        viewer.findViewById(R.id.btn_close).performClick();
        assertTrue(viewer.isFinishing());
        // ended by the system (as on rotation) while an image loads: its failure shows nothing on the ended screen
        Dialog shown = ShadowDialog.getLatestDialog();
        // The second viewer gets a copy of the first intent with an image that does not exist, and
        // it is taken through pause, stop and destroy at once, so its load can only fail after the
        // screen has ended.
        Intent missing = new Intent(image).putExtra("ImageUrl", "http://127.0.0.1:8085/nm/no-such-image.png");
        Robolectric.buildActivity(UrlImageActivity.class, missing).setup().pause().stop().destroy();
        settle(1000);
        // Advancing the clock lets any delayed failure handling run, and the settle on each side
        // gives the looper time before and after it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        settle(1000);
        // The dialog captured before the broken load is still the latest one, so the failure put
        // nothing on screen.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPdfComesFromStorageAndOpensByIntent() throws Exception {
        home();
        // Without mounted storage, the write permission and an activity for application/pdf, the
        // app would have nowhere to save the file or no reader to hand it to.
        installPdfReader();
        openGrid("Product pictures", "Product catalog");
        tapRow("Product catalog");
        // openedPdf waits for the VIEW intent and reads the named file from the external cache's
        // mkPDFs folder as ISO-8859-1 text, so a parenthesised string from the PDF's content can
        // be matched directly.
        assertTrue(openedPdf().contains("(Shakes, bars and sample packs.)"));
    }

    @Test
    public void theQuickPdfMenuOpensThePriceList() throws Exception {
        home();
        installPdfReader();
        // The price list row is tapped straight from home, without opening a grid first.
        tapRow("Price list");
        assertTrue(openedPdf().contains("(Price list)"));
    }

    @Test
    public void aTemplateShowsItsPreviewAndVideosOpenTheirPlayers() throws Exception {
        home();
        openGrid("Invitations", "Invitation card");
        tapRow("Invitation card");
        // The preview is a child fragment of the current screen, found by its tag, and its web
        // view is polled until loadDataWithBaseURL has been given HTML with the template's text.
        HTMLDialog dialog = (HTMLDialog) top().getChildFragmentManager().findFragmentByTag("HTMLDialog");
        waitFor("the template preview", () -> {
            WebView wv = dialog.getDialog().findViewById(R.id.webView);
            return shadowOf(wv).getLastLoadDataWithBaseURL() != null
                    && shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("meet the team");
        });
        dialog.getDialog().findViewById(R.id.ib_close).performClick();
        settle(200);
        // Leaving the grid this way makes the Videos row tappable next.
        activity.onBackPressed();
        settle(200);

        tapRow("Videos");
        waitForText("Our story");
        tapRow("Our story");
        Intent youtube = nextStarted();
        assertEquals(VideoViewActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("kZ3tq1Xq9aQ", youtube.getStringExtra("YOUTUBE_VIDEO_ID"));
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, youtube).setup().get();
        // The player's web view is the first child of the first child of the content view, and its
        // chrome client is driven directly.
        WebView video = (WebView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        WebChromeClient chrome = shadowOf(video).getWebChromeClient();
        // Entering and leaving full screen with a bare view and an empty callback must leave the
        // page shown again.
        chrome.onShowCustomView(new View(player), () -> { });
        chrome.onHideCustomView();
        assertTrue("the page is back after full screen", video.isShown());
        tapRow("How the shake is made");
        Intent[] vimeo = new Intent[1];
        // The Vimeo intent may start after an asynchronous step, so nextStarted is polled and its
        // result kept in a one-element array, because the lambda cannot assign a local variable.
        waitFor("the Vimeo player", () -> (vimeo[0] = nextStarted()) != null);
        assertEquals(VimeoVideoPlayerActivity.class.getName(), vimeo[0].getComponent().getClassName());
        assertTrue(vimeo[0].getStringExtra("HTML").contains("/nm/vimeo/player/76979871"));
        // The server no longer knows the video: its 404 shows the message.
        backend.data().getAsJsonObject("Media").getAsJsonArray("Items").forEach(i -> {
            // The matching item's Id is renamed in place, so the second tap asks for an id the
            // backend no longer has.
            if ("76979871".equals(i.getAsJsonObject().get("Id").getAsString())) i.getAsJsonObject().addProperty("Id", "11111111");
        });
        tapRow("How the shake is made");
        waitForText("This content is not available.");
    }

    @Test
    public void aServerSearchKeepsItsResultsAndTheMoreTileLoadsTheCategoryAgain() throws Exception {
        // Giving category 11 a MoreId before home() loads the data is what puts the more tile in
        // its grid.
        for (JsonElement c : backend.data().getAsJsonObject("Media").getAsJsonArray("Categories")) {
            if (c.getAsJsonObject().get("CategoryId").getAsInt() == 11) c.getAsJsonObject().addProperty("MoreId", 1);
        }
        home();
        openGrid("Product pictures", "Vanilla shake");
        EditText search = top().getView().findViewById(R.id.et_search_list);
        search.setText("shake");
        // Sending IME_ACTION_SEARCH starts the search the way the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> !visibleTexts().contains("Protein bar"));
        // The extra settle and the second check show that the filtered result survives later
        // looper work and is not replaced.
        settle(1000);
        assertFalse(visibleTexts().contains("Protein bar"));
        assertTrue(visibleTexts().contains("Vanilla shake"));

        // A copy of the second item with a new id, title and Sequence 0 is added only after the
        // search, so it can appear only if the more tile fetches the category again.
        JsonObject item = backend.data().getAsJsonObject("Media").getAsJsonArray("Items").get(1).getAsJsonObject().deepCopy();
        item.addProperty("MediaId", "1103");
        item.addProperty("Title", "Berry bar");
        item.addProperty("Sequence", 0);
        backend.data().getAsJsonObject("Media").getAsJsonArray("Items").add(item);
        View tile = find(top().getView(), "Vanilla shake");
        // This climbs from the tile's text to the view that is a direct child of a RecyclerView,
        // which is the row of tiles.
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        RecyclerView row = (RecyclerView) tile.getParent();
        // This click bypasses tapRow, so the clock is moved past the tiles' two-second tap guard
        // here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // The more tile is the row's last child.
        row.getChildAt(row.getChildCount() - 1).performClick();
        waitForText("Berry bar");
    }

    @Test
    public void theLanguageChosenForTheListIsKeptForItsType() throws Exception {
        home();
        tapRow("Media");
        waitForText("Invitations");
        tapRow("United States | English");
        tapRow("English");
        tapRow("Español");
        tapRow("Apply");
        waitForText("Fotos de productos");
        // Going back and opening Media again must show the Spanish titles without a new choice,
        // and the English category name must be gone.
        activity.onBackPressed();
        settle(300);
        tapRow("Media");
        waitForText("Fotos de productos");
        assertTrue(!visibleTexts().contains("Invitations"));
    }
}
