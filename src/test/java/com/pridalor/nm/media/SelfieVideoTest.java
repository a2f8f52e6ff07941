package com.pridalor.nm.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.pridalor.nm.R;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.SelfieVideoChangeReSortFragment;
import com.pridalor.nm.view.WebPageFragment;
import com.pridalor.nm.view.adapter.MediaItemDragAdapter;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelfieVideoTest extends MediaTestBase {

    /**
     * This searches depth-first, front to back, and returns the first visible view with this id,
     * skipping invisible subtrees whole; tapRow's find goes last to first instead.
     */
    private View first(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = first(((ViewGroup) view).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * This walks up to the nearest clickable ancestor but, unlike tapRow, neither advances the
     * clock nor idles the looper.
     */
    private void click(int id) {
        View v = first(top().requireView(), id);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** The recorder page opens in the app's web view; the user follows its link, as the web view hands it to the app. */
    private void followRecorderLink() throws Exception {
        waitForScreen(WebPageFragment.class);
        WebView wv = (WebView) first(top().requireView(), R.id.webView);
        String page;
        // Robolectric's web view does not fetch pages, so the page at the URL the app last loaded
        // is read here directly.
        try (InputStream in = new URL(shadowOf(wv).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(pridalor://vendoti:[^\"]+)\"").matcher(page);
        // find's result is not checked, so group(1) throws if the page holds no such link.
        link.find();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link.group(1));
    }

    /**
     * Each entry reads 'Sequence:SelfieMediaId', and the list is sorted as strings. With
     * single-digit sequences that matches sequence order, for example 1:sv1 before 2:sv2.
     */
    private List<String> storedOrder() {
        List<String> ids = new ArrayList<>();
        for (JsonElement s : backend.data().getAsJsonObject("Media").getAsJsonArray("SelfieVideos")) {
            ids.add(s.getAsJsonObject().get("Sequence").getAsInt() + ":" + s.getAsJsonObject().get("SelfieMediaId").getAsString());
        }
        ids.sort(null);
        return ids;
    }

    @Test
    public void aSelfieVideoIsAddedEditedAndDeleted() throws Exception {
        home();
        openGrid("Videos", "Welcome from Dana");
        click(R.id.iv_add);
        followRecorderLink();
        waitForText("Your video was saved.");
        tapRow("OK");
        waitForScreen(MediaGridFragment.class);
        waitForText("My video 3");

        // Tapping the new video's tile opens the recorder again, this time to update it.
        tapRow("My video 3");
        followRecorderLink();
        waitForText("Your video was updated.");
        tapRow("OK");

        click(R.id.iv_delete);
        waitForText("Delete this selfie video?");
        tapRow("Yes");
        waitForText("Your video was deleted.");
        // Only the two seeded videos remain, with their original sequences.
        assertEquals(List.of("1:sv1", "2:sv2"), storedOrder());
        tapRow("OK");
        waitForText("Welcome from Dana");
    }

    @Test
    public void reSortingSendsEachVideoOnceInTheDraggedOrder() throws Exception {
        // The second video is cloned and becomes sv3 with Sequence 3, so three videos are stored
        // before home() loads them.
        backend.data().getAsJsonObject("Media").getAsJsonArray("SelfieVideos").add(backend.data().getAsJsonObject("Media")
                .getAsJsonArray("SelfieVideos").get(1).getAsJsonObject().deepCopy());
        JsonElement third = backend.data().getAsJsonObject("Media").getAsJsonArray("SelfieVideos").get(2);
        third.getAsJsonObject().addProperty("SelfieMediaId", "sv3");
        third.getAsJsonObject().addProperty("Title", "My first month");
        third.getAsJsonObject().addProperty("Sequence", 3);
        home();
        openGrid("Videos", "Welcome from Dana");
        click(R.id.iv_edit);
        waitForScreen(SelfieVideoChangeReSortFragment.class);
        RecyclerView rows = (RecyclerView) first(top().requireView(), R.id.rv_selfies);
        // Dragging the first video two rows down passes it over each row in turn.
        ((MediaItemDragAdapter) rows.getAdapter()).onRowMoved(0, 1);
        ((MediaItemDragAdapter) rows.getAdapter()).onRowMoved(1, 2);
        // The action button sends the new order.
        top().requireView().findViewById(R.id.view_action).performClick();
        waitForText("The new order of your 3 videos was saved.");
        // Starting from sv1, sv2, sv3, moving row 0 to 1 gives sv2, sv1, sv3, and moving row 1 to
        // 2 gives sv2, sv3, sv1. Each video gets one sequence, numbered from 1.
        assertEquals(List.of("1:sv2", "2:sv3", "3:sv1"), storedOrder());
        tapRow("OK");
        waitForScreen(MediaGridFragment.class);
        List<String> row = new ArrayList<>();
        // In the grid's second list, the first entry has no selfie id and the rest follow the
        // saved order.
        for (MediaItem item : ((MediaGridFragment) top()).filteredMediaList.get(1).mediasArray) row.add(item.selfieMediaId);
        assertEquals(Arrays.asList(null, "sv2", "sv3", "sv1"), row);
    }
}
