package com.pridalor.nm.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view whose HTML5 videos VideoEnabledWebChromeClient shows full screen.
 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
