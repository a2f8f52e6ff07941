/*
 * Plays a YouTube video by building an HTML page around the YouTube IFrame API and loading it into
 * a web view that fills a black frame. The video id and loop flag come from the launching intent,
 * and the id is filtered before it is spliced into the page's script. Failures reach reportError
 * from three places: a missing id in onCreate, the web view client's page error, and the player's
 * onError event, which the page's script sends through the JavaScript bridge. reportError acts at
 * most once and ends the activity with the result extras.
 */
package com.pridalor.nm.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pridalor.nm.view.custom.VideoEnabledWebChromeClient;
import com.pridalor.nm.view.custom.VideoEnabledWebView;

/**
 * Plays a YouTube video full screen in the YouTube IFrame player. When the player or the page
 * fails, the activity finishes with RESULT_OK and "onError", handing back the video id, the loop
 * flag and the player type to fall back to (YOUTUBE_ERROR_METHOD) as it got them.
 */
public class VideoViewActivity extends AppCompatActivity {
    private VideoEnabledWebView webView;
    /**
     * Set by the first reportError call, so a page error and a player error that arrive together
     * still give one result and one finish.
     */
    private boolean errorReported;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        webView = new VideoEnabledWebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        String videoId = getIntent().getStringExtra("YOUTUBE_VIDEO_ID");
        boolean loop = getIntent().getBooleanExtra("YOUTUBE_CONTINUOUS_LOOP", false);
        // An absent or empty id ends the activity at once, before any web view setup or page load.
        if (videoId == null || videoId.isEmpty()) {
            reportError("no video id");
            return;
        }
        // YouTube ids are letters, digits, '-' and '_'.
        videoId = videoId.replaceAll("[^A-Za-z0-9_-]", "");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The page's onError handler calls VideoViewActivity.onError, so this bridge name must
        // match the name used in the script below.
        webView.addJavascriptInterface(this, "VideoViewActivity");
        // root is passed as the video layout, so a video that goes full screen is added on top of
        // the web view inside the same frame.
        webView.setWebChromeClient(new VideoEnabledWebChromeClient(this, webView, root, null, webView));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                reportError(description);
            }
        });

        // With loop set, the player also gets a playlist of the same id, because the IFrame player
        // repeats a single video only when a playlist names it; for id "abc" this adds
        // ",loop:1,playlist:'abc'".
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                + "<body style=\"margin:0;background:#000\"><div id=\"player\"></div>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script><script>"
                + "function onYouTubeIframeAPIReady(){new YT.Player('player',{width:'100%',height:'100%',"
                + "videoId:'" + videoId + "',playerVars:{autoplay:1,playsinline:1"
                + (loop ? ",loop:1,playlist:'" + videoId + "'" : "")
                + "},events:{onError:function(e){VideoViewActivity.onError(String(e.data));}}});}"
                + "</script></body></html>";
        // The youtube.com base URL gives the inline page that origin instead of an opaque one.
        webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);
    }

    @JavascriptInterface
    public void onError(final String error) {
        // Methods marked @JavascriptInterface run on a WebView thread, not the UI thread, so
        // setting the result and finishing are posted to the UI thread.
        runOnUiThread(() -> reportError(error));
    }

    private void reportError(String error) {
        if (errorReported || isFinishing()) {
            return;
        }
        errorReported = true;
        Intent data = new Intent();
        data.putExtra("onError", error);
        // The id handed back is the one from the intent as it was sent, not the filtered one.
        if (getIntent().hasExtra("YOUTUBE_VIDEO_ID")) {
            data.putExtra("YOUTUBE_VIDEO_ID", getIntent().getStringExtra("YOUTUBE_VIDEO_ID"));
        }
        data.putExtra("YOUTUBE_CONTINUOUS_LOOP", getIntent().getBooleanExtra("YOUTUBE_CONTINUOUS_LOOP", false));
        // When the caller set no fallback method, a null is stored under this key.
        data.putExtra("YOUTUBE_ERROR_METHOD", getIntent().getStringExtra("YOUTUBE_ERROR_METHOD"));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Nulling the field after destroy makes a later pass through this method skip the
            // destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
