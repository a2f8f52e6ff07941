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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.ProspectStateHelper;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.HistoryItem;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.model.message.MemberAskForInfo;
import com.pridalor.nm.model.message.MemberHistoryAddMessage;
import com.pridalor.nm.model.message.MemberHistoryDeleteMessage;
import com.pridalor.nm.model.message.MemberHistoryMessage;
import com.pridalor.nm.model.message.MemberModifyMessage;
import com.pridalor.nm.model.message.MembersMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.model.rest.response.MemberHistoriesResponse;
import com.pridalor.nm.model.rest.response.MemberHistory;
import com.pridalor.nm.model.rest.response.MemberUpdatedHistoriesResponse;
import com.pridalor.nm.model.rest.response.MembersResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomBottomSheetListView;
import com.pridalor.nm.view.custom.CustomColor;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment built around detailMember, the working copy that every view is drawn from and that
 * modify requests send back to the server; it is edited in place by reminder, state and history
 * updates and replaced outright by onMemberChanged and onGetMembers.
 */
public class MemberDetailsFragment extends ExtFragment {
    private TextView tvCallLabel, tvTextLabel, tvEmailLabel, tvEdit, tvLanguage, tvProspectName;
    /**
     * Read from the "MemberItem" argument; initViews and setDataToViews dereference it without a
     * null check, so the fragment has to be created through newInstance with a member.
     */
    private MemberItem detailMember;
    private Button btnViewDetails, btnCall, btnText, btnEmail, btnShareContent, btnFollowUp, btnAddHistory;
    private ImageView ivCall, ivText, ivSendEmail, ivBackground, ivFlag, ivTelephone, ivEmail, ivAddHistory, ivShare, ivReminder;
    private TextView tvMemberPhone, tvMemberEmail, tvNotes, tvHistory, followUpTX, followUpTXDate;
    /**
     * Prefix for flag image URLs, passed on to the edit screen as well; when it is null, showFlag
     * leaves the flag view untouched.
     */
    private String flagBaseUrl;
    /**
     * Options offered in the add-history sheet; the sheet lists their text in the same order, so a
     * clicked position indexes straight back into this list.
     */
    private ArrayList<HistoryItemAdd> addHistories;
    /**
     * History list from the last showMemberHistory; each item's stringIndex marks where its delete
     * link starts in tvHistory's text, and the click handler searches this list by that offset.
     */
    private ArrayList<HistoryItem> historyItems;
    /**
     * Date attached to a new history entry; showAddHistoryDialog resets it to the current time on
     * each open and the date picker replaces it.
     */
    private Calendar addHistoriesDate;
    /**
     * Decides whether the view-details button is visible; it is read from arguments before
     * initViews applies it.
     */
    private boolean showProspectTransparency;
    /**
     * Optional receiver of member changes; each call site checks it for null, so without a
     * listener the changes stay local to this screen.
     */
    private MemberDetailsFragmentListener listener;

    // messages
    private ServiceApiHelper serviceApiHelperGetHistory, serviceApiHelperDeleteMemberHistory,
            serviceApiHelperAddMemberHistory, serviceApiHelperAddMemberNote,
            serviceApiHelperAskForUserDetails, serviceApiHelperModifyMembers, serviceApiHelperGetMembersList;

    /**
     * Built anew on each add-history dialog open, with the pattern picked by app language; the
     * picker callback reuses it to redraw the header date.
     */
    private SimpleDateFormat memberHistoryAddHeaderDF;
    /**
     * Registered with LocalBroadcastManager at the end of initViews and unregistered first thing
     * in onDestroyView.
     */
    private BroadcastReceiver onPermissionGranted;
    private FragmentActivity activity;
    /**
     * Holds the entry whose delete link was clicked while the confirm dialog is open; both the yes
     * and the no button clear it.
     */
    private HistoryItem historyItemToDelete;
    private AppCompatImageButton ivState;
    private ArrayList<Language> languagesArray;
    private ArrayList<Countries> countriesArray;
    /**
     * Target for the remote state image; setStateButton replaces it on each call and onDestroyView
     * clears it.
     */
    private Target stateTarget;

