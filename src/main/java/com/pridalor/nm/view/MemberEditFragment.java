/*
 * Lets the user edit one member's names, phone, email, country, language, notes, prospect state
 * and follow-up reminder, and then save or delete that member through the service API. Every edit
 * goes into a second MemberItem built from the member passed in the arguments, and the passed
 * member is the baseline that decides whether leaving should prompt to save. Country and language
 * codes are shown as display names through lookup tables built from the passed lists, and turned
 * back into codes just before the modify request is built. Results reach the host through
 * MemberEditFragmentListener, set with setListener, and a global layout listener swaps toolbars
 * while the soft keyboard is open.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.palette.graphics.Palette;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.ProspectStateHelper;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.model.StringSerializable;
import com.pridalor.nm.model.message.MemberDeleteMessage;
import com.pridalor.nm.model.message.MemberModifyMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomBottomSheetListView;
import com.pridalor.nm.view.custom.CustomColor;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references, lookup tables and request helpers live from onCreateView until onDestroyView
 * clears them, so a callback that can arrive later, such as the Picasso target in setStateButton,
 * must check its view before touching it.
 */
public class MemberEditFragment  extends ExtFragment {

    /**
     * Set in onAttach only when the context is a FragmentActivity. It is used for resources,
     * dialogs and the request helpers, and it is cleared in onDestroyView.
     */
    private FragmentActivity activity;
    private AppCompatImageButton iBtnState;
    private EditText etFirstName, etLastName, etPhone, etEmail, etCountry, etLanguage, etNotes;
    private TextView followUpTX, followUpTXDate;
    /**
     * detailMember is only read: it is the baseline for hasMemberInfoChanged and for the id check
     * in onMemberChangedReminder. detailMemberToEdit collects every change and is what gets sent
     * and reported to the listener.
     */
    private MemberItem detailMember, detailMemberToEdit;
    /**
     * Both helpers are kept so that onDestroyView can call stopCall on a delete or modify request
     * that is still running.
     */
    private ServiceApiHelper serviceApiHelperDeleteMembers;
    private ServiceApiHelper serviceApiHelperModifyMembers;
    private MemberEditFragmentListener listener;
    /**
     * Each entry maps the keys "name" and "abbr" to one language's display name and code. It is
     * null when building it threw, and that hides the language row.
     */
    private ArrayList<HashMap<StringSerializable, StringSerializable>> languages;
    /**
     * Sets the order used by the keyboard toolbar's next button: first name, last name, phone,
     * email, notes.
     */
    private ArrayList<EditText> fields;
    /**
     * Maps a country code to its display name. It is null when building it threw, which hides the
     * country row and makes both lookup methods fall back to the value they were given or already
     * hold.
     */
    private HashMap<StringSerializable, StringSerializable> countries;
    private ArrayList<Language> languagesArray;
    private ArrayList<Countries> countriesArray;
    /**
     * Only set when one of the fields gains focus, never cleared on focus loss, so it always names
     * the most recently focused field.
     */
    private EditText fieldInFocus;
    private String flagBaseUrl;
    /**
     * Remembers the keyboard state seen on the last layout pass, so the toolbars are switched once
     * per open or close instead of on every layout.
     */
    private boolean keyboardIsOpen;
    private View bottomNavToolbar;
    /**
     * Held so that onDestroyView removes the same listener instance that initViews added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    private TextView tvSave;
    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the current one alive
     * until its image arrives; each setStateButton call replaces it.
     */
    private Target stateTarget;

