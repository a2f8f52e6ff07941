/*
 * Builds an AppCompatDialog once, in the constructor, from the Builder's settings and stores it on
 * the Builder; show and dismiss act on that stored dialog. The bottom_sheet layout wraps the
 * caller's custom view. When the dialog is cancelable, a tap on its shadow view calls the
 * listener's onClose instead of closing the dialog, so the listener is what dismisses it. The
 * window fills the screen, sits at the bottom and, on Lollipop and later, gets a white status bar
 * that isKeyBoardOpen can switch afterwards.
 */
package com.pridalor.nm.view.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.pridalor.nm.R;

/***
 * Custom dialog in form of bottomsheet
 * <p>
 * Usage :
 * <p>
 * Builder builder =  new BottomDialog
 * .Builder(getActivity());
 * <p>
 * builder.setCancelable(false)
 * .setCustomView(your customView)
 * .build()
 * .show();
 */

public class BottomDialog {
    /**
     * Holds both the settings and the built dialog; getBuilder exposes both.
     */
    private final Builder mBuilder;
    /**
     * Assigned inside initBottomDialog during construction and read again by isKeyBoardOpen.
     */
    private Window window;

    public static class Builder {
        protected Context context;
        /**
         * Defaults to true in the constructor; it controls the shadow tap, the back key and
         * touches outside the window.
         */
        boolean isCancelable ;
        Dialog bottomDialog;
        View customView;
        BottomDialogListener listener;

        public Builder(Context context) {
            this.context = context;
            this.isCancelable = true;
        }

        /**
         *
         * @param cancelable   default -- true
         */
        public Builder setCancelable(boolean cancelable){
            isCancelable = cancelable;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }
        public Builder setListener(BottomDialogListener listener){
            this.listener = listener;
            return this;
        }

        /**
         * Settings are read at build time, so setters called afterwards do not affect a dialog
         * already built. Each call builds a new dialog and overwrites bottomDialog on this
         * Builder.
         */
        public BottomDialog build() {
            return new BottomDialog(this);
        }

        public BottomDialog show(){
            BottomDialog bottomDialog = build();
            bottomDialog.show();
            return bottomDialog;
        }


    }

    private BottomDialog(Builder builder) {
        mBuilder = builder;
        mBuilder.bottomDialog = initBottomDialog(builder);
    }

    public final Builder getBuilder(){
        return  mBuilder;
    }

    public interface BottomDialogListener{
         void onClose();
    }


    /**
     * With false, it restores the same window flags and status bar that initBottomDialog sets.
     * With true, it only stops drawing the system bar background. Below Lollipop it does nothing.
     */
    public void isKeyBoardOpen(boolean status){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            if(!status){
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.WHITE);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.WHITE);
            }

        }
    }

    public void show(){
        // Null checks let show and dismiss be called safely if construction left no dialog.
        if(mBuilder != null && mBuilder.bottomDialog != null){
            mBuilder.bottomDialog.show();
        }
    }

    public void dismiss(){
        if(mBuilder != null && mBuilder.bottomDialog != null){
            mBuilder.bottomDialog.dismiss();
        }
    }


    private AppCompatDialog initBottomDialog(Builder builder) {
        AppCompatDialog bottomDialog = new AppCompatDialog(builder.context, R.style.BottomDialogs);
        // Inflated without a parent because setContentView attaches it to the dialog below.
        @SuppressLint("InflateParams") View view = View.inflate(builder.context, R.layout.bottom_sheet, null);
        FrameLayout customContainer = view.findViewById(R.id.bottomDialog_custom_view);

        // A non-cancelable dialog gets no shadow click handler, so tapping the shadow does
        // nothing.
        if(builder.isCancelable){
            view.findViewById(R.id.shadow).setOnClickListener(view1 -> {
                if(builder.listener != null){
                    builder.listener.onClose();
                }
            });
        }

        if (builder.customView != null) {
            // A view that already has a parent cannot be added elsewhere; removeAllViews detaches
            // it, and every sibling in that parent with it.
            if (builder.customView.getParent() != null) {
                ((ViewGroup) builder.customView.getParent()).removeAllViews();
            }
            customContainer.addView(builder.customView);
        }

        bottomDialog.setContentView(view);
        bottomDialog.setCancelable(builder.isCancelable);
        bottomDialog.setCanceledOnTouchOutside(builder.isCancelable);
        window = bottomDialog.getWindow();
        if (window != null) {
            // The window spans the whole screen, so the bottom_sheet layout decides where the
            // sheet appears; gravity keeps it anchored at the bottom.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.WHITE);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

        }

        return bottomDialog;
    }
}