    /**
     * Inflates the layout, applies font and image alpha to the whole tree, reads the arguments
     * into fields and only then calls initViews, which depends on those fields being set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_member_details, container, false);
        // The same toolbar and content views are handed to onReady again in onFailureResponse when
        // a request fails while the activity is visible.
        onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_member_detail_content)});
        // Set fonts to all TextViews of Activity Body.
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // Keys here must match those written in newInstance; a missing key leaves its field null
        // or false.
        Bundle arg = getArguments();
        if (arg != null) {
            // Extract the member data from the fragment arguments
            detailMember = arg.getParcelable("MemberItem");
            flagBaseUrl = arg.getString("FlagBaseURL");
            addHistories = arg.getParcelableArrayList("AddHistories");
            showProspectTransparency = arg.getBoolean("ShowProspectTransparency");
            languagesArray = arg.getParcelableArrayList("Languages");
            countriesArray = arg.getParcelableArrayList("Countries");
        }

        // Called after the arguments are read because it uses detailMember, flagBaseUrl and
        // showProspectTransparency.
        initViews();
        return parentView;
    }

    /**
     * Tears down in a set order: the receiver first, then each request helper, then data and view
     * fields, and super last.
     */
    @Override
    public void onDestroyView() {
        // Needs activity, so it runs before activity is cleared further down.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPermissionGranted);

        // Each helper field is assigned only when its request is first sent, so a screen that
        // never sent that request has nothing to stop.
        if (serviceApiHelperGetHistory != null) {
            serviceApiHelperGetHistory.stopCall();
        }
        if (serviceApiHelperDeleteMemberHistory != null) {
            serviceApiHelperDeleteMemberHistory.stopCall();
        }
        if (serviceApiHelperAddMemberHistory != null) {
            serviceApiHelperAddMemberHistory.stopCall();
        }
        if (serviceApiHelperAddMemberNote != null) {
            serviceApiHelperAddMemberNote.stopCall();
        }
        if (serviceApiHelperAskForUserDetails != null) {
            serviceApiHelperAskForUserDetails.stopCall();
        }
        if (serviceApiHelperModifyMembers != null) {
            serviceApiHelperModifyMembers.stopCall();
        }
        if (serviceApiHelperGetMembersList != null) {
            serviceApiHelperGetMembersList.stopCall();
        }
        // Clearing the data fields makes late callbacks see nulls; setFollowUpBtns checks
        // followUpTX and the state image Target checks ivState.
        addHistories = null;
        historyItems = null;
        flagBaseUrl = null;
        addHistoriesDate = null;
        detailMember = null;
        historyItemToDelete = null;
        activity = null;
        memberHistoryAddHeaderDF = null;
        onPermissionGranted = null;
        listener = null;
        serviceApiHelperGetHistory = null;
        serviceApiHelperDeleteMemberHistory = null;
        serviceApiHelperAddMemberHistory = null;
        serviceApiHelperAddMemberNote = null;
        serviceApiHelperAskForUserDetails = null;
        serviceApiHelperModifyMembers = null;
        serviceApiHelperGetMembersList = null;

        ivFlag = null;
        followUpTX = null;
        followUpTXDate = null;
        ivBackground = null;
        ivReminder = null;
        ivEmail = null;
        ivTelephone = null;
        ivAddHistory = null;
        ivShare = null;
        tvLanguage = null;
        // setStateButton's Target callbacks test ivState for null, so a bitmap that arrives after
        // this point is dropped instead of touching a detached view.
        ivState = null;
        stateTarget = null;
        btnViewDetails = null;
        tvProspectName = null;
        tvCallLabel = null;
        ivCall = null;
        tvTextLabel = null;
        ivText = null;
        tvEmailLabel = null;
        btnCall = null;
        btnText = null;
        btnEmail = null;
        btnShareContent = null;
        btnFollowUp = null;
        tvMemberPhone = null;
        tvMemberEmail = null;
        btnAddHistory = null;
        tvNotes = null;
        tvHistory = null;
        ivSendEmail = null;
        tvEdit = null;
        parentView = null;

        // Base cleanup runs after all fields here are released.
        super.onDestroyView();
    }

    /**
     * Also reached from the header back button, whose listener calls this method directly.
     */
    @Override
    public void onBackPressed() {
        FragmentUtil.remove(activity);
    }

