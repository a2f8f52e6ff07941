/*
 * Tracks at most one full-screen video view at a time. onShowCustomView moves the page's video
 * view into videoLayout, hides nonVideoLayout and remembers videoLayout's earlier visibility;
 * onHideCustomView undoes those steps and tells the WebView the view is gone. An optional callback
 * hears of each switch. In the player activities videoLayout is the frame that holds the web view,
 * so the video is shown over the page while the page itself is hidden.
 */
package com.pridalor.nm.view.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a web page's HTML5 video full screen: the video's view is moved into videoLayout while
 * nonVideoLayout is hidden, and moved out again when the page leaves full screen. Without a
 * videoLayout (a page loaded before it is shown) the video stays inline.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;

    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    /**
     * The visibility videoLayout had before a video was shown, put back on hide.
     */
    private int videoLayoutVisibility;

    public VideoEnabledWebChromeClient(Activity activity, View nonVideoLayout, ViewGroup videoLayout,
                                       View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A refused request is still answered with onCustomViewHidden, so the WebView does not
        // stay waiting in full screen with nothing shown.
        if (videoLayout == null || videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        if (nonVideoLayout != null) {
            // In the player activities nonVideoLayout is the web view inside videoLayout, so
            // hiding it leaves only the video visible in the frame.
            nonVideoLayout.setVisibility(View.INVISIBLE);
        }
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayoutVisibility = videoLayout.getVisibility();
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(videoLayoutVisibility);
        if (nonVideoLayout != null) {
            nonVideoLayout.setVisibility(View.VISIBLE);
        }
        // Both fields are cleared before the callbacks run, so a callback that enters
        // onShowCustomView or onHideCustomView again sees no current video.
        CustomViewCallback callback = videoViewCallback;
        videoView = null;
        videoViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // The player activities pass no loading view, so they get the WebView's default progress
        // view.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }
}
