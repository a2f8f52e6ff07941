/*
 * Builds a bottom-sheet dialog with an optional title, an optional top view from the caller, a
 * selectable list and an optional search box, all inflated once in the constructor. The
 * constructor binds the layout's views and wires them in setBottomSheetListViews, and only then
 * wraps the root in a BottomDialog, so show and dismiss do nothing if any earlier step threw. Row
 * taps go through SelectableListAdapter to the caller's listener, and search text is handed to the
 * adapter's filter. Every close ends in onDestroyView, which nulls all fields, so a later show or
 * dismiss on the same instance does nothing.
 */
package com.pridalor.nm.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomBottomSheetListView {
    private View rootView;
    private View closeView;
    private LinearLayout replaceableViewList;
    private View searchParent;
    private CustomEditText searchView;
    private FrameLayout replaceableTopView;
    private RecyclerView listView;
    private TextView titleView;
    private ImageView drawableClose;

    private String title;
    private ArrayList<String> itemLabels;
    private ArrayList<SelectableListAdapter.ListItemSubLabel> itemSubLabels;
    private ArrayList<SelectableListAdapter.ListItemIcons> itemIcons;
    private Boolean isSearchable;
    private SelectableListAdapter recycleAdapter;
    private OnCustomBottomSheetListDialogFragmentListener bottomSheetListener;
    /**
     * The activity is held only weakly, so the sheet does not keep it alive by itself; every use
     * goes through context.get().
     */
    private WeakReference<Context> context;
    private Integer defaultPos;
    private Boolean shouldCloseAfterSelection;
    private Boolean isDividerVisible = false;
    /**
     * Replaced by each delayed action (closing, selection, keyboard), so it holds only the newest
     * Handler; onDestroyView clears it.
     */
    private Handler delayHandler;
    private View topView;
    private BottomDialog bottomDialog;

    /**
     * Stores the settings, inflates the layout and applies the app's font and image alpha to it,
     * binds the children, then configures them before the dialog is built around the root. Any
     * exception is printed and leaves bottomDialog null.
     */
    public CustomBottomSheetListView(FragmentActivity activity, View topView, String title, ArrayList<String> itemLabels, ArrayList<SelectableListAdapter.ListItemSubLabel> itemSubLabels, ArrayList<SelectableListAdapter.ListItemIcons> itemIcons, boolean isSearchable, boolean shouldCloseAfterSelection, boolean isDividerVisible, Integer defaultPos, OnCustomBottomSheetListDialogFragmentListener bottomSheetListener) {
        try {
            context = new WeakReference<>(activity);
            this.topView = topView;
            this.title = title;
            this.itemLabels = itemLabels;
            this.itemSubLabels = itemSubLabels;
            this.itemIcons = itemIcons;
            this.bottomSheetListener = bottomSheetListener;
            this.isSearchable = isSearchable;
            this.shouldCloseAfterSelection = shouldCloseAfterSelection;
            this.isDividerVisible = isDividerVisible;
            this.defaultPos = defaultPos;
            rootView = View.inflate(context.get(), R.layout.fragment_bottom_sheet_dialog, null);

            StartupActivity.setFontForContainer((ViewGroup) rootView);
            StartupActivity.setAlphaToImages((ViewGroup) rootView);

            // bind
            closeView = rootView.findViewById(R.id.iv_close_bottom_sheet);
            replaceableViewList = (LinearLayout) rootView.findViewById(R.id.ll_replaceable_main_view_list);
            searchParent = rootView.findViewById(R.id.rl_search);
            searchView = (CustomEditText) rootView.findViewById(R.id.et_search);
            replaceableTopView = (FrameLayout) rootView.findViewById(R.id.fl_replaceable_top_view);
            listView = (RecyclerView) rootView.findViewById(R.id.list_view);
            titleView = (TextView) rootView.findViewById(R.id.tv_title);
            drawableClose = (ImageView) rootView.findViewById(R.id.img_icon_search_check);

            rootView.requestFocus();

            setBottomSheetListViews();

            // The dialog reports through its listener to this class's dismiss, which hides the
            // keyboard if needed and ends in onDestroyView.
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

    /**
     * When a text field holds focus, the keyboard is hidden first and the dialog closes 500 ms
     * later; otherwise it closes at once. Both paths call onDestroyView after closing, so a second
     * dismiss finds bottomDialog null and returns.
     */
    public void dismiss() {
        if (bottomDialog != null) {
            try {
                if (rootView.findFocus() instanceof EditText) {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(rootView.findFocus().getWindowToken(), 0);
                    }
                    delayHandler = new Handler();
                    delayHandler.postDelayed(() -> {
                        // Checked again because another dismiss within the 500 ms may already have
                        // cleared the field.
                        if (null != bottomDialog) {
                            bottomDialog.dismiss();
                        }
                        onDestroyView();
                    }, 500);
                } else {
                    if (null != bottomDialog) {
                        bottomDialog.dismiss();
                    }
                    onDestroyView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Configures the inflated views from the stored settings. The title, list and search box are
     * hidden with GONE when unset or empty, and a top view is added only when one was given.
     */
    private void setBottomSheetListViews() {
        replaceableViewList.setVisibility(View.VISIBLE);
        rootView.setBackgroundColor(Color.WHITE);

        closeView.setOnClickListener(v -> dismiss());

        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // set top view if available
        if (topView != null) {
            // Empties the container before adding, and styles the caller's view like the root;
            // topView must be a ViewGroup or the cast throws, which the constructor's catch
            // absorbs.
            replaceableTopView.removeAllViews();
            StartupActivity.setFontForContainer((ViewGroup) topView);
            StartupActivity.setAlphaToImages((ViewGroup) topView);
            replaceableTopView.addView(topView);
        }

        // set list of items if items size > 0
        if (itemLabels != null && itemLabels.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            // Stays -1 unless defaultPos is a valid index. For example, with three labels a
            // defaultPos of 5 or -2 still passes -1 to the adapter, while 2 passes 2.
            Integer pos = -1;

            if (defaultPos != null && defaultPos >= 0 && defaultPos < itemLabels.size()) {
                pos = defaultPos;
            }

            // isDividerVisible only picks between the visible and the transparent divider
            // drawable; if the drawable cannot be loaded, the decoration keeps its default.
            DividerItemDecoration horizontalDecoration = new DividerItemDecoration(context.get(), DividerItemDecoration.VERTICAL);
            Drawable divider;
            if (isDividerVisible) {
                divider = ContextCompat.getDrawable(context.get(), R.drawable.background_recycler_divider);
            } else {
                divider = ContextCompat.getDrawable(context.get(), R.drawable.background_recycler_divider_transparent);
            }
            if (divider != null) {
                horizontalDecoration.setDrawable(divider);
            }

            listView.setHasFixedSize(true);
            listView.addItemDecoration(horizontalDecoration);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context.get(), LinearLayoutManager.VERTICAL, false);
            listView.setLayoutManager(linearLayoutManager);
            recycleAdapter = new SelectableListAdapter(itemLabels, itemSubLabels, itemIcons, pos);
            // The adapter reports two indices: the first is marked selected in the adapter, the
            // second is what the caller receives.
            recycleAdapter.setListener((position, itemPosition) -> {
                try {
                    recycleAdapter.setSelectedPos(position);
                    // With the flag, the sheet waits 200 ms so the highlight can be seen, then
                    // notifies and closes. Without it, the sheet notifies and stays open.
                    if (shouldCloseAfterSelection) {
                        delayHandler = new Handler();
                        delayHandler.postDelayed(() -> {
                            if (bottomSheetListener != null) {
                                bottomSheetListener.onItemClicked(itemPosition);
                            }
                            // dismiss runs after the caller's callback, so the caller sees the
                            // choice before the fields are cleared.
                            dismiss();
                        }, 200);
                    } else {
                        if (bottomSheetListener != null) {
                            bottomSheetListener.onItemClicked(itemPosition);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            listView.setAdapter(recycleAdapter);
        } else {
            listView.setVisibility(View.GONE);
        }

        // setting search views
        if (isSearchable) {
            searchParent.setVisibility(View.VISIBLE);
            View view = rootView.findViewById(R.id.ll_wrapper);
            // Moving focus to the wrapper takes it off the search field, whose focus listener then
            // hides the keyboard; the editor action and the back key below use the same route.
            view.setOnClickListener(v -> view.requestFocus());
            searchParent.setOnClickListener(v -> searchView.requestFocus());
            searchView.setOnClickListener(v -> searchView.requestFocus());

            // On gaining focus, the dialog is told the keyboard is open, and after 400 ms focus is
            // requested again and the keyboard forced up; the null check covers a sheet destroyed
            // in that gap. On losing focus, the dialog is told the keyboard closed and the
            // keyboard is hidden.
            searchView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    bottomDialog.isKeyBoardOpen(true);
                    delayHandler = new Handler();
                    delayHandler.postDelayed(() -> {
                        if (null != searchView) {
                            searchView.requestFocus();
                            searchView.setFocusableInTouchMode(true);

                            InputMethodManager inputMethodManager = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.showSoftInput(searchView, InputMethodManager.SHOW_FORCED);
                            }
                        }
                    }, 400);
                } else {
                    bottomDialog.isKeyBoardOpen(false);
                    Lib.hideSoftKeyboard(context.get(), searchView);
                }
            });

            // The search key filters at once and then drops focus; other actions return false so
            // their default handling runs.
            searchView.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = searchView.getText().toString();
                    if (recycleAdapter != null) {
                        recycleAdapter.filter(text);
                    }
                    view.requestFocus();
                    return true;
                }
                return false;
            });

            // The back key, caught before the input method handles it, moves focus to the wrapper.
            searchView.setBackKeyI(view::requestFocus);

            searchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon shows only while there is text.
                    if (searchView.length() > 0) {
                        drawableClose.setVisibility(View.VISIBLE);
                    } else {
                        drawableClose.setVisibility(View.GONE);
                    }
                    String text = searchView.getText().toString();
                    if (recycleAdapter != null) {
                        // Every edit clears the selection to -1 and filters again with the whole
                        // current text, including an empty string after clearing.
                        recycleAdapter.setSelectedPos(-1);
                        recycleAdapter.filter(text);
                    }
                }
            });

            // Clearing the text runs afterTextChanged, which hides this icon and filters again.
            drawableClose.setOnClickListener(v -> searchView.setText(""));

        } else {
            searchParent.setVisibility(View.GONE);
        }
    }

    /**
     * Drops every reference, including the dialog, so show and dismiss do nothing afterwards;
     * delayed tasks already posted check their fields for null before use.
     */
    public void onDestroyView() {
        closeView = null;
        replaceableViewList = null;
        searchParent = null;
        searchView = null;
        replaceableTopView = null;
        listView = null;
        titleView = null;
        rootView = null;
        recycleAdapter = null;
        context = null;
        topView = null;
        drawableClose = null;
        title = null;
        itemLabels = null;
        itemSubLabels = null;
        itemIcons = null;
        bottomSheetListener = null;
        defaultPos = null;
        isSearchable = null;
        shouldCloseAfterSelection = null;
        isDividerVisible = null;
        delayHandler = null;
        bottomDialog = null;
    }

    /**
     * Returns null when there were no labels, or after onDestroyView.
     */
    public SelectableListAdapter getAdapter() {
        return recycleAdapter;
    }


    public interface OnCustomBottomSheetListDialogFragmentListener {
        void onItemClicked(int position);
    }
}
