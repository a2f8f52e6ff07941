/*
 * Shows the user's three-way call helpers, loaded once from the server, and narrows them by a name
 * search and a status filter chosen in the host activity's right-side menu. Each filter change
 * rebuilds filteredThreeWayCallList from the full, sorted threeWayCallList and refreshes the
 * adapter. Deletes remove the row locally first and then tell the server. A call request sends one
 * request, then polls its status after a server-given delay until the status is no longer 0 or the
 * user cancels. Four ServiceApiHelper fields hold the in-flight calls so that teardown can stop
 * them.
 */
package com.pridalor.nm.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.comparators.ThreeWayCallItemComparator;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ThreeWayCallItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.HelperDeleteMessage;
import com.pridalor.nm.model.message.HelperRequestMessage;
import com.pridalor.nm.model.message.HelperRequestStatusMessage;
import com.pridalor.nm.model.message.ThreeWayCallMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.HelperAddResponse;
import com.pridalor.nm.model.rest.response.HelperListResponse;
import com.pridalor.nm.model.rest.response.HelperRequestResponse;
import com.pridalor.nm.model.rest.response.HelperRequestStatusResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.adapter.ThreeWayCallListAdapter;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as both listener and fragment for ThreeWayCallListAdapter, and as the listener for
 * ThreeWayCallAddHelperFragment, whose new helper arrives in onNewHelperAdded.
 */