    /**
     * Packs the member, the flag image base URL and the language and country lists into the
     * arguments bundle, under the same keys that onCreateView reads back, so they survive
     * recreation of the fragment.
     */
    public static MemberEditFragment newInstance(MemberItem member, String flagBaseUrl, ArrayList<Language> languages, ArrayList<Countries> countries) {
        Bundle args = new Bundle();
        args.putParcelable("MemberItem", member);
        args.putString("FlagBaseURL", flagBaseUrl);
        args.putParcelableArrayList("Languages", languages);
        args.putParcelableArrayList("Countries", countries);
        MemberEditFragment fragment = new MemberEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout and reads the arguments before calling initViews, because initViews
     * needs parentView, detailMember and both lists to be in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_member_edit, container, false);
        onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.memberDetailSendsendInvitationFormId)});
        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        Bundle bundle = getArguments();
        if (bundle != null) {
            detailMember = bundle.getParcelable("MemberItem");
            flagBaseUrl = bundle.getString("FlagBaseURL");
            languagesArray = bundle.getParcelableArrayList("Languages");
            countriesArray = bundle.getParcelableArrayList("Countries");
        }
        initViews();
        return parentView;
    }

    /**
     * Removes the layout listener first, while parentView is still set, and calls stopCall on any
     * request helper that was created. Then it drops every view and data reference before the
     * superclass call.
     */
    @Override
    public void onDestroyView() {
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
        if(serviceApiHelperDeleteMembers != null){
            serviceApiHelperDeleteMembers.stopCall();
        }
        if(serviceApiHelperModifyMembers != null){
            serviceApiHelperModifyMembers.stopCall();
        }
        countries = null;
        languages = null;
        languagesArray = null;
        countriesArray = null;
        fields = null;
        flagBaseUrl = null;
        iBtnState = null;
        fieldInFocus = null;
        etFirstName = null;
        etLastName = null;
        etPhone = null;
        etEmail = null;
        etCountry = null;
        etLanguage = null;
        etNotes = null;
        followUpTX = null;
        followUpTXDate = null;
        bottomNavToolbar = null;
        detailMember = null;
        detailMemberToEdit = null;
        activity = null;
        listener = null;
        treeObserver = null;
        serviceApiHelperDeleteMembers = null;
        serviceApiHelperModifyMembers = null;
        tvSave = null;
        parentView = null;
        super.onDestroyView();
    }

    /**
     * With unsaved changes, asks whether to save. Yes runs validation and the modify request, and
     * the screen closes only after a successful reply; if validation fails, the screen stays open
     * with the error alert. No leaves at once. Each button reads its Dialog from the clicked
     * view's tag so it can cancel it. Without changes the screen is left straight away.
     */
    @Override
    public void onBackPressed() {
        if(hasMemberInfoChanged()) {
            Lib.ShowAlertDialog(getActivity(),
                    null,
                    LocStringUtil.getString(getActivity(), R.string.SAVE_CHANGES_MSG),
                    LocStringUtil.getString(getActivity(),R.string.YES_LBL_TAG),
                    LocStringUtil.getString(getActivity(),R.string.NO_LBL_TAG),
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            sendMemberModifyMsg();
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();
                        }
                    },
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            onBack();
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();
                        }
                    });
        }
        else {
            onBack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * Reads the night-mode bits from the current resources configuration, not from newConfig.
     * Whenever they are explicitly day or night rather than undefined, the colours are reapplied
     * before the superclass handles the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int nightModeFlags = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO
                || nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds the views, builds both lookup tables, installs the keyboard listener, applies
     * branding, fills the fields from detailMemberToEdit and wires every button. It must run after
     * parentView, detailMember and the two lists are set, as onCreateView arranges.
     */
    private void initViews() {
        Button btnLeft = (Button) parentView.findViewById(R.id.btn_left);
        Button btnRight = (Button) parentView.findViewById(R.id.btn_right);
        View buttonTouchHelp = parentView.findViewById(R.id.ButtonTouchHelp);
        View header = parentView.findViewById(R.id.header);
        View navigationToolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView hamburgerImage = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
        ImageView buttonHelp = (ImageView) parentView.findViewById(R.id.ButtonHelp);
        tvSave = (TextView) parentView.findViewById(R.id.tv_label);
        View viewBack = parentView.findViewById(R.id.view_back);
        View viewAction = parentView.findViewById(R.id.view_action);
        Button followUpButton = (Button)parentView.findViewById(R.id.memberDetailEditContactFollowUpB);
        View deleteButton = parentView.findViewById(R.id.memberDetailEditDeleteB);
        etFirstName = (EditText)parentView.findViewById(R.id.memberDetailFirstNameET);
        etLastName = (EditText)parentView.findViewById(R.id.memberDetailLastNameET);
        iBtnState = (AppCompatImageButton)parentView.findViewById(R.id.memberDetailEditHeaderStateIV);
        etPhone = (EditText)parentView.findViewById(R.id.memberDetailEditContactPhoneET);
        etEmail = (EditText)parentView.findViewById(R.id.memberDetailEditContactEmailET);
        followUpTX = (TextView)parentView.findViewById(R.id.memberDetailEditContactFollowUpTV);
        followUpTXDate = (TextView)parentView.findViewById(R.id.memberDetailEditContactFollowUpTVDate);

        TextView tvCountry = (TextView)parentView.findViewById(R.id.memberDetailEditLocationCountryTV);
        etCountry = (EditText)parentView.findViewById(R.id.memberDetailEditLocationCountryET);
        Button btnCountry = (Button)parentView.findViewById(R.id.memberDetailEditLocationCountryB);

        TextView tvLanguage = (TextView)parentView.findViewById(R.id.memberDetailEditLocationLanguageTV);
        etLanguage = (EditText)parentView.findViewById(R.id.memberDetailEditLocationLanguageET);
        Button btnLanguage = (Button)parentView.findViewById(R.id.memberDetailEditLocationLanguageB);

        etNotes = (EditText)parentView.findViewById(R.id.memberDetailEditNotesET);
        bottomNavToolbar = parentView.findViewById(R.id.rl_search_toolbar);

        // Edits go into this second MemberItem built from detailMember, so detailMember stays
        // available for the comparison in hasMemberInfoChanged.
        detailMemberToEdit = new MemberItem(detailMember);

        // A missing list makes the loop throw, and countries then becomes null instead of staying
        // empty. Duplicate codes keep the name that was put last.
        try {
            countries = new HashMap<>();
            for (int i=0; i< countriesArray.size(); i++){
                countries.put(new StringSerializable(countriesArray.get(i).getAbbr()), new StringSerializable(countriesArray.get(i).getName()));
            }
        }
        catch (Exception e){
            countries = null;
        }
        // Uses the same fallback as the countries table: any exception leaves languages null
        // rather than partly filled, so the language row is hidden.
        try {
            languages = new ArrayList<HashMap<StringSerializable, StringSerializable>>();
            for (int i=0; i< languagesArray.size(); i++){
                HashMap<StringSerializable, StringSerializable> language = new HashMap<StringSerializable, StringSerializable>();
                language.put(new StringSerializable("name"), new StringSerializable(languagesArray.get(i).getName()));
                language.put(new StringSerializable("abbr"), new StringSerializable(languagesArray.get(i).getAbbr()));
                languages.add(language);
            }
        }
        catch (Exception e){
            languages = null;
        }

        // Toggles the keyboard toolbar when the visible window shrinks by more than 500px
        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentView != null) {
                    Rect r = new Rect();
                    parentView.getWindowVisibleDisplayFrame(r);
                    // The difference between the root view height and the visible frame height is
                    // taken as space covered by the keyboard. For example, a root of 2000px with a
                    // visible frame of 1200px gives 800, which counts as open; a frame of 1900px
                    // gives 100, which counts as closed.
                    int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);
                    if (heightDiff > 500) {
                        if(!keyboardIsOpen){
                            // On opening, the host is asked through shouldHideBottomToolbar to
                            // hide its bottom toolbar, and this screen's bottomNavToolbar is
                            // shown. Closing reverses both steps in the opposite order.
                            MemberEditFragment.this.shouldHideBottomToolbar(true, MemberEditFragment.this);
                            bottomNavToolbar.setVisibility(View.VISIBLE);
                            keyboardIsOpen = true;
                        }
                    }
                    else {
                        if(keyboardIsOpen){
                            bottomNavToolbar.setVisibility(View.GONE);
                            MemberEditFragment.this.shouldHideBottomToolbar(false, MemberEditFragment.this);
                            keyboardIsOpen = false;
                        }
                    }
                }
            }
        };
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        Lib.setNavigationStyles(activity, parentView);
        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup)parentView);
        // Branding colours tint the header, the navigation bar and the icons. setDarkModeColors
        // then draws the follow-up texts and the state button once, and the calls further down
        // draw them again with the member's data.
        header.setBackgroundColor(Branding.appTopToolbarColor);
        navigationToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(buttonHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList((ImageView) parentView.findViewById(R.id.memberDetailEditFollowUpRemindIV), ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList((ImageView) parentView.findViewById(R.id.memberDetailEditContactPhoneIV), ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList((ImageView) parentView.findViewById(R.id.memberDetailEditContactEmailIV), ColorStateList.valueOf(Branding.appDefaultColorDark));

        setDarkModeColors();

        viewBack.setVisibility(View.VISIBLE);
        // The member-edit help index is stored on the touch area's tag before setHelpButton is
        // called.
        int position = activity.getResources().getInteger(R.integer.HELP_MEMBER_EDIT);
        buttonTouchHelp.setTag(position);
        setHelpButton(parentView);

        tvSave.setText(LocStringUtil.getString(activity, R.string.SAVE_LBL_TAG));

        etFirstName.setText(detailMemberToEdit.getFirstName());
        etLastName.setText(detailMemberToEdit.getLastName());

        // The state button shows the ProspectState whose value matches the member's state number.
        setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(detailMemberToEdit.getState()));
        if(detailMemberToEdit.getTelephone() != null)
            etPhone.setText(detailMemberToEdit.getTelephone());
        if(detailMemberToEdit.getEmail() != null)
            etEmail.setText(detailMemberToEdit.getEmail());
        setFollowUpBtns();
        // The country row appears only when the table exists and the member already has a country.
        // The field shows the name for the code, or the code itself when no name matches.
        if(showCountry()){
            if(detailMemberToEdit.getCountry() != null){
                etCountry.setText(getCountryFromAbbr(detailMemberToEdit.getCountry()));
            }
            btnCountry.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    MemberEditFragment.this.showCountryDialog();
                }
            });
        } else {
            tvCountry.setVisibility(View.GONE);
            etCountry.setVisibility(View.GONE);
        }

        // Applies the same rule to language: the row needs a table and an existing language, and
        // an unknown code is shown as it is.
        if(showLanguage()){
            if(detailMemberToEdit.getLanguage() != null){
                if(languages != null)
                    etLanguage.setText(getLanguageFromAbbr(detailMemberToEdit.getLanguage()));
            }
            btnLanguage.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    MemberEditFragment.this.showLanguageDialog();
                }
            });
        } else {
            tvLanguage.setVisibility(View.GONE);
            etLanguage.setVisibility(View.GONE);
        }
        if(detailMemberToEdit.getNotes() != null)
            etNotes.setText(detailMemberToEdit.getNotes());

        // The back area goes through onBackPressed so that the unsaved-changes prompt applies to
        // it too.
        viewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarEntryCloseCB();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarEntryNextCB();
            }
        });
        // The action area, labelled Save above, runs validation and then the modify request.
        viewAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMemberModifyMsg();
            }
        });
        // Picking the state the member already has changes nothing. A different state is written
        // to detailMemberToEdit and the button is redrawn, but it reaches the server only when the
        // member is saved.
        iBtnState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeProspectStateDialog(new ChangeProspectStatusDialogListener() {
                    @Override
                    public void onStatusSelected(int selectedState) {
                        if(detailMemberToEdit.getState() != selectedState){
                            detailMemberToEdit.setState(selectedState);
                            setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(selectedState));
                        }
                    }
                });
            }
        });
        // The picker opens at the existing reminder, or else at the next whole hour. For example,
        // at 14:25:37 one hour is added and minutes, seconds and milliseconds are zeroed, giving
        // 15:00:00.
        followUpButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Calendar currentDateTime = Calendar.getInstance();
                if(detailMemberToEdit.getReminderScheduleDateTime() != null)
                    currentDateTime = detailMemberToEdit.getReminderScheduleDateTime();
                else{
                    currentDateTime.add(Calendar.HOUR, 1);
                    currentDateTime.set(Calendar.MINUTE, 0);
                    currentDateTime.set(Calendar.SECOND, 0);
                    currentDateTime.set(Calendar.MILLISECOND, 0);
                }
                MemberEditFragment.this.showDateTimeSliderDialog(currentDateTime);
            }
        });

        // Asks for confirmation with the member's name. Only the Yes button has a listener, and it
        // sends a delete request for this one member id. The screen is not closed here; a
        // successful delete only reports to the listener.
        deleteButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                OnOneClickListener listener = new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        List<Integer> memberIds = new ArrayList();
                        memberIds.add(detailMemberToEdit.getMemberId());
                        deleteMembers(memberIds);
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.cancel();
                    }
                };
                String memberName = detailMemberToEdit.getFirstName() + " " + detailMemberToEdit.getLastName();
                // The localized text is used as a format string with the full name as its only
                // argument. A null name part is concatenated as the text "null".
                String msg = String.format(LocStringUtil.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), memberName);
                Lib.ShowAlertDialog(
                        activity,
                        LocStringUtil.getString(activity,R.string.DELETE_LBL_TAG),
                        msg,
                        LocStringUtil.getString(activity,R.string.YES_LBL_TAG),
                        LocStringUtil.getString(activity,R.string.NO_LBL_TAG),
                        listener,
                        null
                );
            }
        });
        // The order of this list is the order the next button follows. Country and language are
        // not in it, so the next button skips them.
        fields = new ArrayList<>();
        fields.add(etFirstName);
        fields.add(etLastName);
        fields.add(etPhone);
        fields.add(etEmail);
        fields.add(etNotes);
        for (EditText el: fields) {
            // Only gaining focus is recorded. Losing focus leaves fieldInFocus unchanged.
            el.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        fieldInFocus = (EditText) view;
                    }
                }
            });
        }
    }

    private void handleDarkMode() {
        setDarkModeColors();
    }

    /**
     * Accepts only a time later than now. An earlier choice shows an alert and leaves the reminder
     * unchanged. A valid choice is stored on detailMemberToEdit and the follow-up texts are
     * redrawn. Any exception shows the error dialog, which then goes back, and cancelling the
     * picker does nothing.
     */
    private void showDateTimeSliderDialog(Calendar calendar){
        Lib.showDateTimePicker(activity, calendar, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar selectedDate) {
                try {
                    if(selectedDate.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(activity,
                                LocStringUtil.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    }
                    else {
                        if(detailMemberToEdit != null){
                            detailMemberToEdit.setReminderScheduleDateTime(selectedDate);
                        }
                        setFollowUpBtns();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    /**
     * Lists every available state by label, adding the state's remote image as an icon when it has
     * one, otherwise its drawable resource when that is not -1. A click maps the position back
     * into prospectStates and passes that state's value to the given listener.
     */
    private void showChangeProspectStateDialog(final ChangeProspectStatusDialogListener listener) {
        ArrayList<String> itemLbls = new ArrayList();
        ArrayList<SelectableListAdapter.ListItemIcons> icons = new ArrayList<>();
        final ArrayList<ProspectState> prospectStates = ProspectStateHelper.getInstance().getAvailableStates();
        for(int i=0; i< prospectStates.size(); i++){
            ProspectState prospectState = prospectStates.get(i);
            itemLbls.add(prospectState.getLabel());
            if(prospectState.getImage() != null){
                icons.add(new SelectableListAdapter.ListItemIcons(prospectState.getImage()));
            }
            else if(prospectState.getImageDrawable() != -1){
                icons.add(new SelectableListAdapter.ListItemIcons(prospectState.getImageDrawable(), false));
            }
        }
        final CustomBottomSheetListView dialog = new CustomBottomSheetListView(activity, null, LocStringUtil.getString(activity, R.string.UPDATE_MEMBER_STATUS_LBL_TAG), itemLbls, null, icons,  false, true, false, null, new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
            @Override
            public void onItemClicked(int position) {
                ProspectState prospectState = prospectStates.get(position);
                listener.onStatusSelected(prospectState.getValue());
            }
        });
        // Colours are adjusted only when the dialog has built an adapter.
        if(dialog.getAdapter() != null)
            dialog.getAdapter().setNewColors(  -2,  -1, -1, Branding.appDefaultColorDark, -1, Color.BLACK, -1);
        dialog.show();
    }

    /**
     * Does nothing without a country table. The labels are all country names in alphabetical
     * order, each with a flag URL built from its code: for base B and code AB the URL is
     * B/ab50.png. The member's current country is preselected by its index in the sorted list,
     * which is -1 when the name is absent. A pick only changes the text field, and the code is
     * worked out again at save.
     */
    private void showCountryDialog() {
        if(countries != null){
            String nameCountry = getCountryFromAbbr(detailMemberToEdit.getCountry());
            final ArrayList<String> itemLbls = getCountries();
            // getCountries has already sorted the list, so this sort leaves the order unchanged.
            Collections.sort(itemLbls);
            ArrayList<SelectableListAdapter.ListItemIcons> icons = new ArrayList<>();
            for (String country: itemLbls) {
                // Each name is mapped back to its code by getAbbrForCountry. If two codes share
                // one name, whichever entry the map yields first supplies the flag for both rows.
                String abbrCountry = MemberEditFragment.this.getAbbrForCountry(country);
                String linkFlag = flagBaseUrl + "/" + abbrCountry.toLowerCase(Locale.ROOT) + "50.png";
                icons.add(new SelectableListAdapter.ListItemIcons(linkFlag));
            }
            int selectedClickedItem = itemLbls.indexOf(nameCountry);
            new CustomBottomSheetListView(activity, null, LocStringUtil.getString(activity, R.string.CHOOSE_COUNTRY), itemLbls, null, icons, false, true, false, selectedClickedItem, new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
                @Override
                public void onItemClicked(int position) {
                    etCountry.setText(itemLbls.get(position));
                }
            }).show();
        }
    }

    /**
     * Follows the same pattern as showCountryDialog but without icons: the names are sorted, the
     * current language is preselected by its index (or -1), and a pick only changes the text
     * field.
     */
    private void showLanguageDialog() {
        if(languages != null){
            final String nameLanguage = getLanguageFromAbbr(detailMemberToEdit.getLanguage());
            final ArrayList<String> itemLbls = getLanguages();
            Collections.sort(itemLbls);
            int selectedClickedItem = itemLbls.indexOf(nameLanguage);
            new CustomBottomSheetListView(activity, null, LocStringUtil.getString(activity, R.string.CHOOSE_LANGUAGE), itemLbls, null, null, false, true, false, selectedClickedItem, new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
                @Override
                public void onItemClicked(int position) {
                    etLanguage.setText(itemLbls.get(position));
                }
            }).show();
        }
    }

    /**
     * Both rows are shown only when the lookup table exists and the member already has a value, so
     * on this screen a member without a country or language can't be given one.
     */
    private boolean showCountry() {
        return countries != null && detailMemberToEdit.getCountry() != null;
    }

    private boolean showLanguage() {
        return languages != null && detailMemberToEdit.getLanguage() != null;
    }

    /**
     * Reapplies image colours to the follow-up, phone, email and toolbar containers, then redraws
     * the follow-up texts and the state button. An exception from any step is printed and the
     * steps after it are skipped.
     */
    private void setDarkModeColors(){
        try {
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailEditFollowUpRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailEditContactPhoneRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailEditContactEmailRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
            StartupActivity.setAlphaToImages((ViewGroup)parentView);
            setFollowUpBtns();
            setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(detailMemberToEdit.getState()));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one delete message for the given ids and keeps the helper so that onDestroyView can
     * stop it. Success reports the deletion; a message failure and an HTTP failure both go to
     * onFailureResponse.
     */
    private void deleteMembers(List<Integer> memberIds){
        RequestObject requestObject = new RequestObject(MemberDeleteMessage.create(memberIds), 63);
        serviceApiHelperDeleteMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject object) {
                MemberEditFragment.this.onMemberDeleted();
            }

            @Override
            public void onMsgFailure(String error) {
                MemberEditFragment.this.onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                MemberEditFragment.this.onFailureResponse();
            }
        });
    }

    /**
     * Sends the whole detailMemberToEdit as a modify message. Success hands the reply to
     * onMemberModified, and both failure paths end in onFailureResponse.
     */
    private void modifyMember(){
        RequestObject requestObject = new RequestObject(MemberModifyMessage.create(detailMemberToEdit), 42);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperModifyMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject object) {
                MemberEditFragment.this.onMemberModified(object);
            }

            @Override
            public void onMsgFailure(String error) {
                MemberEditFragment.this.onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                MemberEditFragment.this.onFailureResponse();
            }
        });
    }

    /**
     * Takes the reply's "Text" value, which stays null when the key is missing, and hides the
     * keyboard. It reports the edited member with that text and only then calls onBack, so the
     * listener hears of the update before the screen is removed.
     */
    private void onMemberModified(JSONObject object){
        String text = null;
        try {
            text = object.getString("Text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if(listener != null)
            listener.onMemberUpdated(detailMemberToEdit, text);
        onBack();
    }

    /**
     * Hides the keyboard and reports the deleted member. Unlike the modify path, it does not call
     * onBack.
     */
    private void onMemberDeleted(){
        try {
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if(listener != null)
            listener.onMemberDeleted(detailMemberToEdit);
    }

    /**
     * When the app's activity is visible, it removes the progress indicator and shows the generic
     * error alert. Otherwise it only sets the inherited pendingPop flag. Exceptions are printed
     * and go no further.
     */
    private void onFailureResponse(){
        try {
            if (NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            }
            else {
                pendingPop = true;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The OK button and any dismissal of the dialog both lead to backBtnCB, so the user leaves the
     * screen however the error dialog is closed.
     */
    private void onError()
    {
        Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.ERROR_MSG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Dialog dialog = (Dialog)v.getTag();
                dialog.cancel();
                backBtnCB();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                backBtnCB();
            }
        });
    }

    private void onBack(){
        FragmentUtil.remove(activity);
    }

    /**
     * Without a listener, save and delete results are not reported, but a successful save still
     * closes the screen.
     */
    public void setListener(MemberEditFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the state icon and a white oval background whose 1dp outline takes the icon's dominant
     * colour. A remote image is first loaded as a Bitmap into stateTarget so that Palette can read
     * it. A drawable resource is shown by Picasso and decoded separately for Palette. Each failure
     * path falls back to a white outline, and a null state throws and is only printed.
     */
    private void setStateButton(final ProspectState stateArg) {
        try {
            if (stateArg.getImage() != null) {
                stateTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (iBtnState == null) // the view was left before the image came
                            return;
                        try {
                            if(bitmap != null)
                            {
                                iBtnState.setImageBitmap(bitmap);
                                // Palette generates asynchronously and calls back later. The
                                // dominant colour defaults to white when none is found.
                                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                    public void onGenerated(Palette palette) { int colorToSet = palette.getDominantColor(Color.WHITE);
                                        setGradientDrawable(colorToSet);
                                    }
                                });
                            } else {
                                // With a null bitmap, the same URL is loaded by Picasso straight
                                // into the button instead.
                                Picasso.get().load(stateArg.getImage()).into(iBtnState);
                                int colorToSet = Color.WHITE;
                                setGradientDrawable(colorToSet);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Picasso.get().load(stateArg.getImage()).into(iBtnState);
                            int colorToSet = Color.WHITE;
                            setGradientDrawable(colorToSet);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if (iBtnState == null)
                            return;
                        // After a failed bitmap load, the URL is tried once more directly into the
                        // button, with a white outline.
                        Picasso.get().load(stateArg.getImage()).into(iBtnState);
                        int colorToSet = Color.WHITE;
                        setGradientDrawable(colorToSet);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                Picasso.get().load(stateArg.getImage()).into(stateTarget);
            } else if (stateArg.getImageDrawable() != -1) {
                Picasso.get().load(stateArg.getImageDrawable()).into(iBtnState);
                try {
                    // Picasso draws the icon, but Palette needs a Bitmap, so the resource is
                    // decoded again here just for the colour.
                    Bitmap bitmap = BitmapFactory.decodeResource(MemberEditFragment.this.activity.getResources(), stateArg.getImageDrawable());
                    if(bitmap != null)
                    {
                        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                            public void onGenerated(Palette palette) { int colorToSet = palette.getDominantColor(Color.WHITE);
                                setGradientDrawable(colorToSet);
                            }
                        });
                    } else {
                        int colorToSet = Color.WHITE;
                        setGradientDrawable(colorToSet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    int colorToSet = Color.WHITE;
                    setGradientDrawable(colorToSet);
                }
            }
            // The tag is set straight away, even while the remote icon is still loading.
            iBtnState.setTag(stateArg);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new white oval with a 1dp stroke in the given colour and sets it as the button
     * background. In dark mode the stroke is forced to white, the same colour as the fill.
     */
    private void setGradientDrawable(int colorToSet){
        try {
            if(Globals.isDarkModeEnabled) colorToSet = Color.WHITE;
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.WHITE);
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setStroke(Lib.converDpToPixel(activity, 1), colorToSet);
            iBtnState.setBackground(gradientDrawable);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Looks up both text views again on each call, so it works from setDarkModeColors, initViews
     * and the date picker alike. A non-empty reminder string shows the label and date in the light
     * shade of dark red. Otherwise the label plus the none-set text is shown in black with an
     * empty date.
     */
    private void setFollowUpBtns() {
        followUpTX = (TextView) parentView.findViewById(R.id.memberDetailEditContactFollowUpTV);
        followUpTXDate = (TextView) parentView.findViewById(R.id.memberDetailEditContactFollowUpTVDate);
        if(followUpTX != null) {
            if(detailMemberToEdit.getReminderScheduleDateTimeStr() != null && !detailMemberToEdit.getReminderScheduleDateTimeStr().equals("")) {
                followUpTX.setText(LocStringUtil.getString(activity, R.string.PROSPECT_FOLLOW_UP));
                followUpTXDate.setText(detailMemberToEdit.getReminderScheduleDateTimeStr());
                CustomColor customColor = CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed));
                followUpTX.setTextColor(customColor.getLightColor());
                followUpTXDate.setTextColor(customColor.getLightColor());
            }
            else {
                followUpTX.setText(String.format("%s %s", LocStringUtil.getString(activity, R.string.PROSPECT_FOLLOW_UP), LocStringUtil.getString(activity, R.string.PROSPECT_FOLLOW_UP_NONE_SET)));
                followUpTXDate.setText("");
                followUpTX.setTextColor(Color.BLACK);
                followUpTXDate.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * When the id matches this screen's member, it stores the new reminder on the edited copy,
     * redraws, and reports the member with null text at once rather than waiting for save. For any
     * other member, or before the copy exists, it forwards the id and time to
     * onMemberUpdatedReminder.
     */
    public void onMemberChangedReminder(int memberId, Calendar reminderDateTime){
        if(detailMemberToEdit != null && detailMember.getMemberId() == memberId){
            detailMemberToEdit.setReminderScheduleDateTime(reminderDateTime);
            setFollowUpBtns();
            if(listener != null)
                listener.onMemberUpdated(detailMemberToEdit, null);
        }
        else{
            if(listener != null)
                listener.onMemberUpdatedReminder(memberId, reminderDateTime);
        }
    }

    /**
     * Hides the keyboard for the most recently focused field. Before any field has had focus it
     * does nothing.
     */
    private void keyboardToolbarEntryCloseCB() {
        if (fieldInFocus != null)
            Lib.hideSoftKeyboard(getActivity(), fieldInFocus);
    }

    /**
     * Finds the focused field in fields by identity and moves focus to the next one, or closes the
     * keyboard when the focused field is the last one, notes. For example, with email focused at
     * index 3, count becomes 4 and notes gets focus. If no listed field has had focus, nothing
     * matches and nothing happens.
     */
    private void keyboardToolbarEntryNextCB() {
        try {
            int count =0;
            for (EditText el: fields) {
                if(el == fieldInFocus){
                    count++;
                    if(count < fields.size())
                        fields.get(count).requestFocus();
                    else{
                        keyboardToolbarEntryCloseCB();
                    }
                    return;
                }
                count++;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Trims both names, email and phone and validates them. Only when they are valid does it copy
     * every field into detailMemberToEdit and send the modify request. Notes are stored untrimmed.
     * Invalid input leaves detailMemberToEdit as it was and shows the alert built by errorsExist.
     */
    private void sendMemberModifyMsg(){
        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();

        if (!errorsExist(firstName, lastName, email, phone)) {
            detailMemberToEdit.setFirstName(firstName);
            detailMemberToEdit.setLastName(lastName);
            detailMemberToEdit.setEmail(email);
            detailMemberToEdit.setTelephone(phone);
            // Display names are turned back into codes before saving, keeping the current code
            // when no name matches.
            String abbrCountry = getAbbrForCountry(etCountry.getText().toString());
            detailMemberToEdit.setCountry(abbrCountry);
            String abbrLng = getAbbrForLanguage(etLanguage.getText().toString());
            detailMemberToEdit.setLanguage(abbrLng);
            String notes = etNotes.getText().toString();
            detailMemberToEdit.setNotes(notes);
            modifyMember();
            try {
                Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the field contents into the values a save would store and compares them with
     * detailMember. State and reminder are taken from detailMemberToEdit, since those two are
     * edited there directly. Reminders count as changed when exactly one is null, or when both are
     * set and not equal. Country or language text that matches no name maps back to the current
     * code and so reads as unchanged.
     */
    private boolean hasMemberInfoChanged(){
        try {
            String firstName = etFirstName.getText().toString().trim();
            String lastName = etLastName.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            String abbrCountry = getAbbrForCountry(etCountry.getText().toString());
            String abbrLng = getAbbrForLanguage(etLanguage.getText().toString());
            String notes = etNotes.getText().toString();
            Calendar reminderDateTime = detailMemberToEdit.getReminderScheduleDateTime();
            int state = detailMemberToEdit.getState();

            return !(sameText(detailMember.getFirstName(), firstName) &&
                    sameText(detailMember.getLastName(), lastName) &&
                    sameText(detailMember.getEmail(), email) &&
                    sameText(detailMember.getTelephone(), phone) &&
                    sameText(detailMember.getCountry(), abbrCountry) &&
                    sameText(detailMember.getLanguage(), abbrLng) &&
                    sameText(detailMember.getNotes(), notes) &&
                    !(detailMember.getReminderScheduleDateTime() == null && reminderDateTime != null) &&
                    !(detailMember.getReminderScheduleDateTime() != null && reminderDateTime == null) &&
                    !(detailMember.getReminderScheduleDateTime() != null && reminderDateTime != null &&
                            !reminderDateTime.equals(detailMember.getReminderScheduleDateTime())
                    ) &&
                    detailMember.getState() == state
            );
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Any exception ends up here. Back then leaves without asking to save.
        return false;
    }

    /**
     * Treats null as empty on both sides. For example, (null, "") gives true and ("a", null) gives
     * false.
     */
    private static boolean sameText(String original, String current) {
        return (original == null ? "" : original).equals(current == null ? "" : current);
    }

    /**
     * Checks every rule and joins all the messages into one alert instead of stopping at the first
     * failure. The rules are: at least one name, each name at most 16 characters, and a non-empty
     * email of at most 128 characters that Lib.IsEmailValid accepts. For example, a 17-character
     * first name with an empty email gives one message and returns true.
     */
    private boolean errorsExist(String firstName, String lastName, String email, String phone)
    {
        boolean errorFound = false;
        String message = "";

        if((firstName == null || firstName.length() ==0) && (lastName == null || lastName.length() ==0)) {
            errorFound = true;
            message += LocStringUtil.getString(activity, R.string.FIRST_OR_LAST_NAME_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG) + " ";
        }
        if(firstName == null || firstName.length() > 16) {
            errorFound = true;
            message += LocStringUtil.getString(activity, R.string.FIRST_NAME_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
        }
        if(lastName == null || lastName.length() > 16) {
            errorFound = true;
            message += LocStringUtil.getString(activity, R.string.LAST_NAME_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
        }
        // An empty email is allowed. A long invalid address gets both the length message and the
        // validity message.
        if(email != null && email.length() > 0) {
            if(email.length() > 128) {
                errorFound = true;
                message += LocStringUtil.getString(activity, R.string.EMAIL_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
            }
            if(!Lib.IsEmailValid(email)) {
                errorFound = true;
                message += email + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";
            }
        }
        if(errorFound == true) {
            Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG), message, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
        }
        return errorFound;
    }

    /**
     * Collects each language's "name" value in list order and skips null values;
     * showLanguageDialog sorts the result.
     */
    private ArrayList<String> getLanguages(){
        ArrayList<String> stringList = new ArrayList<>();
        for (HashMap<StringSerializable, StringSerializable> language : languages) {
            for (StringSerializable key: language.keySet()) {
                if(key.str.equals("name")){
                    StringSerializable language2 = language.get(key);
                    if(language2 != null)
                        stringList.add(language2.str);
                }
            }
        }
        return  stringList;
    }

    /**
     * Returns every country name sorted. The map itself has no defined order, so the sort is what
     * keeps the list stable between calls.
     */
    private ArrayList<String> getCountries(){
        Object[] stringCountries =  countries.values().toArray();
        ArrayList<String> stringList = new ArrayList<>();
        for (Object stringSerializable: stringCountries) {
            stringList.add(stringSerializable.toString());
        }
        Collections.sort(stringList);
        return  stringList;
    }

    private String getAbbrForLanguage(String name){
        // Text that matches no language name keeps the member's current language. This includes
        // an empty field and a raw code shown by getLanguageFromAbbr.
        String abbr = detailMemberToEdit.getLanguage();
        // Scans every entry without stopping early, so if two languages share a name, the code of
        // the last one in the list wins.
        if(languages != null){
            for (HashMap<StringSerializable, StringSerializable> language : languages) {
                for (StringSerializable key: language.keySet()) {
                    if(key.str.equals("name")){
                        StringSerializable language2 = language.get(key);
                        if(language2 != null && language2.str.equals(name)){
                            for (StringSerializable key2: language.keySet()) {
                                if(key2.str.equals("abbr")){
                                    language2 = language.get(key2);
                                    if(language2 != null){
                                        abbr = language2.str;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return abbr;
    }

    private String getAbbrForCountry(String name){
        if(countries == null){
            // With no country table, or no matching name, the member's current country is kept.
            return detailMemberToEdit.getCountry();
        }

        // This is a linear scan by exact display name, and the first matching entry in map order
        // wins.
        Iterator<Map.Entry<StringSerializable, StringSerializable>> it = countries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<StringSerializable, StringSerializable> pair = it.next();
            StringSerializable pairKey = pair.getKey();
            StringSerializable pairValue = pair.getValue();
            if(name.equals(pairValue.toString()))
                return  pairKey.toString();

        }
        return detailMemberToEdit.getCountry();
    }

    /**
     * Returns the name of the first language whose code equals abbr, or abbr itself when nothing
     * matches or languages is null. The outer loop stops once name differs from abbr; a language
     * whose name equals its own code doesn't stop the scan.
     */
    private String getLanguageFromAbbr(String abbr){
        String name = abbr;
        if(languages != null){
            for (HashMap<StringSerializable, StringSerializable> language : languages) {
                for (StringSerializable key: language.keySet()) {
                    if(key.str.equals("abbr")){
                        StringSerializable language2 = language.get(key);
                        if(language2 != null && language2.str.equals(abbr)){
                            for (StringSerializable key2: language.keySet()) {
                                if(key2.str.equals("name")){
                                    language2 = language.get(key2);
                                    if(language2 != null){
                                        name = language2.str;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if(!name.equals(abbr))
                    break;
            }
        }
        return name;
    }

    /**
     * Works as the reverse of getAbbrForCountry: it returns the name for an exact code match, or
     * the input unchanged when there is no match or no table.
     */
    private String getCountryFromAbbr(String input){
        if(countries == null){
            return input;
        }

        Iterator<Map.Entry<StringSerializable, StringSerializable>> it = countries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<StringSerializable, StringSerializable> pair = it.next();
            StringSerializable pairKey = pair.getKey();
            StringSerializable pairValue = pair.getValue();
            if(input.equals(pairKey.toString()))
                return  pairValue.toString();

        }
        return input;
    }

    /**
     * Callbacks to the host. onMemberUpdated fires after a successful save, with the reply's text,
     * or after a reminder change for this member, with null. onMemberDeleted fires after a
     * successful delete. onMemberUpdatedReminder carries reminders for other members.
     */
    public interface MemberEditFragmentListener {
        void onMemberUpdated(MemberItem member, String text);
        void onMemberDeleted(MemberItem member);
        void onMemberUpdatedReminder(int memberId, Calendar reminderDateTime);
    }

    /**
     * Lets the state picker pass the chosen state value back to the click handler set up in
     * initViews.
     */
    interface ChangeProspectStatusDialogListener{
        void onStatusSelected(int selectedState);
    }
}
