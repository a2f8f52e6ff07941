package com.pridalor.nm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.view.StartupActivity;

/**
 * Base of the app's screens. Subclasses inflate into parentView; onProgress/onReady hide and show
 * their views while data loads, and a screen whose request failed in the background
 * (pendingPop) closes itself when it is shown again.
 */
public abstract class ExtFragment extends Fragment {
    protected View parentView;
    protected boolean pendingPop;
    protected boolean handleBackBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingPop) {
            pendingPop = false;
            // Posted, because the fragment manager is still resuming this fragment.
            new Handler(Looper.getMainLooper()).post(this::backBtnCB);
        }
    }

    /**
     * Closes this screen. When it is the only screen left, the activity is closed.
     */
    public void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null && FragmentUtil.amITop(activity, this)) {
            if (activity.getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                activity.finish();
            } else {
                FragmentUtil.remove(activity);
            }
        }
    }

    /**
     * Leaves this screen after an error. Runs from both the OK button and the dialog's dismiss
     * listener, so only the first call removes anything.
     */
    protected void backBtnCB() {
        FragmentActivity activity = getActivity();
        if (activity != null && FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }

    /**
     * Hides the given views while the screen's data loads.
     */
    protected void onProgress(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the given views with the branding colours, fonts and icon alpha, and the bottom menu
     * as this screen's type asks.
     */
    protected void onReady(View... views) {
        showViews(views);
        if (getActivity() instanceof StartupActivity) {
            ((StartupActivity) getActivity()).onShowBottomMenu(this);
        }
    }

    /**
     * As onReady(View...), with the bottom menu shown or hidden as the caller says.
     */
    protected void onReady(boolean showBottomToolbar, View... views) {
        showViews(views);
        if (getActivity() instanceof StartupActivity) {
            if (showBottomToolbar) {
                ((StartupActivity) getActivity()).onForceShowBottomMenu();
            } else {
                ((StartupActivity) getActivity()).onHideBottomMenu();
            }
        }
    }

    private void showViews(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                if (view instanceof ViewGroup) {
                    StartupActivity.setColorToImages((ViewGroup) view);
                    StartupActivity.setFontForContainer((ViewGroup) view);
                    StartupActivity.setAlphaToImages((ViewGroup) view);
                }
            }
        }
    }

    /**
     * Hides the bottom menu while the soft keyboard is up and shows it again for the fragment
     * when it closes.
     */
    protected void shouldHideBottomToolbar(boolean hide, Fragment fragment) {
        if (getActivity() instanceof StartupActivity) {
            StartupActivity startupActivity = (StartupActivity) getActivity();
            if (hide) {
                startupActivity.onHideBottomMenu();
            } else {
                startupActivity.onShowBottomMenu(fragment);
            }
        }
    }

    /**
     * The help button carries its help page id as its tag. It is shown only when the server has
     * help for that id, and opens it through the activity's helpBtnCB.
     */
    protected void setHelpButton(View parentView) {
        try {
            View helpButton = parentView.findViewById(R.id.ButtonTouchHelp);
            Object tag = helpButton.getTag();
            Integer helpId = tag instanceof Integer ? (Integer) tag : Integer.valueOf(String.valueOf(tag));
            if (Globals.helpExistsForView(helpButton.getContext(), helpId)) {
                helpButton.setVisibility(View.VISIBLE);
            } else {
                helpButton.setVisibility(View.INVISIBLE);
            }
            helpButton.setOnClickListener(v -> {
                if (getActivity() instanceof StartupActivity) {
                    ((StartupActivity) getActivity()).helpBtnCB(v);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
