package com.pridalor.nm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Shows the web view that StartupActivity loaded in advance, so the page appears at once. The
 * web view is handed back when the screen closes and keeps its page for the next visit.
 */
public class WebPagePreloadedFragment extends Fragment {
    private FrameLayout container;

    public WebPagePreloadedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        // Touches stay on this screen instead of reaching the one below.
        container.setClickable(true);
        if (StartupActivity.webView != null) {
            ViewGroup oldParent = (ViewGroup) StartupActivity.webView.getParent();
            if (oldParent != null) {
                oldParent.removeView(StartupActivity.webView);
            }
            StartupActivity.webView.setVisibility(View.VISIBLE);
            container.addView(StartupActivity.webView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (getActivity() instanceof StartupActivity) {
            ((StartupActivity) getActivity()).onShowBottomMenu(this);
        }
        return container;
    }

    @Override
    public void onDestroyView() {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        super.onDestroyView();
    }
}