    /**
     * Captures the host as the activity used by every call in this class; a host that is not a
     * FragmentActivity leaves the field null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * Re-colors images and the state ring when the configuration changes; any defined night mode
     * value, yes or no, leads to the same refresh.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The mask keeps only the night bits of uiMode; for example 0x21 masked with 0x30 gives
        // 0x20, which is UI_MODE_NIGHT_YES, while an undefined night value matches no case and
        // skips the refresh.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Looks up every view, applies branding colors, attaches click listeners, registers the
     * permission receiver, requests the history and finally fills the member data; the lookups
     * must come first because the later steps write to these fields.
     */
    private void initViews() {
        View gestureView = parentView.findViewById(R.id.ButtonTouchHelp);
        //  fragment action bar
        View toolbar = parentView.findViewById(R.id.header);
        View top_background = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView hamburgerImageId = parentView.findViewById(R.id.hamburgerImageId);
        ImageView helpImageButton = parentView.findViewById(R.id.ButtonHelp);
        View btnBack = parentView.findViewById(R.id.view_back);
        View btnEditMember = parentView.findViewById(R.id.view_action);
        tvEdit = parentView.findViewById(R.id.tv_label);

        ivFlag = parentView.findViewById(R.id.memberDetailHeaderFlagIV);
        followUpTX = parentView.findViewById(R.id.memberDetailFollowUpTV);
        followUpTXDate = parentView.findViewById(R.id.memberDetailFollowUpTVDate);

        ivBackground = parentView.findViewById(R.id.iv_member_detail_background);
        ivReminder = parentView.findViewById(R.id.memberDetailFollowUpRemindIV);
        ivTelephone = parentView.findViewById(R.id.memberDetailTelephoneIV);
        ivEmail = parentView.findViewById(R.id.memberDetailEmailIV);
        ivAddHistory = parentView.findViewById(R.id.img_add_history);
        ivShare = parentView.findViewById(R.id.memberDetailHeaderShareIV);

        tvLanguage = parentView.findViewById(R.id.memberDetailHeaderLanguageTV);
        ivState = parentView.findViewById(R.id.memberDetailHeaderStateIV);
        btnViewDetails = parentView.findViewById(R.id.btn_view_details);
        tvProspectName = parentView.findViewById(R.id.memberDetailHeaderNameTV);
        tvCallLabel = parentView.findViewById(R.id.memberDetailHeaderCallTV);
        ivCall = parentView.findViewById(R.id.memberDetailHeaderCallIV);
        tvTextLabel = parentView.findViewById(R.id.memberDetailHeaderTextTV);
        ivText = parentView.findViewById(R.id.memberDetailHeaderTextIV);
        tvEmailLabel = parentView.findViewById(R.id.memberDetailHeaderEmailTV);
        ivSendEmail = parentView.findViewById(R.id.memberDetailHeaderEmailIV);
        btnCall = parentView.findViewById(R.id.memberDetailHeaderCallB);
        btnText = parentView.findViewById(R.id.memberDetailHeaderTextB);
        btnEmail = parentView.findViewById(R.id.memberDetailHeaderEmailB);
        btnShareContent = parentView.findViewById(R.id.memberDetailHeaderShareB);
        btnFollowUp = parentView.findViewById(R.id.memberDetailViewFollowUpB);

        tvMemberPhone = parentView.findViewById(R.id.memberDetailTelephoneTV);
        tvMemberEmail = parentView.findViewById(R.id.memberDetailEmailTV);

        btnAddHistory = parentView.findViewById(R.id.memberDetailAddHistoryButton);
        tvNotes = parentView.findViewById(R.id.memberDetailNotesTV);
        tvHistory = parentView.findViewById(R.id.memberDetailHistoryTV);

        // set sliding navigation style
        Lib.setNavigationStyles(activity, parentView);

        // Set fonts to all TextViews of Activity Body.
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // init UI colors
        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        top_background.setBackgroundColor(Branding.appTopToolbarColor);

        // Menu icon takes the accent color and the help icon the dark default color from Branding.
        ImageViewCompat.setImageTintList(hamburgerImageId, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(helpImageButton, ColorStateList.valueOf(Branding.appDefaultColorDark));

        // init UI colors
        btnViewDetails.setTextColor(Color.WHITE);
        // Row icons in the follow-up, phone, email, history and share areas all use the dark
        // default brand color.
        ImageViewCompat.setImageTintList(ivReminder, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivTelephone, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivEmail, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivAddHistory, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivShare, ColorStateList.valueOf(Branding.appDefaultColorDark));
        // The view-details button gets a default-brand-color background behind the white text set
        // just above.
        ViewCompat.setBackgroundTintList(btnViewDetails, ColorStateList.valueOf(Branding.appDefaultColor));

        // Runs after the lookups because it calls setFollowUpBtns and setStateButton, which write
        // to followUpTX and ivState; it draws the state button once, and setDataToViews draws it
        // again below.
        setDarkModeColors();

        // Shown only when the creator passed showProspectTransparency as true.
        btnViewDetails.setVisibility(showProspectTransparency ? View.VISIBLE : View.GONE);

        btnBack.setVisibility(View.VISIBLE);

        // Tag carries the help id from an integer resource before setHelpButton handles the view
        // tree.
        gestureView.setTag(activity.getResources().getInteger(R.integer.HELP_MEMBER_VIEW));
        setHelpButton(parentView);

        tvEdit.setText(LocStringUtil.getString(activity, R.string.EDIT_LBL_TAG));
        // Header background image comes from a bundled drawable through Picasso.
        Picasso.get().load(R.drawable.member_detail_bg).into(ivBackground);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnEditMember.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editMember();
            }
        });

        // The listener reads the detailMember field on each click, so after onMemberChanged or
        // onGetMembers swaps the object the dialog works on the newer member.
        ivState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeProspectStateDialog(detailMember);
            }
        });

        btnViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the member id; the reply's optional text is shown as an alert.
                askForUserDetails(detailMember.getMemberId());
            }
        });

        btnCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Call and text both use the member's telephone as it stands at click time; email
                // uses the stored address.
                Lib.callPhoneIntent(activity, detailMember.getTelephone());
            }
        });

        btnText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Lib.sendTextIntent(activity, detailMember.getTelephone());
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Lib.sendEmailIntent(activity, detailMember.getEmail());
            }
        });

        // Opens the media share screen; closing it reloads the member list, see viewMemberShare.
        btnShareContent.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                viewMemberShare(detailMember);
            }
        });

        // Opens the date picker at the existing reminder, or at the next whole hour when none is
        // set.
        btnFollowUp.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if (detailMember.getReminderScheduleDateTime() != null) {
                    calendar = detailMember.getReminderScheduleDateTime();
                } else {
                    // Example: at 14:37:12.250 adding one hour gives 15:37:12.250, and zeroing
                    // minute, second and millisecond leaves 15:00:00.000.
                    calendar.add(Calendar.HOUR, 1);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                }
                showDateTimeSliderDialog(calendar);
            }
        });

        btnAddHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddHistoryDialog();
            }
        });

        // Reacts to a local broadcast carrying permission names in "MSG_PERMISSION_NAME"; for
        // CALL_PHONE it places the call with the member's non-empty number, else with
        // Globals.callPhoneIntentPhoneStr when that is set, and it ignores any other permission or
        // a null activity.
        onPermissionGranted = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("MSG_PERMISSION_NAME")) {
                    String[] permissionArr = intent.getStringArrayExtra("MSG_PERMISSION_NAME");
                    if (permissionArr != null) {
                        for (String permissionItem : permissionArr) {
                            if (activity != null) {
                                if (permissionItem.equals(Manifest.permission.CALL_PHONE)) {
                                    // call the member's phone number if there is one
                                    if (detailMember != null && detailMember.getTelephone() != null && detailMember.getTelephone().length() > 0) {
                                        Lib.callPhoneIntent(activity, detailMember.getTelephone());
                                    }
                                    // otherwise fall back to the globally pending phone number
                                    else if (Globals.callPhoneIntentPhoneStr != null) {
                                        Lib.callPhoneIntent(activity, Globals.callPhoneIntentPhoneStr);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // The action string must match the one used by the sender of the permission broadcast.
        IntentFilter mIntentFilter = new IntentFilter("MSG_PERMISSION_GRANTED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onPermissionGranted, mIntentFilter);
        // Passes true so the helper shows progress for the first load; the reply arrives later, so
        // setDataToViews below fills the views before the history shows up.
        getMemberHistory(detailMember.getMemberId(), true);
        setDataToViews();
    }

    /**
     * Draws every member-derived view; since onMemberChanged calls it again with a new member,
     * each field sets both its filled and its empty state so no value from the previous member
     * stays on screen.
     */
    private void setDataToViews() {
        // The state is looked up by its numeric value through ProspectStateHelper before the icon
        // and ring are drawn.
        setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(detailMember.getState()));
        // showFlag changes the flag only when a base URL and a non-empty country code exist;
        // otherwise the view keeps what it had.
        showFlag(detailMember.getCountry());
        setFollowUpBtns();

        // Joins first and last name with one space through the "{0} {1}" pattern.
        tvProspectName.setText(MessageFormat.format("{0} {1}", detailMember.getFirstName(), detailMember.getLastName()));

        if (detailMember.getLanguage() != null) {
            // Shows the language code upper-cased, for example en becomes EN, and hides the label
            // when the member has no language.
            tvLanguage.setText(detailMember.getLanguage().toUpperCase());
            tvLanguage.setVisibility(View.VISIBLE);
        } else {
            tvLanguage.setText("");
            tvLanguage.setVisibility(View.GONE);
        }

        // phone number
        if (detailMember.getTelephone() != null && detailMember.getTelephone().length() > 0) {
            tvMemberPhone.setText(detailMember.getTelephone());
        } else {
            // Null and empty numbers both count as missing and show the localized not-entered
            // text.
            tvMemberPhone.setText(LocStringUtil.getString(activity, R.string.NOT_ENTERED_TAG));
        }

        // email
        if (detailMember.getEmail() != null && detailMember.getEmail().length() > 0) {
            tvMemberEmail.setText(detailMember.getEmail());
        } else {
            // Same missing rule as the phone: a null or empty email shows the not-entered text.
            tvMemberEmail.setText(LocStringUtil.getString(activity, R.string.NOT_ENTERED_TAG));
        }

        // notes
        if (detailMember.getNotes() != null) {
            // When notes are null, the text view is cleared.
            tvNotes.setText(detailMember.getNotes());
        } else {
            // Null notes leave the notes view empty.
            tvNotes.setText("");
        }

        // fill in call and text button icons with themed color if their required inputs are available, else fill in with gray color to imply they are disabled
        int disabledColor = ContextCompat.getColor(activity, R.color.color_state_1);

        // call and text buttons are enabled
        if (detailMember.getTelephone() != null && detailMember.getTelephone().length() != 0) {
            // With a phone number, call and text get black labels and their own green icon tints;
            // without one, both take the gray color_state_1 tint, which changes only colors, not
            // click handling.
            tvCallLabel.setTextColor(Color.BLACK);
            ImageViewCompat.setImageTintList(ivCall, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.green1)));

            tvTextLabel.setTextColor(Color.BLACK);
            ImageViewCompat.setImageTintList(ivText, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.green2)));
        }
        // call and text buttons are disabled
        else {
            tvCallLabel.setTextColor(disabledColor);
            ImageViewCompat.setImageTintList(ivCall, ColorStateList.valueOf(disabledColor));

            tvTextLabel.setTextColor(disabledColor);
            ImageViewCompat.setImageTintList(ivText, ColorStateList.valueOf(disabledColor));
        }

        // enabled if they have an email address
        if (detailMember.getEmail() != null && detailMember.getEmail().length() != 0) {
            // Email label and icon follow the same rule, using blue when an address exists and the
            // gray tint otherwise.
            tvEmailLabel.setTextColor(Color.BLACK);
            ImageViewCompat.setImageTintList(ivSendEmail, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.blue)));
        }
        // send email button is disabled
        else {
            tvEmailLabel.setTextColor(disabledColor);
            ImageViewCompat.setImageTintList(ivSendEmail, ColorStateList.valueOf(disabledColor));
        }
    }

    //-----------------------------------------------------------------------------
    public void setListener(MemberDetailsFragmentListener listener) {
        // Stores the receiver of member updates; it may be replaced or left unset, as every use
        // checks for null.
        this.listener = listener;
    }

    /**
     * Called from onConfigurationChanged; it only forwards to setDarkModeColors.
     */
    private void handleDarkMode() {
        setDarkModeColors();
    }

    /**
     * Tints images inside the listed containers, reapplies alpha to the whole tree, then redraws
     * the follow-up row and state button, whose ring color depends on Globals.isDarkModeEnabled;
     * any exception is printed and ends the remaining steps.
     */
    private void setDarkModeColors() {
        try {
            // Each id is cast to ViewGroup, so these containers must be ViewGroups in the layout.
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailsActionsRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailFollowUpRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailTelephoneRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailEmail2RL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailHistoryLblRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
            StartupActivity.setAlphaToImages((ViewGroup) parentView);
            setFollowUpBtns();
            setStateButton(ProspectStateHelper.getInstance().getProspectStateByValue(detailMember.getState()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the edit screen with the current member and lookup lists; an update comes back through
     * onMemberChanged, which redraws and notifies, while reminder and delete events pass straight
     * to this fragment's listener.
     */
    private void editMember() {
        MemberEditFragment fragment = MemberEditFragment.newInstance(detailMember, flagBaseUrl, languagesArray, countriesArray);
        fragment.setListener(new MemberEditFragment.MemberEditFragmentListener() {
            @Override
            public void onMemberUpdated(MemberItem m, String message) {
                onMemberChanged(m, message);
            }

            @Override
            public void onMemberUpdatedReminder(int memberId, Calendar reminder) {
                if (listener != null) {
                    listener.onMemberUpdatedReminder(memberId, reminder);
                }
            }

            @Override
            public void onMemberDeleted(MemberItem m) {
                if (listener != null) {
                    listener.onMemberDeleted(m);
                }
            }
        });
        FragmentUtil.add(activity, fragment, true);
    }

    /**
     * Opens the media grid for this member; on close it shows progress and reloads the full member
     * list, and onGetMembers then refreshes this member and its history, whose successful load
     * removes that progress.
     */
    private void viewMemberShare(MemberItem m) {
        MediaGridFragment fragment = MediaGridFragment.newInstance("1", null, Globals.getTitleForUrlIcon(activity, "media"),
                LocStringUtil.getString(activity, R.string.NEW_MEMBER_LBL_TAG), m, true);
        fragment.setListener(new MediaGridFragment.MediaGridViewListener() {
            public void onClosedView() {
                // update members list
                Lib.ShowProgress(activity);
                getMembersMessage();
            }
        });
        FragmentUtil.add(activity, fragment, true);
    }

    //-----------------------------------------------------------------------------
    // Messages
    //-----------------------------------------------------------------------------
    private void getMemberHistory(int memberId, boolean showProgress) {
        // showProgress is true on the first load and false when a caller already shows progress;
        // the field keeps the helper from the latest call, which is the one onDestroyView stops.
        RequestObject requestObject = new RequestObject(MemberHistoryMessage.create(memberId), 57);

        serviceApiHelperGetHistory = ServiceApiHelper.getInstance(activity);
        // Success renders through showMemberHistory; a message failure and an HTTP failure both go
        // to onFailureResponse.
        serviceApiHelperGetHistory.enqueue(requestObject, showProgress, new ServiceApiHelper.CallBack<MemberHistoriesResponse>() {
            @Override
            public void onMsgReceive(MemberHistoriesResponse result) {
                showMemberHistory(result);
            }

            @Override
            public void onMsgFailure(String message) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    private void deleteMemberHistory(int memberHistoryId, int memberId) {
        // The helper shows progress here, and the reply goes through showNewMemberHistory, the
        // same path as an added entry, which updates the summary and reloads the list.
        RequestObject requestObject = new RequestObject(MemberHistoryDeleteMessage.create(memberHistoryId, memberId), 88);

        serviceApiHelperDeleteMemberHistory = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteMemberHistory.enqueue(requestObject, true, new ServiceApiHelper.CallBack<MemberUpdatedHistoriesResponse>() {
            @Override
            public void onMsgReceive(MemberUpdatedHistoriesResponse result) {
                showNewMemberHistory(result);
            }

            @Override
            public void onMsgFailure(String message) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    private void addMemberHistory(HistoryItemAdd historyItem, Calendar addHistoriesDate, int memberId) {
        // Progress is shown here and the request is sent with showProgress false. The indicator is
        // removed by showMemberHistory after the reload triggered by showNewMemberHistory, by
        // showNewMemberHistory when nothing is reloaded, or by onFailureResponse.
        Lib.ShowProgress(activity);

        // The request carries the chosen option, the date picked in the dialog and the member id.
        RequestObject requestObject = new RequestObject(MemberHistoryAddMessage.create(historyItem, addHistoriesDate, memberId), 87);

        serviceApiHelperAddMemberHistory = ServiceApiHelper.getInstance(activity);
        serviceApiHelperAddMemberHistory.enqueue(requestObject, false, new ServiceApiHelper.CallBack<MemberUpdatedHistoriesResponse>() {
            @Override
            public void onMsgReceive(MemberUpdatedHistoriesResponse result) {
                showNewMemberHistory(result);
            }

            @Override
            public void onMsgFailure(String message) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    // MemberModifyMessage
    private void modifyMember(MemberItem member) {
        // Sends the whole member; callers have already changed it and redrawn their views, so on
        // success this only tells the listener.
        RequestObject requestObject = new RequestObject(MemberModifyMessage.create(member), 42);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperModifyMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                // notify the listener about the modified member
                onModifiedMember();
            }

            @Override
            public void onMsgFailure(String message) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    // ask user for their details
    private void askForUserDetails(int memberId) {
        // Asks the server to request details from the member; a reply with a "Text" key shows that
        // text in an alert, and a reply without it, or one that fails to parse, shows nothing.
        RequestObject requestObject = new RequestObject(MemberAskForInfo.create(memberId), 98);
        serviceApiHelperAskForUserDetails = ServiceApiHelper.getInstance(activity);
        serviceApiHelperAskForUserDetails.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                String alertTxt = null;
                try {
                    if (result.has("Text")) {
                        alertTxt = result.getString("Text");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (alertTxt != null) {
                    Lib.ShowAlertDialog(activity, null, alertTxt, LocStringUtil.getString(activity, R.string.OK_LBL_TAG), null);
                }
            }

            // Unlike the other requests, failures here use onError, whose dialog ends in
            // backBtnCB.
            @Override
            public void onMsgFailure(String message) {
                onError();
            }

            @Override
            public void onHttpFailure() {
                onError();
            }
        });
    }

    // reload the members list to refresh the displayed member
    private void getMembersMessage() {
        // Sent with showProgress false because viewMemberShare already showed the indicator before
        // calling.
        RequestObject requestObject = new RequestObject(MembersMessage.create(), 9);

        serviceApiHelperGetMembersList = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetMembersList.enqueue(requestObject, false, new ServiceApiHelper.CallBack<MembersResponse>() {
            @Override
            public void onMsgReceive(MembersResponse result) {
                onGetMembers(result);
            }

            @Override
            public void onMsgFailure(String message) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    //-----------------------------------------------------------------------------
    // History
    //-----------------------------------------------------------------------------
    private void showAddHistoryDialog() {
        // Builds the sheet header that shows the date for the new entry and a button to change it,
        // then lists the add-history options below it.
        LinearLayout memberHistoryAddHeaderV = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_header_add_history, null);

        // Reset on each open so a date picked in an earlier dialog is not reused.
        addHistoriesDate = Calendar.getInstance();

        // English puts the month first without padding; other languages put the day first and pad
        // the month, both with a 12-hour time and AM/PM marker.
        if (Lib.isLanguageEN()) {
            memberHistoryAddHeaderDF = new SimpleDateFormat("M/dd/yyyy hh:mm a", Lib.getLocale());
        } else {
            memberHistoryAddHeaderDF = new SimpleDateFormat("d/MM/yyyy hh:mm a", Lib.getLocale());
        }

        TextView memberAddHistoryHeaderDateTimeTV = memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderDateTimeTV);
        memberAddHistoryHeaderDateTimeTV.setText(memberHistoryAddHeaderDF.format(addHistoriesDate.getTime()));

        // button to change the date & time of the history item to add
        Button memberAddHistoryHeaderEditDateTimeB = memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderEditDateTimeB);
        // The picker starts from the current addHistoriesDate; a selection replaces the field and
        // redraws the header label, and an error while doing so shows the generic error dialog.
        memberAddHistoryHeaderEditDateTimeB.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                Lib.showDateTimePicker(activity, addHistoriesDate, new Lib.SelectedDateListener() {
                    @Override
                    public void onSelectedDate(Calendar date) {
                        try {
                            addHistoriesDate = date;
                            // show selected date and time
                            TextView memberAddHistoryHeaderDateTimeTV = memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderDateTimeTV);
                            memberAddHistoryHeaderDateTimeTV.setText(memberHistoryAddHeaderDF.format(addHistoriesDate.getTime()));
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
        });

        // Labels are added in addHistories order so a clicked position maps back to the same item.
        final ArrayList<String> addHistoryOptions = new ArrayList<String>();
        for (HistoryItemAdd historyItem : addHistories) {
            addHistoryOptions.add(historyItem.text);
        }
        // get add history items through user selected the option to add
        CustomBottomSheetListView fragment = new CustomBottomSheetListView(activity,
                memberHistoryAddHeaderV,
                LocStringUtil.getString(activity, R.string.ADD_HISTORY_LBL),
                addHistoryOptions,
                null, null,
                false, true,
                false, -1, new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
            public void onItemClicked(int position) {
                // Reads addHistoriesDate at click time, so a date changed after the sheet opened
                // is the one sent.
                addMemberHistory(addHistories.get(position), addHistoriesDate, detailMember.getMemberId());
            }
        });
        fragment.show();
    }

    /**
     * Joins all entries into one text with a blank line between them, appends the delete label to
     * editable ones, and records each label's start offset. Example with a label of Delete: an
     * editable "Called" then a plain "Met" gives "Called Delete\n\nMet", with the first offset
     * 0+6+1=7 and a span over 7 to 13.
     */
    private void showMemberHistory(MemberHistoriesResponse memberHistoriesResponse) {
        try {
            boolean hasEditableHistory = false;
            StringBuilder sb = new StringBuilder();

            // Replaces the stored list; the delete spans search this field when clicked, so they
            // use whatever list is current then.
            historyItems = memberHistoriesResponse.getMemberHistories();
            for (int i = 0; i < historyItems.size(); i++) {
                HistoryItem historyItem = historyItems.get(i);
                String msg = historyItem.getMessage();
                int index = -1;
                // Only an editable flag of exactly 1 adds a delete link.
                if (historyItem.getIsEditable() == 1) {
                    hasEditableHistory = true;
                    // Computed before appending, so the offset counts from the start of the whole
                    // text rather than from this entry.
                    index = sb.length() + msg.length() + 1; // 1 is for space char between msg and "Delete"
                    msg = msg + " " + LocStringUtil.getString(activity, R.string.DELETE_LBL_TAG);
                }
                if (i != historyItems.size() - 1) {
                    msg = msg + "\n\n";
                }
                sb.append(msg);
                // Non-editable entries keep -1, which the span loop and the click lookup both
                // skip.
                historyItem.stringIndex = index;
            }

            // if there is at least one member history in the list that is editable
            if (hasEditableHistory) {
                // Spans are added only when at least one entry is editable; otherwise the plain
                // string is set below.
                Spannable spannableToAdd = Spannable.Factory.getInstance().newSpannable(sb.toString());
                for (HistoryItem historyItem : historyItems) {
                    if (historyItem.stringIndex != -1) {
                        // Each span covers exactly the delete label: from the stored offset for
                        // the label's length, with exclusive ends so text typed at either edge is
                        // not taken in.
                        spannableToAdd.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // get latest clicked position within TextView
                                int hpos = ((Spanned) ((TextView) widget).getText()).getSpanStart(this);
                                // Finds the clicked entry by matching the span's start offset
                                // against stringIndex; offsets differ per entry because each label
                                // sits at its own place in the text.
                                for (HistoryItem hI : historyItems) {
                                    if (hI.stringIndex == hpos) {
                                        historyItemToDelete = hI;
                                        // ask user whether to delete the clicked memberHistoryItem
                                        Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.MEMBER_HISTORY_DELETE_CONFIRM_LBL),
                                                LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                                                new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View v) {
                                                        // delete member history
                                                        deleteMemberHistory(historyItemToDelete.memberHistoryId, detailMember.getMemberId());
                                                        // The id has already been read into the request, so
                                                        // the pending entry can be cleared before the dialog
                                                        // closes.
                                                        historyItemToDelete = null;
                                                        ((Dialog) v.getTag()).cancel();
                                                    }
                                                }, new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View v) {
                                                        // Declining clears the pending entry without sending
                                                        // anything.
                                                        historyItemToDelete = null;
                                                        ((Dialog) v.getTag()).cancel();
                                                    }
                                                });
                                        // Stops at the first entry with a matching offset.
                                        break;
                                    }
                                }
                            }
                        }, historyItem.stringIndex, historyItem.stringIndex + LocStringUtil.getString(activity, R.string.DELETE_LBL_TAG).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // show spannable on the Member History TextView
                tvHistory.setText(spannableToAdd);
                // ClickableSpan only receives taps when the TextView has a link movement method,
                // which is why it is set in this branch.
                tvHistory.setMovementMethod(LinkMovementMethod.getInstance());
            } else { // if there is no member history item in the list that is editable
                tvHistory.setText(sb.toString());
            }

            // Adds links for every pattern type Linkify.ALL covers on top of the history text.
            Linkify.addLinks(tvHistory, Linkify.ALL);
            // On success the progress indicator is removed here. This also covers the progress
            // shown by addMemberHistory and viewMemberShare when they end in a history reload
            // without its own indicator.
            Lib.RemoveProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the reply to an add or delete: when it names the shown member and carries date,
     * status and text, it updates the member's latest-history summary, notifies the listener and
     * reloads the list without progress; every other case falls through and removes progress
     * itself.
     */
    private void showNewMemberHistory(MemberUpdatedHistoriesResponse memberUpdatedHistoriesResponse) {
        try {
            MemberHistory memberHistory = memberUpdatedHistoriesResponse.getMemberHistory();

            // A member id of 0 in the reply counts as no history data.
            if (memberHistory.getMemberId() != 0) {
                int memberId = memberHistory.getMemberId();
                if (detailMember.getMemberId() == memberId) {
                    String memberHistoryDate = null;
                    if (memberHistory.getMemberHistoryDate() != null && memberHistory.getMemberHistoryStatus() != null && memberHistory.getMemberHistoryText() != null) {
                        memberHistoryDate = memberHistory.getMemberHistoryDate();
                        // The all-zero date counts as no date and clears both the stored time and
                        // its display text.
                        if (!memberHistoryDate.equals("0000-00-00 00:00")) {
                            detailMember.setMemberHistoryDateTime(Lib.ApiStringToDate(memberHistoryDate));
                            // Display text is the printable date followed by a space and the local
                            // time, both formatted by Lib.
                            String memberHistoryDateStr = Lib.DateTimeStringToLocalPrintable3(memberHistoryDate) + " " + Lib.DateTimeStringToLocalTime(memberHistoryDate);
                            detailMember.setMemberHistoryDateText(memberHistoryDateStr);
                        } else {
                            detailMember.setMemberHistoryDateTime(null);
                            detailMember.setMemberHistoryDateText("");
                        }

                        detailMember.setMemberHistoryStatusText(memberHistory.getMemberHistoryStatus());
                        detailMember.setMemberHistoryText(memberHistory.getMemberHistoryText());

                        onModifiedMember();

                        // update member history list for the member
                        getMemberHistory(detailMember.getMemberId(), false);
                        // Returning here skips RemoveProgress below; the reload's
                        // showMemberHistory removes it instead.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Lib.RemoveProgress();
    }

    //-----------------------------------------------------------------------------
    // States
    //-----------------------------------------------------------------------------
    private void showFlag(String memberCountryCode) {
        // Builds base + "/" + lowercased code + "50.png", so base B with code DE gives B/de50.png;
        // Locale.ROOT keeps the lowercasing the same on any device locale.
        if (flagBaseUrl != null && memberCountryCode != null && memberCountryCode.length() > 0) {
            // get the member flag
            String memberCountryCodeLC = memberCountryCode.toLowerCase(Locale.ROOT);
            String fullImageURL = flagBaseUrl + "/" + memberCountryCodeLC + "50.png";

            // The flag is resized to a 25dp square converted to pixels.
            int flagWidth = Lib.converDpToPixel(activity, 25);
            Picasso.get().load(fullImageURL).resize(flagWidth, flagWidth).into(ivFlag);
            ivFlag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the picker at the given time; a time before the moment of selection is rejected with
     * an alert, while a later one is stored on the member with its display text, sent through
     * modifyMember and shown in the follow-up row. Cancelling does nothing.
     */
    private void showDateTimeSliderDialog(Calendar calendar) {
        Lib.showDateTimePicker(activity, calendar, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar date) {
                try {
                    if (date.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        // The display text joins the printable date and the local time with one
                        // space.
                        String dateStr = Lib.DateTimeCalendarToLocalPrintable3(date) + " " + Lib.DateTimeCalendarToLocalTime2(date);
                        if (detailMember != null) {
                            detailMember.setReminderScheduleDateTime(date);
                            detailMember.setReminderScheduleDateTimeStr(dateStr);
                            modifyMember(detailMember);
                            setFollowUpBtns();
                        }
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

    private void showChangeProspectStateDialog(MemberItem m) {

        // Builds parallel label and icon lists from the available states; a remote image is
        // preferred over a drawable id, and a state with neither adds a label but no icon.
        final ArrayList<String> prospectStatesOption = new ArrayList<String>();
        final ArrayList<SelectableListAdapter.ListItemIcons> prospectStateOptionIcons = new ArrayList<SelectableListAdapter.ListItemIcons>();

        final ArrayList<ProspectState> prospectStates = ProspectStateHelper.getInstance().getAvailableStates();
        for (int i = 0; i < prospectStates.size(); i++) {
            ProspectState aState = prospectStates.get(i);

            prospectStatesOption.add(aState.getLabel());
            if (aState.getImage() != null) {
                prospectStateOptionIcons.add(new SelectableListAdapter.ListItemIcons(aState.getImage()));
            } else if (aState.getImageDrawable() != -1) {
                prospectStateOptionIcons.add(new SelectableListAdapter.ListItemIcons(aState.getImageDrawable(), false));
            }
        }

        CustomBottomSheetListView fragment = new CustomBottomSheetListView(activity,
                null,
                LocStringUtil.getString(activity, R.string.UPDATE_MEMBER_STATUS_LBL_TAG),
                prospectStatesOption,
                null, prospectStateOptionIcons,
                false, true,
                false, null, new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
            // The position indexes prospectStates in the same order as the labels; picking the
            // current state sends nothing, while a new one updates the member, sends it and
            // redraws the button.
            public void onItemClicked(int position) {
                // update prospect if a new state is selected
                ProspectState prospectState = prospectStates.get(position);

                if (m.getState() != prospectState.getValue()) {
                    m.setState(prospectState.getValue());
                    modifyMember(m);
                    setStateButton(prospectState);
                }
            }
        });
        // Custom colors are applied only when the sheet created an adapter.
        if (fragment.getAdapter() != null) {
            fragment.getAdapter().setNewColors(-2, Color.WHITE, Color.WHITE, Branding.appDefaultColorDark, Color.WHITE, Color.BLACK, Color.WHITE);
        }
        fragment.show();
    }

    /**
     * Draws the state icon and a ring around it. A remote image loads through a Target, and its
     * bitmap's dominant palette color becomes the ring color; a drawable id is loaded into the
     * view and decoded separately to get the same color. Failures fall back to a white ring, a
     * state with neither image changes nothing, and a null state ends in the outer catch.
     */
    private void setStateButton(final ProspectState stateArg) {
        try {
            if (stateArg.getImage() != null && !stateArg.getImage().isEmpty()) {
                stateTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (ivState == null) // the view was left before the image came
                            return;
                        try {
                            if (bitmap != null) {
                                // set our bitmap
                                ivState.setImageBitmap(bitmap);
                                // generate palette from bitmap
                                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                    @Override
                                    public void onGenerated(Palette palette) {
                                        // get dominant color of our bitmap
                                        int dominantColor = palette.getDominantColor(Color.WHITE);
                                        setGradientDrawable(dominantColor);
                                    }
                                });
                            } else {
                                // A missing bitmap is retried as a direct load into the view, with
                                // a white ring.
                                Picasso.get().load(stateArg.getImage()).into(ivState);
                                setGradientDrawable(Color.WHITE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Picasso.get().load(stateArg.getImage()).into(ivState);
                            setGradientDrawable(Color.WHITE);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if (ivState == null)
                            return;
                        // On a failed load it retries directly into the view so Picasso handles
                        // the error, and the ring stays white.
                        Picasso.get().load(stateArg.getImage()).into(ivState);
                        setGradientDrawable(Color.WHITE);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // Starts the async load; the callbacks above finish the drawing later, possibly
                // after the view is gone.
                Picasso.get().load(stateArg.getImage()).into(stateTarget);
            } else if (stateArg.getImageDrawable() != -1) {
                Picasso.get().load(stateArg.getImageDrawable()).into(ivState);

                try {
                    // Convert drawable to bitmap
                    Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), stateArg.getImageDrawable());
                    if (bitmap != null) {
                        // generate palette from bitmap
                        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                // get dominant color of our bitmap
                                int dominantColor = palette.getDominantColor(Color.WHITE);
                                setGradientDrawable(dominantColor);
                            }
                        });
                    } else {
                        setGradientDrawable(Color.WHITE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setGradientDrawable(Color.WHITE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets an oval white background with a 1dp stroke in the given color as the state icon's
     * background; in dark mode the stroke is forced to white, and any exception, such as ivState
     * being null, is printed.
     */
    private void setGradientDrawable(int dominantColor) {
        try {
            if (Globals.isDarkModeEnabled) {
                // for dark mode
                dominantColor = Color.WHITE;
            }

            GradientDrawable roundCornerBackground = new GradientDrawable();
            roundCornerBackground.setColor(Color.WHITE);
            roundCornerBackground.setShape(GradientDrawable.OVAL);
            roundCornerBackground.setStroke(Lib.converDpToPixel(activity, 1), dominantColor);

            ivState.setBackground(roundCornerBackground);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------
    // UI
    //-----------------------------------------------------------------------------
    private void setFollowUpBtns() {
        // followUpTX is null after onDestroyView, so late calls return without touching views.
        if (followUpTX != null) {
            // With a reminder text, the label and date show in the light variant of dark red; with
            // none, the label and the none-set text are joined by one space, the date is cleared
            // and both turn black.
            if (detailMember.getReminderScheduleDateTimeStr() != null && !detailMember.getReminderScheduleDateTimeStr().equals("")) {
                followUpTX.setText(LocStringUtil.getString(activity, R.string.PROSPECT_FOLLOW_UP));
                followUpTXDate.setText(detailMember.getReminderScheduleDateTimeStr());
                CustomColor customColor = CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed));
                followUpTX.setTextColor(customColor.getLightColor());
                followUpTXDate.setTextColor(customColor.getLightColor());
            } else {
                followUpTX.setText(String.format("%s %s",
                        LocStringUtil.getString(activity, R.string.PROSPECT_FOLLOW_UP),
                        LocStringUtil.getString(activity, R.string.PROSPECT_FOLLOW_UP_NONE_SET)));
                followUpTXDate.setText("");
                followUpTX.setTextColor(Color.BLACK);
                followUpTXDate.setTextColor(Color.BLACK);
            }
        }
    }

    //-----------------------------------------------------------------------------
    // member utils
    //-----------------------------------------------------------------------------
    private void onGetMembers(MembersResponse members) {
        // Finds the shown member in the full list by id and replaces the whole object. The history
        // reload that follows removes the progress shown by viewMemberShare; without a match it is
        // removed here.
        for (MemberItem item : members.getMembers()) {
            // Matches by id; the first match replaces the shown member, notifies the listener and
            // reloads its history, and no match removes the progress at once.
            if (item.getMemberId() == detailMember.getMemberId()) {
                detailMember = item;
                onModifiedMember();
                // update member history list for the member
                getMemberHistory(detailMember.getMemberId(), false);
                return;
            }
        }
        Lib.RemoveProgress();
    }

    /**
     * Applies a reminder change to the shown member and redraws through onMemberChanged with no
     * message; a reminder for any other member goes to the listener.
     */
    void onMemberChangedReminder(int memberId, Calendar reminder) {
        if (detailMember != null && detailMember.getMemberId() == memberId) {
            detailMember.setReminderScheduleDateTime(reminder);
            onMemberChanged(detailMember, null);
        } else {
            if (listener != null) {
                listener.onMemberUpdatedReminder(memberId, reminder);
            }
        }
    }

    /**
     * Swaps in the new member, redraws all views, shows the message only when it is non-empty,
     * then notifies the listener.
     */
    private void onMemberChanged(MemberItem newM, String message) {
        detailMember = newM;

        setDataToViews();

        if (message != null && !message.isEmpty()) {
            Lib.ShowSimpleAlertDialog(activity, message);
        }
        onModifiedMember();
    }

    /**
     * Reports the current detailMember object, so the listener receives whatever was last stored
     * or changed in place.
     */
    private void onModifiedMember() {
        if (listener != null) {
            listener.onMemberUpdated(detailMember);
        }
    }

    //-----------------------------------------------------------------------------
    // Error handling
    //-----------------------------------------------------------------------------
    private void onError() {
        // Shows the generic error with an OK button; both pressing OK and dismissing the dialog
        // lead to backBtnCB.
        Lib.ShowAlertDialog(activity,
                null,
                LocStringUtil.getString(activity, R.string.ERROR_MSG),
                LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                        backBtnCB();
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        backBtnCB();
                    }
                }
        );
    }

    /**
     * While the activity is visible it calls onReady, removes any progress and shows the error
     * alert; otherwise it only sets pendingPop and shows nothing. Exceptions are printed.
     */
    private void onFailureResponse() {
        try {
            if (NmApplication.isActivityVisible()) { // if current activity is shown
                onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_member_detail_content)});
                // remove the progress indicator when the request fails
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else { // if current activity is not visible to user
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs every value onCreateView reads under the same keys; this is the way to build the
     * fragment, since onCreateView depends on these arguments.
     */
    public static MemberDetailsFragment newInstance(MemberItem m, ArrayList<HistoryItemAdd> addHistories, ArrayList<Language> languages, ArrayList<Countries> countries, String flagBaseUrl, boolean showProspectTransparency) {
        Bundle args = new Bundle();
        args.putParcelable("MemberItem", m);
        args.putString("FlagBaseURL", flagBaseUrl);
        args.putParcelableArrayList("AddHistories", addHistories);
        args.putBoolean("ShowProspectTransparency", showProspectTransparency);
        args.putParcelableArrayList("Languages", languages);
        args.putParcelableArrayList("Countries", countries);

        MemberDetailsFragment fragment = new MemberDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives member changes: onMemberUpdated after local or server-confirmed edits with the
     * current member, and reminder and delete events forwarded from the edit screen or from
     * onMemberChangedReminder.
     */
    public interface MemberDetailsFragmentListener {
        void onMemberUpdated(MemberItem member);

        void onMemberUpdatedReminder(int memberId, Calendar reminder);

        void onMemberDeleted(MemberItem member);
    }
}
