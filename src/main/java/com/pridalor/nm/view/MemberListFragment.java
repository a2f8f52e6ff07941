/*
 * Shows the signed-in user's member list and lets them search, filter, sort, bulk-edit and delete
 * its entries. The list is loaded once per created view from onResume through getMembersMessage.
 * showMembersList caches the response, initialises ProspectStateHelper and optionally opens one
 * member's details, then applyFilter rebuilds filteredMemberList from memberList. The adapter only
 * ever displays filteredMemberList. Every later change goes through modifyMember, deleteMembers or
 * a callback from the details screen, each of which edits memberList and then re-runs applyFilter.
 * onDestroyView stops pending requests, unregisters the receiver and layout listener, and nulls
 * every held reference, so no method may run after it.
 */
package com.pridalor.nm.view;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.ProspectStateHelper;
import com.pridalor.nm.helper.comparators.MemberItemComparator;
import com.pridalor.nm.helper.comparators.MemberItemComparatorActivity;
import com.pridalor.nm.helper.comparators.MemberItemComparatorFirstName;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MemberDeleteMessage;
import com.pridalor.nm.model.message.MemberModifyMessage;
import com.pridalor.nm.model.message.MembersMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.model.rest.response.MembersResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.MemberListAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.custom.CustomBottomSheetListView;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomEditText;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * The adapter reports every row action through onMember, which sends it to the matching handler
 * here. The layout contains both a normal toolbar and an edit-mode toolbar; the edit-mode toolbar
 * stays collapsed to height 0 until edit mode is turned on.
 */
public class MemberListFragment extends ExtFragment implements MemberListAdapter.MemberListAdapterListener {

    //--------------------- members ---------------------
    private RecyclerView recyclerView;
    private MemberListAdapter adapter;
    /**
     * Holds every member from the last server response, sorted by MemberItemComparator in
     * showMembersList. Deletes remove entries from it and modifications replace entries by member
     * id.
     */
    private ArrayList<MemberItem> memberList = new ArrayList<>();
    /**
     * Derived from memberList by applyFilter, which clears and refills this same instance and
     * passes it to the adapter. The edit-mode buttons read checked flags from this list, so they
     * only act on members that are currently visible.
     */
    private ArrayList<MemberItem> filteredMemberList = new ArrayList<>();
    /**
     * Copied from the response and sorted by ascending sequence; it is null when the response has
     * none. It is passed unchanged to each details screen.
     */
    private ArrayList<HistoryItemAdd> addHistories = null;
    private ArrayList<Language> languagesArray;
    private ArrayList<Countries> countriesArray;
    private String flagBaseUrl;
    private boolean showProspectTransparency;
    private FragmentActivity activity;
    /**
     * The filter state and sort row picked in the right menu but not yet applied. Only the menu's
     * left action button copies them into filterByState and sortBy.
     */
    private ProspectState tempFilterByState = null;
    private int tempSortBy = 0;
    /**
     * Holds -1 when no member is waiting to be opened. It is set from the MEMBER_ID argument and
     * cleared once showMembersList has tried to open that member.
     */
    private int memberId = -1;
    private ProspectState filterByState = null;
    /**
     * MEMBER_SORT_MAX_VALUE makes applyFilter skip sorting, so the list keeps the order set by
     * MemberItemComparator in showMembersList until the user applies a sort.
     */
    private Types.MemberSortType sortBy = Types.MemberSortType.MEMBER_SORT_MAX_VALUE;
    private SelectableListAdapter adapterFilter;
    private SelectableListAdapter adapterSort;
    private BroadcastReceiver onPermissionGranted;
    /**
     * Set in onCreateView so that only the first onResume after the view is built loads the list;
     * later resumes keep the data already shown.
     */
    private boolean firstOnResume;
    /**
     * The member whose details or call action was opened most recently. The permission receiver
     * calls this member's number once CALL_PHONE is granted.
     */
    private MemberItem detailMember;
    /**
     * These request helpers are kept so that onDestroyView can call stopCall on any request still
     * in flight.
     */
    private ServiceApiHelper serviceApiHelperGetMembersList;
    private ServiceApiHelper serviceApiHelperDeleteMembers;
    private ServiceApiHelper serviceApiHelperModifyMembers;

    private View rightActionParentView;
    private TextView tvTitle;
    private CustomEditText etSearch;
    private ImageView drawableClose;
    private TextView txtRightAction;
    private View buttonCancelEdit;
    private TextView textCancelEdit;
    /**
     * Mirrors the edit toggle. onBackPressed checks it so that Back leaves edit mode before it
     * leaves the screen.
     */
    private boolean editModeEnabled;
    /**
     * The keyboard state seen by the previous layout pass. The global layout listener compares
     * against it and reacts only when the state changes, not on every pass.
     */
    private boolean keyboardIsOpen;
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    /**
     * The action sheet opened by showShareDialog. Its row listeners read this field at click time
     * to dismiss the sheet that is currently shown.
     */
    private CustomBottomSheetGenericView bottomSheetDialog;

    /**
     * Sets no arguments, so memberId stays -1 and no details screen opens after loading.
     */
    public static MemberListFragment newInstance() {
        MemberListFragment fragment = new MemberListFragment();
        return fragment;
    }

