/*
 * Shows the HTML passed in the "HTML" extra inside a minimal page with a device-width viewport, no
 * margin and a black background, in a web view that fills a black frame. Full-screen video from
 * the page is handled by VideoEnabledWebChromeClient, with root as the layout that receives the
 * video view, so it covers the web view. The extra is placed inside the body as it is.
 */
package com.pridalor.nm.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pridalor.nm.view.custom.VideoEnabledWebChromeClient;
import com.pridalor.nm.view.custom.VideoEnabledWebView;

/**
 * Plays a video's embed HTML (extra "HTML") full screen in a web view.
 */
public class VimeoVideoPlayerActivity extends AppCompatActivity {
    private VideoEnabledWebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        webView = new VideoEnabledWebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        String html = getIntent().getStringExtra("HTML");
        // With no extra the activity closes without setting a result.
        if (html == null) {
            finish();
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the embedded player start playback without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new VideoEnabledWebChromeClient(this, webView, root, null, webView));
        webView.loadDataWithBaseURL(null,
                "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                        + "<body style=\"margin:0;background:#000\">" + html + "</body></html>",
                "text/html", "utf-8", null);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroys the web view before the activity goes, and nulls the field so a later pass
            // skips it.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
