/*
 * Puts a caller's view under an optional title with a close icon and shows it through
 * BottomDialog. The constructor inflates the layout, fills it through setBottomSheetGenericViews,
 * and then builds a cancelable dialog whose listener is dismiss, so a shadow tap and the close
 * icon end the same way. dismiss closes the dialog and then onDestroyView clears every reference,
 * so each instance shows only once: show after dismiss does nothing.
 */
package com.pridalor.nm.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.view.StartupActivity;

import java.lang.ref.WeakReference;

public class CustomBottomSheetGenericView {

    /**
     * Only a weak reference to the activity is kept; onDestroyView nulls it as well.
     */
    private WeakReference<Context> context;

    private View rootView;
    private View closeView;
    private TextView titleView;
    private FrameLayout replaceableView;

    private String title;
    private View genericView;
    private BottomDialog bottomDialog;

    public CustomBottomSheetGenericView(FragmentActivity activity, String title, View view) {

        // If any step fails, the error is printed and bottomDialog stays null, so show and dismiss
        // quietly do nothing.
        try {

            context = new WeakReference<>(activity);

            this.title = title;
            this.genericView = view;

            rootView = View.inflate(context.get(), R.layout.fragment_bottom_sheet_dialog, null);
            StartupActivity.setFontForContainer((ViewGroup) rootView);
            StartupActivity.setAlphaToImages((ViewGroup) rootView);

            closeView = rootView.findViewById(R.id.iv_close_bottom_sheet);
            titleView = rootView.findViewById(R.id.tv_title);
            replaceableView = rootView.findViewById(R.id.fl_replaceable_main_view);

            rootView.requestFocus();

            // Must run after the views are found and before the dialog is built, because it fills
            // the layout that becomes the dialog's custom view.
            setBottomSheetGenericViews();

            bottomDialog = new BottomDialog.Builder(context.get())
                    .setCustomView(rootView)
                    .setListener(this::dismiss)
                    .setCancelable(true)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        if (bottomDialog != null) {
            bottomDialog.show();
        }
    }

    public void dismiss() {
        if (bottomDialog != null) {
            bottomDialog.dismiss();
            // The references are cleared only after the dialog is dismissed; a second call finds
            // bottomDialog null and returns.
            onDestroyView();
        }
    }

    public void onDestroyView() {
        closeView = null;
        titleView = null;
        rootView = null;
        replaceableView = null;
        genericView = null;
        title = null;
        bottomDialog = null;
        context = null;
    }

    private void setBottomSheetGenericViews() {
        replaceableView.setVisibility(View.VISIBLE);
        rootView.setBackgroundColor(Color.WHITE);

        closeView.setOnClickListener(view -> dismiss());

        // A null or empty title hides the title row; otherwise the row keeps the visibility set in
        // the layout.
        if (title == null || title.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        // The caller's view is cast to ViewGroup and must have no parent; otherwise the exception
        // is caught in the constructor and no dialog is built.
        if (genericView != null) {
            replaceableView.removeAllViews();
            StartupActivity.setFontForContainer((ViewGroup) genericView);
            StartupActivity.setAlphaToImages((ViewGroup) genericView);
            replaceableView.addView(genericView);
        }
    }

}