public class ThreeWayCallListFragment extends ExtFragment implements ThreeWayCallListAdapter.ThreeWayCallListAdapterListener,
        ThreeWayCallAddHelperFragment.ThreeWayCallAddHelperFragmentListener {

    /**
     * Set in onAttach only when the context is a FragmentActivity and cleared in onDetach;
     * onCreateView and every request method read it, so they need the fragment to be attached.
     */
    private FragmentActivity activity;
    private ThreeWayCallListAdapter adapter;

    /**
     * Each request kind keeps its own helper so onDestroyView can stop whichever call is still in
     * flight; each enqueue overwrites the field with the latest instance.
     */
    private ServiceApiHelper serviceApiHelperList;
    private ServiceApiHelper serviceApiDeleteHelper;
    private ServiceApiHelper serviceApeHelperCallRequest;
    /**
     * Also stopped and cleared by callCancelRequest, and replaced on every status poll.
     */
    private ServiceApiHelper serviceApeHelperCallRequestStatus;

    /**
     * Kept as a field because the same instance must be passed to removeOnGlobalLayoutListener in
     * onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    /**
     * Set to true in each onCreateView so that onResume fetches the list only on the first resume
     * after the view is built.
     */
    private boolean firstOnResume;

    private View rightActionTitleView;
    private View rightActionParentView;
    private ImageView drawableClose;
    /**
     * Built lazily by setFilter and dropped in onDestroyView, so a new view gets a filter list
     * bound to its new panel.
     */
    private SelectableListAdapter adapterFilter;

    private CustomEditText etSearch;
    /**
     * The rows currently shown: rebuilt by applyFilter from threeWayCallList, and also edited
     * directly when a row is deleted.
     */
    public ArrayList<ThreeWayCallItem> filteredThreeWayCallList = new ArrayList<>();
    /**
     * The full helper list, kept sorted with ThreeWayCallItemComparator after each add.
     */
    private ArrayList<ThreeWayCallItem> threeWayCallList = new ArrayList<>();
    /**
     * Filter index picked in the menu but not yet applied; 0, 1 and 2 map to ALL, ACTIVE and
     * PENDING in applyFilters.
     */
    private int tempFilterByState = 0;
    /**
     * Filter index last applied; setFilter falls back to it when the menu is reopened.
     */
    private int selectedFilterByState = 0;
    /**
     * Lets the layout listener act only when the keyboard changes state, not on every layout pass.
     */
    private boolean keyboardIsOpen = false;
    /**
     * Set by callRequest and cleared by callCancelRequest; onCallRequestStatus schedules another
     * poll only while it is true.
     */
    private boolean  keepCallRequest=false;
    private Types.ThreeWayCallFilterType filterByType = Types.ThreeWayCallFilterType.ALL;
    private TextView tvTitle;
    private TextView txtRightAction;
    private TextView btnEditLabel;

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The result of the super call is discarded; parentView is assigned just below.
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_list_three_way_call, container, false);
        // Inflated without a parent because openFilterView hands it to the activity's right menu
        // rather than to this layout.
        rightActionParentView = inflater.inflate(R.layout.view_filter_three_way_call, null);

        // Paired with onReady, which onShowHelperList and onFailure call once the list request
        // ends.
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.threeWayCallsubmainRL));

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);

        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        firstOnResume = true;
        // Relies on onAttach having set activity; the tag carries the help entry id for this
        // screen.
        parentView.findViewById(R.id.ButtonTouchHelp).setTag(activity.getResources().getInteger(R.integer.HELP_HELPER_LIST));
        View toolbar = parentView.findViewById(R.id.toolbar);
        txtRightAction = parentView.findViewById(R.id.tv_right_action);
        ImageView ivRightAction = parentView.findViewById(R.id.iv_right_action);
        ImageView hamburgerImageId = parentView.findViewById(R.id.hamburgerImageId);
        ImageView ivHelp = parentView.findViewById(R.id.ButtonHelp);
        final View viewAddHelper = parentView.findViewById(R.id.view_action);
        btnEditLabel = parentView.findViewById(R.id.tv_label);
        RecyclerView rvThreeWay = parentView.findViewById(R.id.rv_three_way_call);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);
        }
        rvThreeWay.setHasFixedSize(true);
        rvThreeWay.setLayoutManager(new LinearLayoutManager(activity));
        rvThreeWay.addItemDecoration(dividerItemDecoration);
        // The fragment is passed twice, once as the item listener and once as the owning fragment.
        adapter = new ThreeWayCallListAdapter(activity, this, this);
        rvThreeWay.setAdapter(adapter);

        tvTitle = parentView.findViewById(R.id.threeWayCallnameSubMainList2TV);
        View clSubToolbar = parentView.findViewById(R.id.cl_sub_toolbar);
        etSearch = parentView.findViewById(R.id.et_search_list);
        ImageView ivSearch = parentView.findViewById(R.id.img_icon_search);
        drawableClose = parentView.findViewById(R.id.img_icon_search_check);
        rightActionTitleView = parentView.findViewById(R.id.ll_right_action);

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(ivRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(hamburgerImageId, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(ivHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));

        btnEditLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        clSubToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        etSearch.setTextColor(Color.BLACK);
        ImageViewCompat.setImageTintList(ivSearch, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

        setHelpButton(parentView);

        tvTitle.setText(LocStringUtil.getString(activity, R.string.VIEW_3WAYCALL_LBL_TAG));
        txtRightAction.setText(LocStringUtil.getString(activity, R.string.FILTER_LBL_TAG));

        // The right action is the filter button; it is shown again in onNewHelperAdded.
        rightActionTitleView.setVisibility(View.VISIBLE);
        rightActionTitleView.setOnClickListener(v -> openFilterView());

        TextView empty = parentView.findViewById(R.id.emptyListTV);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        Button btnLeft = parentView.findViewById(R.id.btn_left);
        Button btnRight = parentView.findViewById(R.id.btn_right);

        btnLeft.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });
        btnRight.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchSearchCB();
            }
        });

        // Returning true for the search action consumes it so the default IME handling does not
        // also run; other actions fall through.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Shows the clear icon only while the field has text; cancelSearch's setText("") lands
            // here and hides it again.
            @Override
            public void afterTextChanged(Editable s) {
                if (etSearch.length() > 0) {
                    drawableClose.setVisibility(View.VISIBLE);
                } else {
                    drawableClose.setVisibility(View.GONE);
                }
            }
        });

        // Clearing by icon takes the same path as the keyboard toolbar's close button.
        drawableClose.setOnClickListener(v -> keyboardToolbarSearchCloseCB());

        // Treats the window as covered by the soft keyboard when the visible frame is more than
        // 500 pixels shorter than the root view. For example, a root of 2000 and a visible frame
        // of 1200 give 800, so the search toolbar is shown and the bottom toolbar hidden. A frame
        // of 1900 gives 100, which counts as closed.
        treeObserver = () -> {
            if (parentView != null) {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                parentView.getWindowVisibleDisplayFrame(r);

                int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 500) { // if more than 500 pixels, its probably a keyboard...
                    // keyboard is opened
                    if (!keyboardIsOpen) {
                        // The listener lambda's own this is the fragment, so the fragment is what
                        // is passed here.
                        shouldHideBottomToolbar(true, this);
                        @SuppressLint("WrongViewCast") LinearLayout rl_search_toolbar = parentView.findViewById(R.id.rl_search_toolbar);
                        if (rl_search_toolbar != null){
                            rl_search_toolbar.setVisibility(View.VISIBLE);
                        }
                        keyboardIsOpen = true;
                    }
                } else {
                    // keyboard is closed
                    if (keyboardIsOpen) {
                        @SuppressLint("WrongViewCast") LinearLayout rl_search_toolbar = parentView.findViewById(R.id.rl_search_toolbar);
                        if (rl_search_toolbar != null){
                            rl_search_toolbar.setVisibility(View.GONE);
                        }
                        shouldHideBottomToolbar(false, this);
                        keyboardIsOpen = false;
                    }
                }
            }
        };

        // Removed in onDestroyView using the stored treeObserver instance.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        viewAddHelper.setVisibility(View.VISIBLE);
        btnEditLabel.setText(LocStringUtil.getString(activity, R.string.THREEWAYCALL_ADD_HELPER_LBL_TAG));
        // Opens the add-helper screen; its result comes back through onNewHelperAdded.
        viewAddHelper.setOnClickListener(v -> addHelper());

        HelpViewFirstTimeUtil.showHelpView(activity, ThreeWayCallListFragment.class.getSimpleName(), null, parentView.findViewById(R.id.ButtonTouchHelp));

        return parentView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * Dropping the lists here means a network callback that arrives after detach throws inside its
     * try block instead of updating stale data.
     */
    @Override
    public void onDetach() {
        threeWayCallList = null;
        filteredThreeWayCallList = null;
        filterByType = null;
        activity = null;
        super.onDetach();
    }

    /**
     * The list is fetched here, not in onCreateView, and only when firstOnResume is set, so later
     * resumes keep the loaded data.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Automatically Set Color to loaded Images Depending on Night/Light Mode
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));

        if (firstOnResume) {
            firstOnResume = false;
            getHelperList();
        }
    }

    /**
     * Stops all four calls before nulling the fields, so no response starts work on a view that is
     * gone.
     */
    @Override
    public void onDestroyView() {

        if (serviceApiHelperList != null) {
            serviceApiHelperList.stopCall();
        }
        if (serviceApiDeleteHelper != null) {
            serviceApiDeleteHelper.stopCall();
        }
        if (serviceApeHelperCallRequest != null) {
            serviceApeHelperCallRequest.stopCall();
        }
        if (serviceApeHelperCallRequestStatus != null) {
            serviceApeHelperCallRequestStatus.stopCall();
        }


        // Must run before treeObserver is set to null below; otherwise the listener could no
        // longer be removed.
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);

        ((StartupActivity) activity).clearViewInRightMenu();


        // From here on, a callback that still arrives reaches a null view. The response handlers
        // catch any exception it throws. The lists, the filter and the activity stay until
        // onDetach, as the view is made again when the user comes back to this screen.
        rightActionTitleView = null;
        drawableClose = null;
        etSearch = null;
        rightActionParentView = null;
        tvTitle = null;
        txtRightAction = null;
        btnEditLabel = null;
        adapterFilter = null;
        adapter = null;

        serviceApiHelperList = null;
        serviceApeHelperCallRequest = null;
        serviceApeHelperCallRequestStatus = null;
        serviceApiDeleteHelper = null;

        treeObserver = null;
        parentView = null;

        super.onDestroyView();
    }

    /**
     * Reads the current night-mode bits, and both YES and NO rethemes the view, so only an
     * undefined night mode skips handleDarkMode.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        FragmentUtil.remove(activity);
    }

    /**
     * Asks for confirmation, and on yes removes the item from both lists and refreshes the rows
     * before the server answers. A single-id delete is then sent, and the dialog, stored in the
     * clicked view's tag, is cancelled. A failed delete only shows an error; the row is not put
     * back.
     */
    @Override
    public void onThreeWayCallItemSelected(final ThreeWayCallItem item) {
        OnOneClickListener onOneClickListener = new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                filteredThreeWayCallList.remove(item);
                threeWayCallList.remove(item);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                List<String> ids = new ArrayList<>();
                ids.add(item.distributorId);
                deleteHelper(ids);
                ((Dialog) v.getTag()).cancel();
            }
        };

        String name = item.firstName + " " + item.lastName;
        String deletemsg = String.format(LocStringUtil.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), name);
        Lib.ShowAlertDialog(activity, LocStringUtil.getString(activity, R.string.DELETE_LBL_TAG), deletemsg,
                LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                onOneClickListener, null);
    }

    /**
     * Appends the new helper, re-sorts the full list, then reapplies the current search and
     * filter, so the helper shows only if it matches them. The server's text, if any, is shown in
     * an alert. Exceptions from a destroyed view are caught.
     */
    @Override
    public void onNewHelperAdded(HelperAddResponse response) {
        try {
            rightActionTitleView.setVisibility(View.VISIBLE);

            threeWayCallList.add(response.getHelper());
            Collections.sort(threeWayCallList, new ThreeWayCallItemComparator());

            applyFilter();

            String statusMsg = response.getText() != null ? response.getText() : null;
            if ((statusMsg != null)) {
                Lib.ShowSimpleAlertDialog(activity, null, statusMsg, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Repaints the toolbar images, the label colours and both lists after a night-mode change; the
     * adapters are skipped when the view has been torn down.
     */
    private void handleDarkMode() {
        //Automatically Set Color and Alpha to loaded Images
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);
        btnEditLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (adapterFilter != null) {
            adapterFilter.setEnableColorFilterDarkMode(true);
        }
    }

    /**
     * Hides the keyboard, then filters by the current search text.
     */
    private void performSearch() {
        EditText et = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, et);
        applyFilter();
    }

    /**
     * Empties the search text before filtering, so applyFilter shows every item that passes the
     * status filter.
     */
    private void cancelSearch() {
        EditText et = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, et);
        et.setText("");
        applyFilter();
    }

    /**
     * This fragment is registered as the listener so the added helper is merged into the list.
     */
    private void addHelper() {
        ThreeWayCallAddHelperFragment frag = new ThreeWayCallAddHelperFragment();
        frag.setListener(this);
        FragmentUtil.add(activity, frag, true);
    }

    /*
     * calling once the call request has been initiated
     * and then calling again request status after the server-given delay - while receiving call requestStatus 0 which says that call request are in process
     */

    private void initRequestCall(String distributorId, int requestId) {
        // A null distributorId does nothing and schedules no poll. Otherwise the first item with
        // that distributorId gets the request id, and a status check runs after
        // helperCallStatusDelay seconds; a delay of 3 gives 3000 ms.
        if (distributorId != null) {
            for (ThreeWayCallItem user: threeWayCallList) {
                if (user.distributorId.equals(distributorId)) {
                    user.requestId = requestId;
                    break;
                }
            }

            final Handler handler = new Handler();
            handler.postDelayed(() -> callRequestStatus(requestId), (Globals.helperCallStatusDelay * 1000));
        }
    }

    /*
     * once the call request has been initiated need to update with request-status - ie; request statues 1
     */
    private void successRequestCall(int requestId, String callStatusMessage) {
        // Marks the first item carrying this request id with status 1 and the server's message,
        // then refreshes the rows.
        for (ThreeWayCallItem item : threeWayCallList) {
            if (item.requestId == requestId) {
                item.requestStatus = 1;
                item.requestStatusStr = callStatusMessage;

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Works in two passes over a freshly cleared list. First, search text is trimmed, upper-cased
     * and matched as a substring of the first or last name; for example, " an " becomes "AN" and
     * matches "Dan". Then items whose status does not fit ACTIVE or PENDING are dropped. The empty
     * view is hidden first and shown again only when nothing is left.
     */
    private void applyFilter() {
        filteredThreeWayCallList.clear();


        View emptyView = parentView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);


        // Empty text means no name filter: the else branch copies the whole list.
        String search = ((EditText) parentView.findViewById(R.id.et_search_list)).getText().toString().trim().toUpperCase();

        if (search.length() > 0) {

            for (ThreeWayCallItem item : threeWayCallList) {

                if ((item.firstName != null) && (item.firstName.toUpperCase().contains(search))) {
                    filteredThreeWayCallList.add(item);
                } else if ((item.lastName != null) && (item.lastName.toUpperCase().contains(search))) {
                    filteredThreeWayCallList.add(item);
                }
            }
        } else {
            filteredThreeWayCallList.addAll(threeWayCallList);
        }

        if (filterByType != Types.ThreeWayCallFilterType.ALL) {

            // Collected and removed after the loop, because removing from the list while iterating
            // over it would throw ConcurrentModificationException.
            ArrayList<ThreeWayCallItem> removeList = new ArrayList<>();

            for (ThreeWayCallItem item : filteredThreeWayCallList) {

                switch (filterByType) {
                    case ACTIVE:
                        if (item.getStatus() != Types.HelperStatusType.ACCEPTED) {
                            removeList.add(item);
                        }
                        break;
                    case PENDING:
                        if (item.getStatus() != Types.HelperStatusType.PENDING) {
                            removeList.add(item);
                        }
                        break;
                    case ALL:
                    default:
                        break;
                }
            }
            filteredThreeWayCallList.removeAll(removeList);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (filteredThreeWayCallList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void keyboardToolbarSearchSearchCB() {
        performSearch();
    }

    private void keyboardToolbarSearchCloseCB() {
        cancelSearch();
    }

    /**
     * Sends request code 13; the response fills the list and failures go to onFailure.
     */
    private void
    getHelperList() {
        final RequestObject requestObject = new RequestObject(ThreeWayCallMessage.create(), 13);
        serviceApiHelperList = ServiceApiHelper.getInstance(activity);
        serviceApiHelperList.enqueue(requestObject, true, new ServiceApiHelper.CallBack<HelperListResponse>() {
            @Override
            public void onMsgReceive(HelperListResponse response) {
                onShowHelperList(response);
            }

            @Override
            public void onMsgFailure(String errMgs) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Sends request code 15 with the given ids. The response body is ignored, because the rows
     * were already removed before sending.
     */
    private void deleteHelper(List<String> ids) {
        final RequestObject requestObject = new RequestObject(HelperDeleteMessage.create(ids), 15);
        serviceApiDeleteHelper = ServiceApiHelper.getInstance(activity);
        serviceApiDeleteHelper.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onDeleteHelper();
            }

            @Override
            public void onMsgFailure(String errMgs) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Enables polling, then sends request code 16 for the selected helper; onCallRequest starts
     * the status polling. The rows are refreshed right after enqueuing, before any response.
     */
    public void callRequest(final ThreeWayCallItem selectedItem) {
        keepCallRequest = true;
        final RequestObject requestObject = new RequestObject(HelperRequestMessage.create(selectedItem), 16);
        serviceApeHelperCallRequest = ServiceApiHelper.getInstance(activity);
        serviceApeHelperCallRequest.enqueue(requestObject, false, new ServiceApiHelper.CallBack<HelperRequestResponse>() {
            @Override
            public void onMsgReceive(HelperRequestResponse response) {
                onCallRequest(response);
            }

            @Override
            public void onMsgFailure(final String errMsg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing keepCallRequest stops onCallRequestStatus from scheduling another poll, and
     * stopping the status call ends the one in flight.
     */
    public void callCancelRequest() {
        keepCallRequest = false;
        // to stop status service confirm call
        if (serviceApeHelperCallRequestStatus != null) {
            serviceApeHelperCallRequestStatus.stopCall();
            serviceApeHelperCallRequestStatus = null;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends request code 18 for one request id; each poll replaces the stored helper so cancel and
     * teardown stop the newest call.
     */
    private void callRequestStatus(final int requestId) {
        final RequestObject requestObject = new RequestObject(HelperRequestStatusMessage.create(requestId), 18);
        serviceApeHelperCallRequestStatus = ServiceApiHelper.getInstance(activity);
        serviceApeHelperCallRequestStatus.enqueue(requestObject, false, new ServiceApiHelper.CallBack<HelperRequestStatusResponse>() {
            @Override
            public void onMsgReceive(HelperRequestStatusResponse response) {
                onCallRequestStatus(response);
            }

            @Override
            public void onMsgFailure(final String errMsg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////
    ///                           Response Methods                      ///
    ///////////////////////////////////////////////////////////////////////

    private void onShowHelperList(HelperListResponse response) {
        try {
            threeWayCallList.addAll(response.getHelpers());
            Collections.sort(threeWayCallList, new ThreeWayCallItemComparator());
            applyFilter();
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.threeWayCallsubmainRL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item was already removed when delete was confirmed, so this only re-sorts and refilters.
     */
    private void onDeleteHelper() {
        try {
            Collections.sort(threeWayCallList, new ThreeWayCallItemComparator());
            applyFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative request id becomes -1. The server's poll delay is stored globally before
     * initRequestCall reads it to schedule the first status check.
     */
    private void onCallRequest(HelperRequestResponse response) {
        try {
            String distributorId = response.getDistributorId();

            int requestId = response.getRequestId() >= 0 ? response.getRequestId() : -1;

            Globals.helperCallStatusDelay = response.getStatusRequestDelay();

            initRequestCall(distributorId, requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 0 means the request is still in process and polls again after the delay, but only
     * while keepCallRequest holds. Any other value, including a negative one turned into -1, marks
     * the item done through successRequestCall. For example, status 0 with polling on schedules
     * another check; status 2 sets the item to 1 with the server text.
     */
    private void onCallRequestStatus(HelperRequestStatusResponse response){
        try {
            int id = response.getRequestId() >=0 ? response.getRequestId() : -1;
            String distributorId = response.getDistributorId();
            int status = response.getRequestStatus() >=0 ? response.getRequestStatus() : -1;
            String callStatusMessage = response.getText() !=null ? response.getText() : null;

            // status 0: call request still in process
            if (status == 0) {
                if (keepCallRequest) {
                    initRequestCall(distributorId, id);
                }
            } else {
                successRequestCall(id, callStatusMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the app is visible, ends progress and shows an error; otherwise it sets the inherited
     * pendingPop flag. Exceptions, such as a null parentView after teardown, are caught.
     */
    private void onFailure() {
        try {
            if (NmApplication.isActivityVisible()) {
                onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.threeWayCallsubmainRL));
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On first use, builds the ALL, ACTIVE and PENDING entries in the same order as the indices
     * that applyFilters maps, starting with 0 selected. A pick only moves the highlight and stages
     * tempFilterByState; nothing is applied until the check action.
     */
    private void setFilter() {
        if (adapterFilter == null) {
            ArrayList<String> lables = new ArrayList<>();
            ArrayList<SelectableListAdapter.ListItemIcons> icons = new ArrayList<>();
            lables.add(LocStringUtil.getString(activity, R.string.ALL_LBL_TAG));
            lables.add(LocStringUtil.getString(activity, R.string.ACTIVE_LBL_TAG));
            lables.add(LocStringUtil.getString(activity, R.string.PENDING_LBL_TAG));

            icons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_all, ContextCompat.getColor(activity, R.color.color_state_1)));
            icons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_active, ContextCompat.getColor(activity, R.color.color_state_2)));
            icons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_pending, ContextCompat.getColor(activity, R.color.color_state_3)));

            RecyclerView rv_filter = rightActionParentView.findViewById(R.id.rv_filter);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
            if (drawable != null){
                dividerItemDecoration.setDrawable(drawable);
            }

            rv_filter.setHasFixedSize(true);
            rv_filter.setLayoutManager(new LinearLayoutManager(activity));

            adapterFilter = new SelectableListAdapter(lables, null, icons, 0);

            adapterFilter.setListener((state, position) -> {
                adapterFilter.setSelectedPos(position);
                tempFilterByState = state;
            });

            rv_filter.addItemDecoration(dividerItemDecoration);
            rv_filter.setAdapter(adapterFilter);
            ViewCompat.setNestedScrollingEnabled(rv_filter, false);
        } else {
            // When the menu is reopened after a choice that was never applied, the highlight and
            // the staged choice go back to the applied filter.
            if (tempFilterByState!=selectedFilterByState) {
                adapterFilter.setSelectedPos(selectedFilterByState);
                tempFilterByState = selectedFilterByState;
            }
        }
        adapterFilter.setEnableColorFilterDarkMode(true);
    }

    /**
     * Resets or builds the filter list, gives the panel and its check and clear actions to the
     * host's right menu, and opens it. The host must be a StartupActivity for the cast to succeed.
     */
    private void openFilterView() {
        setFilter();
        View.OnClickListener listenerCheck = view -> applyFilters();
        View.OnClickListener listenerClear = view -> clearFilters();


        StartupActivity startupActivity = (StartupActivity) activity;
        startupActivity.setViewInRightMenu(rightActionParentView, listenerCheck, listenerClear);
        startupActivity.openRightMenu();
        EditText et = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, et);
    }

    /**
     * Commits the staged index; a value other than 0, 1 or 2 leaves filterByType as it was.
     */
    private void applyFilters() {
        selectedFilterByState = tempFilterByState;
        if (selectedFilterByState == 0) {
            filterByType = Types.ThreeWayCallFilterType.ALL;
        } else if (selectedFilterByState == 1) {
            filterByType = Types.ThreeWayCallFilterType.ACTIVE;
        } else if (selectedFilterByState == 2) {
            filterByType = Types.ThreeWayCallFilterType.PENDING;
        }
        applyFilter();
        closeFilterView();
    }

    /**
     * Resets both the staged and the applied index, so reopening the menu shows ALL.
     */
    private void clearFilters() {
        selectedFilterByState = 0;
        tempFilterByState = 0;
        filterByType = Types.ThreeWayCallFilterType.ALL;
        applyFilter();
        closeFilterView();
    }

    /**
     * When the keyboard is open it is hidden first and the menu closes 120 ms later; otherwise the
     * menu closes at once.
     */
    private void closeFilterView() {
        StartupActivity startupActivity = (StartupActivity) activity;
        if (keyboardIsOpen) {
            Lib.hideSoftKeyboard(activity, parentView);
            final Handler handler = new Handler();
            handler.postDelayed(() -> startupActivity.closeRightMenu(null), 120);
        } else {
            startupActivity.closeRightMenu(null);
        }
    }
}