    /**
     * Stores the id under MEMBER_ID. onCreate reads it back, and after the first load
     * showMembersList opens that member's details.
     */
    public static MemberListFragment newInstance(int memberId) {
        MemberListFragment fragment = new MemberListFragment();
        Bundle args = new Bundle();
        args.putInt("MEMBER_ID", memberId);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch arguments from bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives the same -1 as a fragment created without an id.
            memberId = bundle.getInt("MEMBER_ID", -1);
        }

    }

    /**
     * Builds the view and wires every control. It relies on activity, which onAttach sets before
     * this runs in the fragment lifecycle.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_list_member, container, false);
        // Inflated without a parent because openFilterSortMenu later gives this view to the
        // activity's right-side menu; setFilter and setSort fill its two lists.
        rightActionParentView = inflater.inflate(R.layout.view_filter_prospects, null);
        // The toolbar and content views go into a progress state here. showMembersList or
        // onFailureResponse ends it by calling onReady with the same two views.
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);

        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        // Passing this as the listener sends all row actions back through onMember.
        adapter = new MemberListAdapter(activity, this);
        firstOnResume = true;

        View viewHeader = parentView.findViewById(R.id.header);
        txtRightAction = parentView.findViewById(R.id.tv_right_action);
        ImageView ivRightAction = parentView.findViewById(R.id.iv_right_action);
        ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
        ImageView imgHelp = parentView.findViewById(R.id.ButtonHelp);
        buttonCancelEdit =  parentView.findViewById(R.id.view_action);
        textCancelEdit = parentView.findViewById(R.id.tv_label);
        recyclerView = parentView.findViewById(R.id.rv_prospects);
        tvTitle = parentView.findViewById(R.id.tv_prospects);
        View clSubToolbar = parentView.findViewById(R.id.cl_sub_toolbar);
        etSearch = parentView.findViewById(R.id.et_search_list);
        ImageView searchIcon = parentView.findViewById(R.id.img_icon_search);
        drawableClose = parentView.findViewById(R.id.img_icon_search_check);

        viewHeader.setBackgroundColor(Branding.appTopToolbarColor);
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        textCancelEdit.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        ImageViewCompat.setImageTintList(ivRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(imgHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        clSubToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        etSearch.setTextColor(Color.BLACK);
        ImageViewCompat.setImageTintList(searchIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));
        // The help id goes on the touch-help view as its tag; the same view is passed to
        // HelpViewFirstTimeUtil at the end of this method.
        parentView.findViewById(R.id.ButtonTouchHelp).setTag(activity.getResources().getInteger(R.integer.HELP_MEMBER_LIST));

        // Setup recycler view
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
        if (dividerDrawable != null) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        }
        // Rows do not change the list's own size, so RecyclerView can skip a full relayout when
        // the adapter data changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        tvTitle.setText(LocStringUtil.getString(activity, R.string.PROSPECTS_TAG));
        TextView emptyListTV = parentView.findViewById(R.id.emptyListTV);
        emptyListTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);


        // These are the left (close) and right (search) buttons of the toolbar that appears above
        // the keyboard while it is open; they clear or run the search.
        parentView.findViewById(R.id.btn_left).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });
        parentView.findViewById(R.id.btn_right).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchSearchCB();
            }
        });

        final LinearLayout actionLayout = parentView.findViewById(R.id.ll_right_action);
        txtRightAction.setText(LocStringUtil.getString(activity, R.string.FILTER_AND_SORT));
        actionLayout.setVisibility(View.VISIBLE);
        // The action row's clickability is also switched by enableSearch. OnOneClickListener is
        // used here, unlike some plain listeners below.
        actionLayout.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                openFilterSortMenu();
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed and runs the filter; every other action
                // returns false so the default handling still applies.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // Pressing Back in the search field clears the text, hides the keyboard and shows the full
        // list again.
        etSearch.setBackKeyI(new CustomEditText.BackKeyInterface() {
            @Override
            public void onBackKey() {
                cancelSearch();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the field has text.
                if (etSearch.length() > 0) {
                    drawableClose.setVisibility(View.VISIBLE);
                } else {
                    drawableClose.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,int before, int count) {
            }

        });

        drawableClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });

        // This button toggles edit mode. Its label is the state: while it reads EDIT_LBL_TAG, a
        // click turns edit mode on; any other label turns it off. The edit-mode buttons below
        // click it to leave edit mode.
        buttonCancelEdit.setVisibility(View.VISIBLE);
        buttonCancelEdit.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        buttonCancelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    LinearLayout memberListEditModeToolbarLL = parentView.findViewById(R.id.memberListEditModeToolbarLL);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) memberListEditModeToolbarLL.getLayoutParams();
                    // Turning edit mode on disables the search field so the visible set cannot
                    // change while members are being checked.
                    if ( textCancelEdit.getText().toString().equals(LocStringUtil.getString(activity, R.string.EDIT_LBL_TAG)) ) {
                        textCancelEdit.setText(LocStringUtil.getString(activity, R.string.CANCEL_LBL_TAG));
                        editModeEnabled = true;
                        etSearch.setEnabled(false);
                        // With an empty visible list, edit mode still turns on but the edit
                        // toolbar stays collapsed and the bottom menu stays visible.
                        if (filteredMemberList != null && filteredMemberList.size() > 0 ) {
                            params.height = Lib.converDpToPixel(activity, 100);
                            ((StartupActivity)activity).onHideBottomMenu();
                        }
                    } else {
                        textCancelEdit.setText(LocStringUtil.getString(activity, R.string.EDIT_LBL_TAG));
                        editModeEnabled = false;
                        etSearch.setEnabled(true);
                        if (filteredMemberList != null && filteredMemberList.size() > 0 ) {
                            // Leaving edit mode clears the checked flag only on the visible items,
                            // then collapses the edit toolbar and shows the bottom menu again.
                            for (MemberItem memberItem : filteredMemberList) {
                                memberItem.setChecked(false);
                            }
                        }
                        params.height = 0;
                        ((StartupActivity)activity).onShowBottomMenu(MemberListFragment.this);
                    }

                    // The new height has to be applied with setLayoutParams; changing
                    // params.height alone does not trigger a relayout.
                    memberListEditModeToolbarLL.setLayoutParams(params);
                    if (adapter != null) {
                        adapter.enableEditMode(editModeEnabled);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        // checkAll is handled by the adapter, which marks the rows it holds, meaning the filtered
        // list.
        RelativeLayout memberListEditModeMarkSelectAllB = parentView.findViewById(R.id.memberListEditModeMarkSelectAllB);
        memberListEditModeMarkSelectAllB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                try {
                    if (adapter != null) {
                        adapter.checkAll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        RelativeLayout memberListEditModeMarkHotB = parentView.findViewById(R.id.memberListEditModeMarkHotB);
        memberListEditModeMarkHotB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                try {
                    // -1 means the helper or the state is unavailable; in that case the click does
                    // nothing and edit mode stays on.
                    int state = -1;
                    if (ProspectStateHelper.getInstance() != null && ProspectStateHelper.getInstance().getHotStateIfAvailable() != null) {
                        state = ProspectStateHelper.getInstance().getHotStateIfAvailable().getValue();
                    }
                    if (state != -1) {
                        ArrayList<MemberItem> selectedMemberList = new ArrayList<>();
                        // The state is changed on the shared MemberItem objects first, so
                        // memberList holds the new value before the server replies.
                        for (int i = 0; i < filteredMemberList.size(); i++) {
                            MemberItem memberItem = filteredMemberList.get(i);
                            if ( memberItem.isChecked() ) {
                                memberItem.setState(state);
                                selectedMemberList.add(memberItem);
                            }
                        }

                        // Clicking the edit toggle leaves edit mode, which unchecks the items.
                        // That is why selectedMemberList has to be collected before this call.
                        parentView.findViewById(R.id.view_action).performClick();
                        modifyMembers(selectedMemberList);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    onError();
                }
            }
        });
        // Works like the button above, but uses the state returned by getParkedStateIfAvailable.
        RelativeLayout memberListEditModeMarkParkedB = parentView.findViewById(R.id.memberListEditModeMarkParkedB);
        memberListEditModeMarkParkedB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                try {
                    int state = -1;
                    if (ProspectStateHelper.getInstance() != null && ProspectStateHelper.getInstance().getParkedStateIfAvailable() != null) {
                        state = ProspectStateHelper.getInstance().getParkedStateIfAvailable().getValue();
                    }
                    if (state != -1) {
                        ArrayList<MemberItem> selectedMemberList = new ArrayList<>();
                        for (int i = 0; i < filteredMemberList.size(); i++) {
                            MemberItem memberItem = filteredMemberList.get(i);
                            if ( memberItem.isChecked() ) {
                                memberItem.setState(state);
                                selectedMemberList.add(memberItem);
                            }
                        }

                        parentView.findViewById(R.id.view_action).performClick();
                        modifyMembers(selectedMemberList);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    onError();
                }
            }
        });

        // Deletes the checked visible members after a confirmation. The prompt depends on whether
        // every visible member is checked.
        RelativeLayout memberListEditModeDeleteB = parentView.findViewById(R.id.memberListEditModeDeleteB);
        memberListEditModeDeleteB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                final ArrayList<MemberItem> changedMembersToDeleteList = new ArrayList<>();
                final ArrayList<MemberItem> removeL = new ArrayList<>();
                boolean isAllChecked = true;
                // isAllChecked starts true and is cleared by the first unchecked item. With an
                // empty or null list the loop never runs, so the delete-all prompt is shown and
                // confirming it sends an empty id list.
                if (filteredMemberList != null && filteredMemberList.size() > 0 ) {
                    for (int i = 0; i < filteredMemberList.size(); i++) {
                        MemberItem memberItem = filteredMemberList.get(i);
                        if (memberItem.isChecked()) {
                            changedMembersToDeleteList.add(memberItem);
                            removeL.add(memberItem);
                        } else {
                            isAllChecked = false;
                        }
                    }
                }

                if ( isAllChecked ) {
                    Lib.ShowAlertDialog(activity, null,
                            LocStringUtil.getString(activity, R.string.CONFIRM_DELETE_ALL_PROSPECTS),
                            LocStringUtil.getString(activity, R.string.YES_LBL_TAG),
                            LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // In bulk delete the members are removed locally before the
                                    // request is sent. onDeletedMembers then finds nothing left to
                                    // remove and only re-runs applyFilter.
                                    memberList.removeAll(removeL);
                                    filteredMemberList.removeAll(removeL);
                                    parentView.findViewById(R.id.view_action).performClick();
                                    ((Dialog) v.getTag()).cancel();
                                    deleteMembers(changedMembersToDeleteList);
                                }
                            }, null);
                } else {
                    // Both messages use the pattern "%s %s %s?" with the confirm text, the count
                    // and a lowercased noun. For example, three checked items use MEMBERS_TAG as
                    // the noun, while one item keeps message01 with PROSPECT2_LBL_TAG.
                    String message01 = String.format("%s %s %s?",
                            LocStringUtil.getString(activity,
                                    R.string.DELETE_CONFIRM_MSG_TAG), removeL.size(),
                            LocStringUtil.getString(activity, R.string.PROSPECT2_LBL_TAG).toLowerCase());
                    String message02 = message01;
                    if (removeL.size() > 1) {
                        message02 = String.format("%s %s %s?",
                                LocStringUtil.getString(activity, R.string.DELETE_CONFIRM_MSG_TAG),
                                removeL.size(),
                                LocStringUtil.getString(activity, R.string.MEMBERS_TAG).toLowerCase());
                    }
                    // If some but none of the visible members are checked, no dialog is shown and
                    // nothing is deleted.
                    if (removeL.size() > 0) {
                        Lib.ShowAlertDialog(activity,
                                null,
                                message02,
                                LocStringUtil.getString(activity, R.string.YES_LBL_TAG),
                                LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        memberList.removeAll(removeL);
                                        filteredMemberList.removeAll(removeL);
                                        parentView.findViewById(R.id.view_action).performClick();
                                        ((Dialog) v.getTag()).cancel();
                                        deleteMembers(changedMembersToDeleteList);
                                    }
                                }, null);
                    }
                }
            }
        });

        // Detects the soft keyboard by measuring how much of the root view the visible window
        // frame leaves uncovered.
        treeObserver =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (parentView != null) {
                            Rect r = new Rect();
                            parentView.getWindowVisibleDisplayFrame(r);
                            int screenHeight = parentView.getRootView().getHeight();
                            // Find the height of the hidden part that shows that your app's view has been covered
                            int hiddenPartHeight = screenHeight - (r.bottom - r.top);
                            // The search toolbar is looked up under memberViewEditRL, and under
                            // memberViewSubMainList2RL when the first is absent. If neither
                            // contains it, only the bottom toolbar and keyboardIsOpen are updated.
                            RelativeLayout relativeLayoutP = (RelativeLayout) parentView.findViewById(R.id.memberViewEditRL);
                            if (relativeLayoutP == null) {
                                relativeLayoutP = (RelativeLayout) parentView.findViewById(R.id.memberViewSubMainList2RL);
                            }
                            LinearLayout linearLayout = null;
                            if (relativeLayoutP != null) {
                                linearLayout = (LinearLayout) relativeLayoutP.findViewById(R.id.rl_search_toolbar);
                            }

                            // More than 500 px hidden counts as an open keyboard. For example, a
                            // 2000 px root with a visible frame of 1200 px hides 800 px and counts
                            // as open. The edit toggle is disabled while the keyboard is up.
                            if (hiddenPartHeight > 500) {
                                if (!keyboardIsOpen) {
                                    shouldHideBottomToolbar(true, MemberListFragment.this);
                                    if (linearLayout != null) {
                                        buttonCancelEdit.setEnabled(false);
                                        linearLayout.setVisibility(View.VISIBLE);
                                    }
                                    keyboardIsOpen = true;
                                }
                            } else {
                                if (keyboardIsOpen) {
                                    if (linearLayout != null) {
                                        buttonCancelEdit.setEnabled(true);
                                        linearLayout.setVisibility(View.GONE);
                                    }
                                    shouldHideBottomToolbar(false, MemberListFragment.this);
                                    keyboardIsOpen = false;
                                }
                            }
                        }
                    }
                };
        // This is removed again in onDestroyView; otherwise it would keep firing against a
        // detached view.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        // Register to receive messages when user grant permissions
        onPermissionGranted =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // After CALL_PHONE is granted, the call is placed again. The open member's
                        // number is preferred, and the globally stored number is the fallback.
                        // activity is checked because onDestroyView clears it; a screen on top
                        // places its own call.
                        if (intent.hasExtra("MSG_PERMISSION_NAME")) {
                            // The extra holds an array of permission names; only CALL_PHONE
                            // triggers an action here.
                            String[] permissions = intent.getStringArrayExtra("MSG_PERMISSION_NAME");
                            if ( permissions != null ) {
                                for (String permission : permissions) {
                                    if (activity != null && FragmentUtil.amITop(activity, MemberListFragment.this)) {
                                        if (permission.equals(Manifest.permission.CALL_PHONE)) {
                                            if (detailMember != null && detailMember.getTelephone() != null && detailMember.getTelephone().length() > 0) {
                                                Lib.callPhoneIntent(activity, detailMember.getTelephone());
                                            } else {
                                                if (Globals.callPhoneIntentPhoneStr != null) {
                                                    Lib.callPhoneIntent(activity, Globals.callPhoneIntentPhoneStr);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
        // This is a local broadcast registered against activity. onDestroyView unregisters it
        // before activity is cleared.
        IntentFilter onPermissionGrantedFilter = new IntentFilter("MSG_PERMISSION_GRANTED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onPermissionGranted, onPermissionGrantedFilter);

        // Show help view
        HelpViewFirstTimeUtil.showHelpView(activity, MemberListFragment.class.getSimpleName(), null, parentView.findViewById(R.id.ButtonTouchHelp));
        return parentView;
    }

    /**
     * Re-tints the toolbar icons on every resume, but loads the list only on the first resume
     * after the view is built.
     */
    @Override
    public void onResume() {
        super.onResume();
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        if (firstOnResume) {
            firstOnResume = false;
            boolean showLoading = false;
            // When a member id is waiting, a progress indicator is shown. displayMemberDetails
            // removes it once the list arrives, and onFailureResponse removes it if the request
            // fails.
            if (memberId != -1) {
                showLoading = true;
                Lib.ShowProgress(activity);
            }
            // showLoading is passed as refresh, and getMembersMessage negates it for enqueue's
            // second argument.
            getMembersMessage(showLoading);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the context is not a FragmentActivity, activity stays null, and onCreateView would
        // then fail on its first use.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * The order matters. The receiver is unregistered and the casts to StartupActivity are made
     * while activity is still set. Pending requests are stopped before the references their
     * callbacks use are nulled. super.onDestroyView runs last.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPermissionGranted);
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);

        if (serviceApiHelperGetMembersList != null) {
            serviceApiHelperGetMembersList.stopCall();
        }
        if (serviceApiHelperDeleteMembers != null) {
            serviceApiHelperDeleteMembers.stopCall();
        }
        if (serviceApiHelperModifyMembers != null) {
            serviceApiHelperModifyMembers.stopCall();
        }
        ((StartupActivity) activity).clearViewInRightMenu();

        memberList = null;
        filteredMemberList = null;
        addHistories = null;
        languagesArray = null;
        countriesArray = null;
        drawableClose = null;
        etSearch = null;
        textCancelEdit = null;
        rightActionParentView = null;
        buttonCancelEdit = null;
        txtRightAction = null;
        tvTitle = null;
        recyclerView = null;
        flagBaseUrl = null;
        detailMember = null;
        tempFilterByState = null;
        filterByState = null;
        sortBy = null;
        adapterFilter = null;
        adapterSort = null;
        adapter = null;
        serviceApiHelperGetMembersList = null;
        serviceApiHelperDeleteMembers = null;
        serviceApiHelperModifyMembers = null;
        activity = null;
        onPermissionGranted = null;
        treeObserver = null;
        bottomSheetDialog = null;
        parentView = null;

        super.onDestroyView();
    }

    /**
     * In edit mode, Back clicks the toggle to leave edit mode and stay on the screen; otherwise it
     * refreshes the rows and removes this fragment through FragmentUtil.
     */
    @Override
    public void onBackPressed() {
        if (editModeEnabled) {
            buttonCancelEdit.performClick();
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            FragmentUtil.remove(activity);
        }
    }

    /**
     * Reads the mode from the current resources rather than from newConfig. Both night and day
     * values rerun handleDarkMode, while an undefined mode changes nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int nightModeFlags = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each action value maps to one handler; a value not listed here is ignored.
     */
    @Override
    public void onMember(MemberItem memberItem, int position, MemberListAdapter.MemberActions memberActions) {
        if (memberActions == MemberListAdapter.MemberActions.DELETE_MEMBER) {
            deleteMember(memberItem);
        } else if (memberActions == MemberListAdapter.MemberActions.SHOW_DETAILS) {
            showMemberDetail(memberItem);
        } else if (memberActions == MemberListAdapter.MemberActions.SHOW_SHARE) {
            showShareDialog(memberItem);
        } else if (memberActions == MemberListAdapter.MemberActions.CHECK) {
            setMemberChecked(memberItem, position);
        } else if (memberActions == MemberListAdapter.MemberActions.SET_FOLLOW_UP) {
            showDateTimeSliderDialog(memberItem);
        } else if (memberActions == MemberListAdapter.MemberActions.CHANGE_STATE) {
            showProspectStateDialog(memberItem);
        } else if (memberActions == MemberListAdapter.MemberActions.CHANGED_SELECTED_POS) {
            changeSelectedPos(position);
        }
    }

    /**
     * Re-tints the toolbar, rebuilds the filter icons and rebinds both row lists so they pick up
     * the new mode's colors, then reapplies alpha and accent text colors.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        changeFilterIconsInDarkMode();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (adapterSort != null) {
            adapterSort.notifyDataSetChanged();
        }

        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        setDarkModeColors();
    }

    /**
     * The field is looked up again by id and shadows the etSearch member. The keyboard is hidden
     * before the list is filtered.
     */
    private void performSearch() {
        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearch);
        applyFilter();
    }

    /**
     * Clearing the text first makes the following applyFilter show all members that pass the state
     * filter.
     */
    private void cancelSearch() {
        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        etSearch.setText("");
        enableSearch(false);
        applyFilter();
    }

    /**
     * setFilter and setSort build or refresh the two menu lists before the view is handed over.
     * Row clicks only change the temp values; nothing is applied until one of the two buttons is
     * pressed.
     */
    private void openFilterSortMenu() {
        setFilter();
        setSort();

        View.OnClickListener actionBLCB = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterByState = tempFilterByState;
                // tempSortBy is a row index. setSort builds row i from MemberSortType.of(i), so
                // of() turns the index back into the same sort type.
                sortBy = Types.MemberSortType.of(tempSortBy);
                applyFilter();
                closeFilterSortMenu();
            }
        };
        View.OnClickListener actionBRCB = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The right button resets to no filter and last-name sort. Because the sort row
                // index equals the sort value, setSelectedPos(sortBy.getValue()) highlights the
                // matching row.
                filterByState = null;
                adapterFilter.setSelectedPos(0);
                sortBy = Types.MemberSortType.MEMBER_SORT_LAST_NAME;
                adapterSort.setSelectedPos(sortBy.getValue());
                applyFilter();
                closeFilterSortMenu();
            }
        };

        ((StartupActivity)activity).setViewInRightMenu(rightActionParentView, actionBLCB, actionBRCB);
        ((StartupActivity)activity).openRightMenu();

        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearch);
    }

    private void closeFilterSortMenu() {
        ((StartupActivity)activity).closeRightMenu(null);
    }

    /**
     * Rebuilds the filter icons with the no-filter icon first, then one icon per available state
     * that has an image URL or a drawable. A state with neither adds no icon.
     */
    private void changeFilterIconsInDarkMode() {
        if (adapterFilter != null) {
            ArrayList<SelectableListAdapter.ListItemIcons> filterIconList = new ArrayList<>();
            filterIconList.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_x, Color.BLACK));
            ArrayList<ProspectState> prospectStates = ProspectStateHelper.getInstance().getAvailableStates();
            for (int i = 0; i < prospectStates.size(); i++) {
                ProspectState prospectState = prospectStates.get(i);
                if (prospectState.getImage() != null) {
                    filterIconList.add(new SelectableListAdapter.ListItemIcons(prospectState.getImage()));
                } else if (prospectState.getImageDrawable() != -1) {
                    filterIconList.add(new SelectableListAdapter.ListItemIcons(prospectState.getImageDrawable(), false));
                }
            }
            adapterFilter.setItemIcons(filterIconList);
        }
    }

    /**
     * position indexes filteredMemberList, which is the list the adapter shows, so it stays
     * aligned with the adapter's row positions.
     */
    private void setMemberChecked(MemberItem memberItem, int position) {
        filteredMemberList.set(position, memberItem);
    }

    /**
     * Rebuilds filteredMemberList in three steps: name search, then state filter, then sort. It
     * then hands the list to the adapter and toggles the empty view. The input memberList is never
     * changed.
     */
    private void applyFilter() {
        filteredMemberList.clear();

        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        // The search is case-insensitive on the trimmed text. "ann sm" matches "Anna Smith",
        // because the joined name "ANNA SMITH" contains "ANN SM".
        String searchBy = etSearch.getText().toString().trim().toUpperCase();

        if (searchBy.length() > 0) {
            for (MemberItem item : memberList) {
                String name = "";
                // A missing first name leaves a leading space, so a member with only the last name
                // "Smith" is matched against " Smith"; a missing last name leaves just the first
                // name.
                if (item.getFirstName() != null) {
                    name = item.getFirstName();
                }
                if (item.getLastName() != null) {
                    name = name + " " + item.getLastName();
                }
                if (name.toUpperCase().contains(searchBy)) {
                    filteredMemberList.add(item);
                }
            }
        } else {
            filteredMemberList.addAll(memberList);
        }

        // Items are kept only if their state value equals the filter's value. Removal goes through
        // a separate list because removing from a list during a for-each loop over it would throw
        // ConcurrentModificationException.
        if (filterByState != null) {
            ArrayList<MemberItem> itemsToRemove = new ArrayList<>();
            for (MemberItem item : filteredMemberList) {
                if (item.getState() != filterByState.getValue()) {
                    itemsToRemove.add(item);
                }
            }
            filteredMemberList.removeAll(itemsToRemove);
        }

        // First name and activity have their own comparators; every other value except MAX_VALUE
        // falls through to MemberItemComparator.
        if (sortBy != Types.MemberSortType.MEMBER_SORT_MAX_VALUE) {
            if (sortBy == Types.MemberSortType.MEMBER_SORT_FIRST_NAME) {
                Collections.sort(filteredMemberList, new MemberItemComparatorFirstName());
            } else if (sortBy == Types.MemberSortType.MEMBER_SORT_ACTIVITY) {
                Collections.sort(filteredMemberList, new MemberItemComparatorActivity());
            } else {
                Collections.sort(filteredMemberList, new MemberItemComparator());
            }
        }
        // The adapter receives the same list instance every time, so later clear and add calls on
        // filteredMemberList change what it holds.
        adapter.setMemberList(filteredMemberList);

        View emptyView = parentView.findViewById(R.id.empty_view);
        if (filteredMemberList.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The search toolbar's buttons use these names and simply forward to the search methods above.
     */
    private void keyboardToolbarSearchSearchCB() {
        performSearch();
    }

    private void keyboardToolbarSearchCloseCB() {
        cancelSearch();
    }

    private void showProspectStateDialog(MemberItem memberItem) {
        showChangeProspectStateDialog(memberItem);
    }

    /**
     * Scrolls the list smoothly so the adapter's newly selected row comes into view.
     */
    private void changeSelectedPos(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    /**
     * Turning search on only blocks the filter/sort row. Turning it off hides the keyboard and
     * makes that row clickable again.
     */
    private void enableSearch(boolean isEnabled) {
        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        LinearLayout actionLayout = parentView.findViewById(R.id.ll_right_action);
        if (isEnabled) {
            actionLayout.setClickable(false);
        } else {
            Lib.hideSoftKeyboard(activity, etSearch);
            actionLayout.setClickable(true);
        }
    }

    /**
     * Builds the filter list on the first call, with "no filter" at row 0 and each available state
     * at row i+1. Later calls only refresh the icons and, when needed, the highlighted row.
     */
    private void setFilter() {
        if (adapterFilter == null) {
            ArrayList<String> filterList = new ArrayList<>();
            ArrayList<SelectableListAdapter.ListItemIcons> filterIconList = new ArrayList<>();
            filterList.add(LocStringUtil.getString(activity, R.string.NO_FILTER_LBL_TAG).toUpperCase());
            filterIconList.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_x, Color.BLACK));
            final ArrayList<ProspectState> prospectStates = ProspectStateHelper.getInstance().getAvailableStates();
            for (int i = 0; i < prospectStates.size(); i++) {
                ProspectState prospectState = prospectStates.get(i);
                filterList.add(prospectState.getLabel());
                if (prospectState.getImage() != null) {
                    filterIconList.add(new SelectableListAdapter.ListItemIcons(prospectState.getImage()));
                } else if (prospectState.getImageDrawable() != -1) {
                    filterIconList.add(new SelectableListAdapter.ListItemIcons(prospectState.getImageDrawable(), false));
                }
            }

            RecyclerView recyclerView = rightActionParentView.findViewById(R.id.rv_filter);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
            if (dividerDrawable != null) {
                dividerItemDecoration.setDrawable(dividerDrawable);
            }
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            // Row 0 is preselected, which matches filterByState being null at first.
            adapterFilter = new SelectableListAdapter(filterList, null, filterIconList,0);
            adapterFilter.setNewColors(-2,-1, -1, Branding.appDefaultColorDark, -1, Color.BLACK, -1);
            adapterFilter.setListener(new SelectableListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int position, int prevSelectedPos) {
                    adapterFilter.setSelectedPos(prevSelectedPos);

                    // Rows map to states shifted by one. For example, row 2 selects
                    // prospectStates.get(1). The list used here is the one captured when the
                    // adapter was built.
                    if (position == 0) {
                        tempFilterByState = null;
                    } else {
                        tempFilterByState = prospectStates.get(position - 1);
                    }
                }
            });
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setAdapter(adapterFilter);
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        }
        else {
            // If the last menu session changed the pending filter without applying it, the
            // highlight moves back to the applied filter.
            if (tempFilterByState != filterByState) {
                changeFilterIconsInDarkMode();
                if (filterByState == null) {
                    adapterFilter.setSelectedPos(0);
                } else {
                    // The row is the applied state's index among the available states plus 1. If
                    // the state is not in that list, indexOf gives -1 and row 0 ("no filter") is
                    // highlighted.
                    adapterFilter.setSelectedPos(ProspectStateHelper.getInstance().getAvailableStates().indexOf(ProspectStateHelper.getInstance().getProspectStateByValue(filterByState.getValue())) + 1);
                }
            } else {
                changeFilterIconsInDarkMode();
            }
        }
    }

    /**
     * One row is created per sort value from 0 up to, but not including, MEMBER_SORT_MAX_VALUE, so
     * each row index equals its sort value. Later calls restore the applied sort's row if an
     * unapplied pick is still selected.
     */
    private void setSort() {
        if (adapterSort == null) {
            ArrayList<String> sortList = new ArrayList<>();
            for (int i = 0; i < Types.MemberSortType.MEMBER_SORT_MAX_VALUE.getValue(); i++) {
                sortList.add(Types.MemberSortType.of(i).getString(activity));
            }

            RecyclerView recyclerView = rightActionParentView.findViewById(R.id.rv_sort);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
            if (dividerDrawable != null) {
                dividerItemDecoration.setDrawable(dividerDrawable);
            }
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            adapterSort = new SelectableListAdapter(sortList, null, null, 0);
            adapterSort.setListener(new SelectableListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int position, int prevSelectedPos) {
                    adapterSort.setSelectedPos(prevSelectedPos);
                    // The click only stores the row index; openFilterSortMenu's left button turns
                    // it into sortBy.
                    tempSortBy = position;
                }
            });

            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setAdapter(adapterSort);
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        } else if (tempSortBy != sortBy.getValue()){
            adapterSort.setSelectedPos(sortBy.getValue());
        }
    }

    /**
     * Opens the media grid for this member and reloads the whole list from the server when that
     * screen closes.
     */
    private void viewMemberShare(MemberItem memberItem) {
        MediaGridFragment fragment = MediaGridFragment.newInstance("1", null, Globals.getTitleForUrlIcon(activity, "media"), LocStringUtil.getString(activity, R.string.NEW_MEMBER_LBL_TAG), memberItem, true);
        fragment.setListener(new MediaGridFragment.MediaGridViewListener() {

            @Override
            public void onClosedView() {
                getMembersMessage(true);
            }
        });
        FragmentUtil.add(activity, fragment, true);
    }

    /**
     * Stores the member for the permission receiver and gives the details screen the cached
     * histories, languages, countries, flag URL and transparency flag. The screen's callbacks
     * update the list here.
     */
    private void showMemberDetail(MemberItem memberItem) {
        detailMember = memberItem;

        MemberDetailsFragment memberDetailsFragment = MemberDetailsFragment.newInstance(memberItem, addHistories, languagesArray, countriesArray, flagBaseUrl, showProspectTransparency);
        memberDetailsFragment.setListener(new MemberDetailsFragment.MemberDetailsFragmentListener() {
            @Override
            public void onMemberUpdated(MemberItem memberItem1) {
                onMemberChanged(memberItem1);
            }

            @Override
            public void onMemberUpdatedReminder(int memberId1, Calendar dateTime) {
                onMemberChangedReminder(memberId1, dateTime);
            }

            @Override
            public void onMemberDeleted(MemberItem deletedMember) {
                onDeletedMember(deletedMember);
            }
        });

        FragmentUtil.add(activity, memberDetailsFragment, true);
    }

    /**
     * Builds the member action sheet. Call and text get listeners only when a telephone number is
     * present, and email only when an address is present; otherwise their icons and labels are
     * greyed and tapping does nothing.
     */
    private void showShareDialog(final MemberItem member) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.view_member_popup_menu, null);
        Button memberListMoreCallB = view.findViewById(R.id.memberListMoreCallB);
        Button memberListMoreTextB = view.findViewById(R.id.memberListMoreTextB);
        Button memberListMoreEmailB = view.findViewById(R.id.memberListMoreEmailB);
        ImageView memberListMoreShareIV =  view.findViewById(R.id.memberListMoreShareIV);
        ImageView memberListMoreDetailIV = view.findViewById(R.id.memberListMoreDetailIV);
        ImageView memberListMoreReminderIV = view.findViewById(R.id.memberListMoreReminderIV);
        ImageView memberListMoreDeleteIV = view.findViewById(R.id.memberListMoreDeleteIV);

        ImageViewCompat.setImageTintList(memberListMoreShareIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(memberListMoreDetailIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(memberListMoreReminderIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(memberListMoreDeleteIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        int disabledColor = ContextCompat.getColor(activity, R.color.color_state_1);

        if (member.getTelephone() != null && member.getTelephone().length() > 0) {
            memberListMoreCallB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recorded so that, if the call first requires the CALL_PHONE permission, the
                    // receiver can place the call to this member once it is granted.
                    detailMember = member;
                    Lib.callPhoneIntent(activity, member.getTelephone());
                    bottomSheetDialog.dismiss();
                }
            });
            memberListMoreTextB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Lib.sendTextIntent(activity, member.getTelephone());
                    bottomSheetDialog.dismiss();
                }
            });
        } else {
            ImageView callIV = view.findViewById(R.id.memberDetailHeaderCallIV);
            TextView callTV = view.findViewById(R.id.memberDetailHeaderTextTV);
            ImageViewCompat.setImageTintList(callIV, ColorStateList.valueOf(disabledColor));
            callTV.setTextColor(disabledColor);

            ImageView textIV = view.findViewById(R.id.memberDetailHeaderTextIV);
            TextView textTV = view.findViewById(R.id.memberDetailHeaderCallTV);
            ImageViewCompat.setImageTintList(textIV, ColorStateList.valueOf(disabledColor));
            textTV.setTextColor(disabledColor);
        }
        if (member.getEmail() != null && member.getEmail().length() > 0) {
            memberListMoreEmailB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Lib.sendEmailIntent(activity, member.getEmail());
                    bottomSheetDialog.dismiss();
                }
            });
        } else {
            ImageView emailIV = view.findViewById(R.id.memberDetailHeaderEmailIV);
            TextView emailTV = view.findViewById(R.id.memberDetailHeaderEmailTV);
            ImageViewCompat.setImageTintList(emailIV, ColorStateList.valueOf(disabledColor));
            emailTV.setTextColor(disabledColor);
        }

        // The share, details, reminder and delete rows are always active, and each one dismisses
        // the sheet after starting its action.
        RelativeLayout shareRowRL = view.findViewById(R.id.memberListMoreShareRL);
        TextView shareRowTV = view.findViewById(R.id.memberListMoreShareTV);
        Lib.setDarkModeBackgroundColor(activity, shareRowRL);
        Lib.setDarkModeTextColor(activity, shareRowTV);
        shareRowRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewMemberShare(member);
                bottomSheetDialog.dismiss();
            }
        });
        RelativeLayout detailRowRL = view.findViewById(R.id.memberListMoreDetailRL);
        TextView detailRowTV = view.findViewById(R.id.memberListMoreDetailTV);
        Lib.setDarkModeBackgroundColor(activity, detailRowRL);
        Lib.setDarkModeTextColor(activity, detailRowTV);
        detailRowRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMemberDetail(member);
                bottomSheetDialog.dismiss();
            }
        });
        RelativeLayout reminderRowRL = view.findViewById(R.id.memberListMoreReminderRL);
        TextView reminderRowTV = view.findViewById(R.id.memberListMoreReminderTV);
        Lib.setDarkModeBackgroundColor(activity, reminderRowRL);
        Lib.setDarkModeTextColor(activity, reminderRowTV);
        reminderRowRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimeSliderDialog(member);
                bottomSheetDialog.dismiss();
            }
        });
        RelativeLayout deleteRowRL = view.findViewById(R.id.memberListMoreDeleteRL);
        TextView deleteRowTV = view.findViewById(R.id.memberListMoreDeleteTV);
        Lib.setDarkModeBackgroundColor(activity, deleteRowRL);
        Lib.setDarkModeTextColor(activity, deleteRowTV);
        deleteRowRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteMember(member);
                bottomSheetDialog.dismiss();
            }
        });

        StartupActivity.setColorToImages((ViewGroup) view);
        // String concatenation turns a null name part into the text "null" in the sheet title.
        String title = member.getFirstName() + " " + member.getLastName();
        bottomSheetDialog = new CustomBottomSheetGenericView(activity, title, view);
        bottomSheetDialog.show();
    }

    /**
     * Sets the accent text colors again, as onCreateView did, so they follow the current mode.
     */
    private void setDarkModeColors(){
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        textCancelEdit.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
    }

    /**
     * Caches the whole response and then updates the screen. The order matters:
     * ProspectStateHelper must be initialised before displayMemberDetails and applyFilter use it.
     */
    private void showMembersList(MembersResponse dataObject) {
        memberList = dataObject.getMembers();

        Collections.sort(memberList, new MemberItemComparator());
        showProspectTransparency = false;
        // The response sends this flag as an int; only 1 turns it on.
        if (dataObject.getShowProspectTransparency() == 1) {
            showProspectTransparency = true;
        }
        flagBaseUrl = dataObject.getFlagBaseUrl();
        ArrayList<ProspectState> prospectStates = dataObject.getProspectStates();

        // An empty or missing state list keeps whatever ProspectStateHelper held before.
        if (prospectStates != null && prospectStates.size() > 0) {
            ProspectStateHelper.init(prospectStates);
        }
        try {
            countriesArray = dataObject.getCountries();
        } catch (Exception e) {
            countriesArray = null;
        }

        try {
            languagesArray = dataObject.getLanguages();
        } catch (Exception e) {
            languagesArray = null;
        }

        addHistories = null;
        // A null history list makes the ArrayList copy constructor throw NullPointerException;
        // that is caught and leaves addHistories null.
        try {
            List<HistoryItemAdd> tempAddHistories = dataObject.getAddHistories();
            addHistories = new ArrayList<HistoryItemAdd>(tempAddHistories);
            Collections.sort(addHistories, new Comparator<HistoryItemAdd>() {
                @Override
                public int compare(HistoryItemAdd o1, HistoryItemAdd o2) {
                    return o1.sequence - o2.sequence;
                }
            });
        } catch (Exception e) {
            addHistories = null;
        }

        // Opens the pending member once. Resetting memberId afterwards means later reloads, such
        // as the one after the media grid closes, do not open it again, and an id that was not
        // found is dropped.
        displayMemberDetails(memberId);
        memberId = -1;

        // The edit toolbar's two icons come from the matching states' image URL, or otherwise from
        // their drawable resource, loaded through Picasso.
        ImageView ivEditHot = parentView.findViewById(R.id.iv_edit_hot);
        ProspectState prospectStateHot = ProspectStateHelper.getInstance().getHotStateIfAvailable();
        if (prospectStateHot != null) {
            if (prospectStateHot.getImage() != null) {
                Picasso.get().load(prospectStateHot.getImage()).into(ivEditHot);
            } else if (prospectStateHot.getImageDrawable() != -1) {
                Picasso.get().load(prospectStateHot.getImageDrawable()).into(ivEditHot);
            }
        }
        ImageView ivEditParked = parentView.findViewById(R.id.iv_edit_parked);
        ProspectState prospectStateParked = ProspectStateHelper.getInstance().getParkedStateIfAvailable();
        if (prospectStateParked != null) {
            if (prospectStateParked.getImage() != null) {
                Picasso.get().load(prospectStateParked.getImage()).into(ivEditParked);
            } else if (prospectStateParked.getImageDrawable() != -1) {
                Picasso.get().load(prospectStateParked.getImageDrawable()).into(ivEditParked);
            }
        }

        // Re-applying the current search, filter and sort means a reload keeps the user's view;
        // onReady then ends the progress state started in onCreateView.
        applyFilter();

        onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content)});
    }

    /**
     * Does nothing for -1. Otherwise it stores the id until the member is found, removes the
     * progress indicator shown in onResume and opens the matching member, if any.
     */
    public void displayMemberDetails(int selectedMemberId) {
        if (selectedMemberId != -1) {
            memberId = selectedMemberId;

            for (MemberItem memberItem : memberList) {
                if (memberItem.getMemberId() == selectedMemberId) {
                    detailMember = memberItem;
                    memberId = -1;
                    break;
                }
            }

            // The progress indicator is removed whether or not the member was found.
            Lib.RemoveProgress();

            if (detailMember != null) {
                showMemberDetail(detailMember);
            }
        }
    }

    /**
     * Opens a date-time picker. It defaults to the member's existing reminder, or else to the
     * start of the next hour. For example, at 14:37 one hour is added to give 15:37, and the
     * minutes, seconds and milliseconds are then cleared to give 15:00.
     */
    private void showDateTimeSliderDialog(final MemberItem member) {
        Calendar defDate = Calendar.getInstance();
        if (member.getReminderScheduleDateTime() != null) {
            defDate = member.getReminderScheduleDateTime();
        } else {
            defDate.add(Calendar.HOUR, 1);
            defDate.set(Calendar.MINUTE, 0);
            defDate.set(Calendar.SECOND, 0);
            defDate.set(Calendar.MILLISECOND, 0);
        }

        Lib.showDateTimePicker(activity, defDate, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar date) {
                try {
                    // A time before now is rejected with an alert. Otherwise the reminder Calendar
                    // and its display string are set on the member and the member is sent to the
                    // server.
                    if (date.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        String dateTimeStr = Lib.DateTimeCalendarToLocalPrintable3(date) + " " + Lib.DateTimeCalendarToLocalTime2(date);
                        member.setReminderScheduleDateTime(date);
                        member.setReminderScheduleDateTimeStr(dateTimeStr);
                        modifyMember(member);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    onError();
                }
            }
            @Override
            public void onNothingSelected() { }
        });
    }

    /**
     * Lists each available state with its icon, if it has one. The clicked position indexes
     * prospectStates directly because there is no "no filter" row here. A request is sent only
     * when the state actually changes.
     */
    private void showChangeProspectStateDialog(final MemberItem member) {
        ArrayList<String> itemList = new ArrayList<>();
        final ArrayList<SelectableListAdapter.ListItemIcons> itemIconList = new ArrayList<>();
        final ArrayList<ProspectState> prospectStates = ProspectStateHelper.getInstance().getAvailableStates();
        for (int i = 0; i < prospectStates.size(); i++) {
            ProspectState prospectState = prospectStates.get(i);
            itemList.add(prospectState.getLabel());
            if (prospectState.getImage() != null) {
                itemIconList.add(new SelectableListAdapter.ListItemIcons(prospectState.getImage()));
            } else if (prospectState.getImageDrawable() != -1) {
                itemIconList.add(new SelectableListAdapter.ListItemIcons(prospectState.getImageDrawable(), false));
            }
        }

        CustomBottomSheetListView bottomSheetListDialogFragment = new CustomBottomSheetListView(activity, null, LocStringUtil.getString(activity, R.string.UPDATE_MEMBER_STATUS_LBL_TAG), itemList, null, itemIconList, false, true, false, null, new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
            @Override
            public void onItemClicked(int position) {
                try {
                    ProspectState prospectState = prospectStates.get(position);
                    if(member.getState() != prospectState.getValue()) {
                        member.setState(prospectState.getValue());
                        modifyMember(member);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (bottomSheetListDialogFragment.getAdapter() != null) {
            bottomSheetListDialogFragment.getAdapter().setNewColors(-2,-1, -1, Branding.appDefaultColorDark, -1, Color.BLACK, -1);
        }
        bottomSheetListDialogFragment.show();
    }

    /**
     * Replaces the first entry with the same member id, then refilters. If no id matches, nothing
     * is replaced but the list is still rebuilt.
     */
    private void onMemberChanged(MemberItem memberItem) {

        for(int i = 0; i < memberList.size(); i++) {
            if(memberList.get(i).getMemberId() == memberItem.getMemberId()) {
                memberList.set(i, memberItem);
                break;
            }
        }

        applyFilter();
    }

    /**
     * Called from the details screen; it updates the reminder on the matching entry in place and
     * refilters.
     */
    void onMemberChangedReminder(int memberId, Calendar dateTime) {
        for(int i = 0; i < memberList.size(); i++) {
            if(memberList.get(i).getMemberId() == memberId) {
                MemberItem memberItem = memberList.get(i);
                memberItem.setReminderScheduleDateTime(dateTime);
                memberList.set(i, memberItem);
                break;
            }
        }

        applyFilter();
    }

    /**
     * Removes the entry by equality, refilters, then pops back to this list so the details screen
     * of the deleted member closes.
     */
    private void onDeletedMember(MemberItem memberItem) {
        memberList.remove(memberItem);

        applyFilter();

        FragmentUtil.removeUntilClassName(activity, MemberListFragment.class.getSimpleName());
    }

    /**
     * Runs after the server confirms a delete. For a single delete this is where the member leaves
     * the list; bulk deletes have already been removed locally.
     */
    private void onDeletedMembers(ArrayList<MemberItem> changedMembersToDeleteList) {
        for ( MemberItem changedMemberToDelete : changedMembersToDeleteList) {
            memberList.remove(changedMemberToDelete);
        }

        applyFilter();
    }

    /**
     * While the app is visible, this ends the progress state, removes the progress indicator and
     * shows the error dialog. Otherwise it only sets pendingPop.
     */
    private void onFailureResponse() {
        try {
            if (NmApplication.isActivityVisible()) {
                onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content)});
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
     * Both the OK button and dismissing the dialog lead to backBtnCB, so any error that reaches
     * this method ends with leaving the screen.
     */
    private void onError() {
        Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.ERROR_MSG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                ((Dialog)view.getTag()).cancel();

                backBtnCB();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                backBtnCB();
            }
        });
    }

    /**
     * Requests the full member list. On success the response goes to showMembersList; message and
     * HTTP failures both go to onFailureResponse.
     */
    private void getMembersMessage(final boolean refresh) {
        Object m = MembersMessage.create();
        int msgType = 9;
        RequestObject requestObject = new RequestObject(m, msgType);
        serviceApiHelperGetMembersList = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetMembersList.enqueue(requestObject, !refresh, new ServiceApiHelper.CallBack<MembersResponse>() {
            @Override
            public void onMsgReceive(MembersResponse dataObjectInner) {
                showMembersList(dataObjectInner);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Only member ids are sent. On success the same MemberItem objects are removed from memberList
     * by onDeletedMembers.
     */
    private void deleteMembers(final ArrayList<MemberItem> changedMembersToDeleteList) {
        List<Integer> deleteMemberIds = new ArrayList<>();
        for (MemberItem deleteMemberItem : changedMembersToDeleteList) {
            deleteMemberIds.add(deleteMemberItem.getMemberId());
        }
        Object m = MemberDeleteMessage.create(deleteMemberIds);
        int msgType = 63;
        RequestObject requestObject = new RequestObject(m, msgType);
        serviceApiHelperDeleteMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject j) {
                onDeletedMembers(changedMembersToDeleteList);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Sends one request per member; each success separately replaces that member and refilters.
     */
    private void modifyMembers(List<MemberItem> members) {
        for (MemberItem member1 : members) {
            modifyMember(member1);
        }
    }

    /**
     * The caller has already changed the member object, and memberList holds that same object, so
     * the new values show even before the reply. On success onMemberChanged replaces it by id and
     * refilters.
     */
    private void modifyMember(final MemberItem member) {
        Object m = MemberModifyMessage.create(member);
        int msgType = 42;
        RequestObject requestObject = new RequestObject(m, msgType);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperModifyMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject j) {
                onMemberChanged(member);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Asks for confirmation using the member's full name. Unlike bulk delete, nothing is removed
     * locally until the server confirms through deleteMembers.
     */
    private void deleteMember(final MemberItem member) {
        String name = member.getFirstName() + " " + member.getLastName();
        String message = String.format(LocStringUtil.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), name);
        Lib.ShowAlertDialog(activity, LocStringUtil.getString(activity, R.string.DELETE_LBL_TAG), message, LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MemberItem> changedMembersToDeleteList = new ArrayList<>();
                changedMembersToDeleteList.add(member);
                deleteMembers(changedMembersToDeleteList);
                ((Dialog)v.getTag()).cancel();
            }
        }, null);
    }
}
