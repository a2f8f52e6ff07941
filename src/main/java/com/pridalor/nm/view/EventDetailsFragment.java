/*
 * Shows one event passed in through the fragment arguments and lets the user act on it: open its
 * map, edit it, attend or stop attending, or invite people. setDataToViews fills every view from
 * the shared eventItem field, and it runs again after each change: an edit result through
 * onEditEvent, an attend response through onAttendToEvent, or an invite response through
 * onInviteToEvent, each of which then reports the updated item to the EventDetailsListener. Attend
 * and invite requests go out through ServiceApiHelper with the event id that setDataToViews copies
 * into currentEditEventId. onAttach must set activity before onCreateView, because initView and
 * every helper read it, and onDestroyView stops both requests before clearing all references.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.EventAttendMessage;
import com.pridalor.nm.model.message.EventInviteMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.custom.CustomColor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only activity, listener and the view fields are set outside onCreateView; everything else comes
 * from the arguments bundle, and onDestroyView nulls it all again.
 */
public class EventDetailsFragment extends ExtFragment {

    /**
     * Callback for the host. It receives the current EventItem after an edit, after an attend or
     * cancel response, and after an invite response that carries an "Event" object.
     */
    public interface EventDetailsListener {
         /**
          * The item passed is the fragment's own eventItem after it has been updated, or the
          * edited event returned by the edit screen.
          */
         void onEventUpdated(EventItem eventItemUpdated);
    }

    /**
     * These four category lists are only read from the arguments and handed on unchanged to the
     * edit screen in modifyEvent. They are not used for display.
     */
    private List<String> eventCategories = new ArrayList<>();
    private List<String> eventCategoriesNonRestricted = new ArrayList<>();
    private List<String> eventCategoriesRestricted = new ArrayList<>();
    /**
     * Holds one flag per category. It is stored as List<Boolean> here and converted back to a
     * primitive array when forwarded.
     */
    private List<Boolean> eventCategoriesHideRows = new ArrayList<>();
    /**
     * Read from the arguments only so that modifyEvent can forward it to the edit screen.
     */
    private Calendar selectedDate = null;

    private FragmentActivity activity;
    private EventDetailsListener listener;

    /**
     * Created each time an invite response asks for a chat app. The start and cancel buttons of
     * that sheet read this field when clicked, which is after it has been assigned.
     */
    private CustomBottomSheetGenericView bottomSheetDialog;

    /**
     * Copied into the "prospect_confirmation_view" JSON when the invite flow starts.
     */
    private boolean showProspectConsent = false;

    private TextView tvTitle;
    private TextView tvEventTitle;
    private TextView tvEventDate;
    private TextView tvEventCategory;
    private TextView tvEventDescription;
    private TextView tvEventGlobal;
    private TextView tvEventCreatedBy;
    private TextView tvEventTelephone;
    private TextView tvEventInvitations;
    private TextView tvEventAttendees;
    private TextView tvEdit;
    private TextView mapFormattedAddress;
    private Button inviteesBtn;
    private Button btnAttend;

    private TextView eventAttendText;
    private View eventAttendLayout;

    private View btnBack;
    private View parentInvitations;
    private View parentEventAttendees;
    private View btnEdit;
    private View showMapBtn;

    private EventItem eventItem;

    /**
     * Built in onCreateView from the UI language and used only to format the event date.
     */
    private SimpleDateFormat customDf;

    /**
     * These two values are stored as the attend button's tag; the click handler compares the tag
     * with them to choose between attending and cancelling, so they only need to differ.
     */
    private int attendBtnTag = 3;
    private int cancelAttendBtnTag = 4;

    /**
     * Stays -1 until setDataToViews copies eventItem.eventId into it. It is the id sent in the
     * attend request and in the invite target.
     */
    private int currentEditEventId = -1;

    /**
     * Both helpers are kept in fields so that onDestroyView can call stopCall on any request still
     * in flight.
     */
    private ServiceApiHelper serviceApiHelperAttendEvent;
    private ServiceApiHelper serviceApiHelperInviteToEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // parentView is an inherited field. The other lifecycle methods and all view lookups read
        // it, and onDestroyView nulls it.
        parentView = inflater.inflate(R.layout.fragment_event_details, container, false);
        // Views to set colors, fonts, and alpha to icons
        onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.eventSendsendInvitationFormId)});
        // In English the pattern puts the month first, otherwise the day first. Both use a 12-hour
        // clock with an AM/PM marker, which setDataToViews lowercases, so 14:30 shows as 2:30 pm.
        if(Lib.isLanguageEN()){
            customDf = new SimpleDateFormat("M/d/yyyy \u2022 h:mm a", Lib.getLocale());
        }else{
            customDf = new SimpleDateFormat("d/M/yyyy \u2022 h:mm a", Lib.getLocale());
        }
        // The view depends on these arguments: setDataToViews reads eventItem without a null
        // check, and modifyEvent converts each list to an array.
        Bundle args = getArguments();
        if (args != null) {
            eventItem = (EventItem) args.getSerializable("EventItem");
            // Arrays.asList returns fixed-size lists backed by the argument arrays. That is enough
            // here, because the lists are only read.
            eventCategories = Arrays.asList(args.getStringArray("EventCategories"));
            eventCategoriesNonRestricted = Arrays.asList(args.getStringArray("EventCategoriesNonRestricted"));
            eventCategoriesRestricted = Arrays.asList(args.getStringArray("EventCategoriesRestricted"));
            // Turns the primitive boolean[] into a List<Boolean>. modifyEvent does the reverse
            // conversion before passing it on.
            eventCategoriesHideRows = Lib.convertbooleanArraytoBooleanArray(args.getBooleanArray("EventCategoriesHideRows"));
            selectedDate = (Calendar) args.getSerializable("SelectedDate");
            showProspectConsent = args.getBoolean("showProspectConsent", false);
        }
        // Has to run after inflation and after the arguments are read, because it finishes by
        // calling setDataToViews, which uses eventItem and customDf.
        initView();
        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is left null if the context is not a FragmentActivity. initView and every
        // dialog and request helper take it as their context.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the image colors of the toolbar each time the fragment becomes visible again.
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
    }

    @Override
    public void onDestroyView() {
        // Calls stopCall only on a helper that a request actually created. This happens before the
        // fields its callbacks read are cleared below.
        if(serviceApiHelperAttendEvent != null){
            serviceApiHelperAttendEvent.stopCall();
        }
        if(serviceApiHelperInviteToEvent != null){
            serviceApiHelperInviteToEvent.stopCall();
        }
        // Clears every reference the fragment holds, including the listener and activity, before
        // handing over to the superclass.
        eventCategories = null;
        eventCategoriesNonRestricted = null;
        eventCategoriesRestricted = null;
        eventCategoriesHideRows = null;
        selectedDate = null;
        tvTitle = null;
        tvEventTitle = null;
        tvEventDate = null;
        tvEventCategory = null;
        tvEventDescription = null;
        tvEventGlobal = null;
        tvEventCreatedBy = null;
        tvEventTelephone = null;
        tvEventInvitations = null;
        tvEventAttendees = null;
        mapFormattedAddress = null;
        eventAttendText = null;
        tvEdit = null;
        inviteesBtn = null;
        btnAttend = null;
        eventAttendLayout = null;
        btnBack = null;
        parentInvitations = null;
        parentEventAttendees = null;
        btnEdit = null;
        showMapBtn = null;
        eventItem = null;
        customDf = null;
        activity = null;
        listener = null;
        serviceApiHelperAttendEvent = null;
        serviceApiHelperInviteToEvent = null;
        bottomSheetDialog = null;
        parentView = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The night bits are read from the current resources rather than from newConfig. Both the
        // yes and the no value lead to handleDarkMode; only an undefined night mode skips it.
        int darkMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (darkMode) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO: {
                handleDarkMode();
                break;
            }
        }
        // The superclass is called after the views have been recolored.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // A hardware back press goes through the same check as the toolbar back button.
        onBack();
    }

    /**
     * Recolors the toolbar and the whole view tree and reapplies image alpha after a change
     * between night and day mode.
     */
    private void handleDarkMode() {
        // Update image colors and alpha for dark mode
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        // Update title text label color
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
    }

    /**
     * Optional. Every call site checks for null before notifying, so an unset listener only means
     * that updates are not reported.
     */
    public void setListener(EventDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up all views, applies the Branding colors and fonts, wires the help button, and then
     * fills the data. It relies on parentView and activity already being set.
     */
    private void initView() {
        View eventDetailsToolbar = parentView.findViewById(R.id.toolbar);
        View layTopBarNav =parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView hamburgerImage =  parentView.findViewById(R.id.hamburgerImageId);
        ImageView helpImage = parentView.findViewById(R.id.ButtonHelp);
        TextView viewBackLabel = parentView.findViewById(R.id.tv_back_label);
        ImageView ivBackIcon = parentView.findViewById(R.id.iv_back_icon);
        View touchHelp = parentView.findViewById(R.id.ButtonTouchHelp);
        ImageView eventAttendButtonIV = parentView.findViewById(R.id.eventAttendButtonIV);
        ImageView eventInviteButtonIV = parentView.findViewById(R.id.eventInviteButtonIV);
        ImageView imgEventMap = parentView.findViewById(R.id.img_event_map);

        tvEdit = parentView.findViewById(R.id.tv_label);
        inviteesBtn =  parentView.findViewById(R.id.eventInviteButtonB);
        eventAttendLayout =  parentView.findViewById(R.id.eventAttendButtonRL);
        btnAttend =  parentView.findViewById(R.id.eventAttendButtonB);
        eventAttendText =  parentView.findViewById(R.id.eventAttendButtonTV);
        showMapBtn =  parentView.findViewById(R.id.eventViewMapRL);
        btnBack = parentView.findViewById(R.id.view_back);

        tvTitle = (TextView) parentView.findViewById(R.id.tv_title);
        tvEventTitle = (TextView) parentView.findViewById(R.id.titleTEId);
        tvEventDate = (TextView) parentView.findViewById(R.id.dateTEId);
        tvEventDescription = (TextView) parentView.findViewById(R.id.descTEId);
        tvEventGlobal = (TextView) parentView.findViewById(R.id.eventGlobalTV);
        tvEventCreatedBy = (TextView) parentView.findViewById(R.id.createdByTEId);
        tvEventTelephone = (TextView) parentView.findViewById(R.id.telephoneTEId);
        tvEventInvitations = (TextView) parentView.findViewById(R.id.inviteesTEId);
        tvEventAttendees = (TextView) parentView.findViewById(R.id.attendeesTEId);
        btnEdit = parentView.findViewById(R.id.view_action);
        mapFormattedAddress = (TextView) parentView.findViewById(R.id.eventViewMapAddressTV);
        parentInvitations = parentView.findViewById(R.id.inviteesTRId);
        parentEventAttendees = parentView.findViewById(R.id.attendeesTRId);
        tvEventCategory = (TextView) parentView.findViewById(R.id.categorySId);
        // The hamburger icon takes the accent color. The help, back, attend, invite and map icons
        // take the dark default color.
        ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(helpImage, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivBackIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(eventAttendButtonIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(eventInviteButtonIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(imgEventMap, ColorStateList.valueOf(Branding.appDefaultColorDark));
        eventDetailsToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        layTopBarNav.setBackgroundColor(Branding.appTopToolbarColor);
        // The title uses the light variant of the accent color; handleDarkMode sets the same value
        // again after a mode change.
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        // Passes activity, so onAttach must already have run.
        Lib.setNavigationStyles(activity, parentView);
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // The help button's tag is the integer resource for this screen. setHelpButton is
        // inherited and reads the button from parentView.
        touchHelp.setTag(activity.getResources().getInteger(R.integer.HELP_EVENT_VIEW));
        setHelpButton(parentView);
        // The back button is made visible here; its click handler is attached in setDataToViews.
        btnBack.setVisibility(View.VISIBLE);
        setDataToViews();
    }

    /**
     * Runs once from initView and again after every edit, attend or invite response. Each branch
     * below therefore sets the visibility and listener it needs, instead of relying on the state
     * of an earlier run.
     */
    private void setDataToViews() {
        tvTitle.setText(LocStringUtil.getString(activity,R.string.EVENT_DETAIL_LBL_TAG));
        // Refreshed on every run, so requests sent after an edit use the id of the edited event.
        currentEditEventId = eventItem.eventId;
        tvEventTitle.setText(eventItem.title);
        // getDate returns a Calendar; its Date is formatted with customDf and lowercased, so the
        // AM/PM marker appears in lower case.
        tvEventDate.setText((customDf.format(eventItem.getDate().getTime())).toLowerCase());
        tvEventDescription.setText(eventItem.description);
        // Makes web links, email addresses and phone numbers in the description clickable.
        Linkify.addLinks(tvEventDescription, Linkify.ALL);
        tvEventCategory.setText(eventItem.category);
        tvEventGlobal.setText(eventItem.getGlobalType().toString(activity));
        tvEventCreatedBy.setText(String.format("%s %s",eventItem.createdByFirstName, eventItem.createdByLastName));
        tvEventTelephone.setText(eventItem.telephone);
        // Only phone numbers become links in the telephone field.
        Linkify.addLinks(tvEventTelephone,Linkify.PHONE_NUMBERS);
        tvEdit.setText(LocStringUtil.getString(activity, R.string.EDIT_LBL_TAG));


        // The map row appears only when the zip code is non-empty and a location exists with a
        // non-zero latitude and a non-zero longitude. A latitude of exactly 0.0 therefore hides
        // the map even when a zip code is present.
        if(eventItem.zipCode == null || eventItem.zipCode.length() == 0 || eventItem.getLocation() == null|| eventItem.getLocation().getLatitude() == 0 || eventItem.getLocation().getLongitude() == 0){
            showMapBtn.setVisibility(View.GONE);
            mapFormattedAddress.setText("");
            // Removing the listener keeps a re-run from leaving an earlier map handler on the
            // hidden button.
            showMapBtn.setOnClickListener(null);
        }else{
            showMapBtn.setVisibility(View.VISIBLE);
            mapFormattedAddress.setText(eventItem.getFormattedAddress());
            // showMap can dereference the location without a check, because this branch is only
            // taken when the location is non-null.
            showMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });
        }

        // Owners see the invitee and attendee counts. After an invite response that lacks a count,
        // that count is -1 and is shown as "-1".
        if(eventItem.isOwner()){
            tvEventInvitations.setText(String.valueOf(eventItem.numberOfInvitees));
            tvEventAttendees.setText(String.valueOf(eventItem.numberOfAttendees));
        }else{
            parentInvitations.setVisibility(View.GONE);
            parentEventAttendees.setVisibility(View.GONE);
        }

        inviteesBtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                inviteToEvent();

            }
        });

        // For non-owners the edit button is INVISIBLE, which keeps its space in the toolbar, and
        // the attend row is shown. The label and tag follow the current attending flag.
        if(!eventItem.isOwner()){
            btnEdit.setVisibility(View.INVISIBLE);
            eventAttendLayout.setVisibility(View.VISIBLE);
            if(eventItem.isAttending()){
                eventAttendText.setText(LocStringUtil.getString(activity, R.string.CANCEL_ATTEND_LBL_TAG));
                btnAttend.setTag(cancelAttendBtnTag);
            }else{
                eventAttendText.setText(LocStringUtil.getString(activity, R.string.ATTEND_LBL_TAG));
                btnAttend.setTag(attendBtnTag);
            }
            btnAttend.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // The tag is a boxed Integer, and the int it is compared with is autoboxed, so
                    // equals compares the values. A view without one of these tags does nothing.
                    if(v.getTag().equals(attendBtnTag)){
                        attendEvent();
                    }
                    else if(v.getTag().equals(cancelAttendBtnTag)){
                        cancelAttendEvent();
                    }
                }
            });
        }else{
            eventAttendLayout.setVisibility(View.GONE);
        }
        // The edit listener is attached for everyone, but for non-owners the button is invisible.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyEvent();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    /**
     * Opens the map screen on top of this one, using the event's coordinates. Any exception is
     * only logged.
     */
    private void showMap() {
        try {
            FragmentUtil.add(activity, MapViewFragment.newInstance(eventItem.getLocation().getLatitude(), eventItem.getLocation().getLongitude()), true);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pops the stack only when this fragment is on top, so a back call while the map, edit or send
     * screen sits above it does nothing here.
     */
    private void onBack() {
        if(FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }

    /**
     * Opens the edit screen with the same argument keys onCreateView reads, plus EventItemReadOnly
     * set to false.
     */
    private void modifyEvent() {
        final EventEditCreateFragment eventEditFragment = new EventEditCreateFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EventItem", eventItem);
        bundle.putBoolean("EventItemReadOnly", false);
        bundle.putStringArray("EventCategories", eventCategories.toArray(new String[0]));
        bundle.putStringArray("EventCategoriesNonRestricted", eventCategoriesNonRestricted.toArray(new String[0]));
        bundle.putStringArray("EventCategoriesRestricted", eventCategoriesRestricted.toArray(new String[0]));
        bundle.putSerializable("SelectedDate", selectedDate);
        bundle.putBooleanArray("EventCategoriesHideRows", Lib.convertBooleanArraytobooleanArray(eventCategoriesHideRows));
        eventEditFragment.setArguments(bundle);
        eventEditFragment.setListener(new EventEditCreateFragment.EventEditCreateFragmentListener() {
            @Override
            public void onEvent(EventCreateAttendResponse eventCreateAttendResult, EventEditCreateFragment.EventEditCreateFragmentType eventCreateFragmentType) {
                // This local variable hides the field. An empty response event is ignored;
                // otherwise a non-empty server text is shown and the edited event replaces the
                // current one through onEditEvent.
                EventItem eventItem = eventCreateAttendResult.getEvent();
                if(eventItem != null){
                    String text = eventCreateAttendResult.getText();
                    if (text != null && !text.isEmpty()) {
                        Lib.ShowSimpleAlertDialog(activity, text);
                    }
                    onEditEvent(eventItem);
                }
            }
        });
        FragmentUtil.add(activity, eventEditFragment, true);
    }

    /**
     * Starts the invite flow. The send view receives three steps in order: prospect entry with the
     * event id and send type, prospect confirmation with the consent flag, and the send method
     * step. The values it collects come back in onSendReady.
     */
    void inviteToEvent() {

        JSONObject target = null;
        JSONObject prospectConfirmationView = null;
        // A failure while building the JSON is only logged, and whatever objects exist at that
        // point are still passed on.
        try {
            target = new JSONObject();
            target.put("memberTemplateEventId", currentEditEventId);
            target.put("memberTemplateViewType", Types.SendType.EVENT.getValue());
            prospectConfirmationView = new JSONObject();
            prospectConfirmationView.put("showProspectConsent", showProspectConsent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<SendViews> sendViews = new ArrayList<>();
        sendViews.add(new SendViews("prospect_entry_view", target));
        sendViews.add(new SendViews("prospect_confirmation_view", prospectConfirmationView));
        sendViews.add(new SendViews("send_method_view",null));

        Lib.showSendView(activity, LocStringUtil.getString(activity, R.string.NEW_MEMBER_LBL_TAG), sendViews, true, false, new SendFragment.SendViewListener() {
            @Override
            public void onSendReady(HashMap<String, Object> sendReady, Fragment fragment) {
                // Removes the send screen first, but only when it is on top.
                if (FragmentUtil.amITop(activity, fragment)) {
                    FragmentUtil.remove(activity);
                }

                // These defaults (-1 for ids and method codes, null otherwise) are used when
                // sendReady is null or lacks a key, and they are sent to the request unchanged.
                List<MemberSendItem> membersPtr = null;
                int eventId = -1;
                Calendar reminderScheduleDateTime = null;
                int method = -1;
                int methodApp = -1;
                InvitationItem invitationItem = null;

                if (sendReady != null) {
                    //eventId
                    if (sendReady.containsKey("eventId")) {
                        // The event id arrives as a String and is parsed. A non-numeric value
                        // throws NumberFormatException out of this callback.
                        eventId = Integer.parseInt((String) sendReady.get("eventId"));
                    }
                    //reminderScheduleDateTime
                    if (sendReady.containsKey("reminderScheduleDateTime")) {
                        reminderScheduleDateTime = (Calendar) sendReady.get("reminderScheduleDateTime");
                    }
                    //method
                    if (sendReady.containsKey("method")) {
                        // Unboxing casts: a stored value that is not an Integer fails with
                        // ClassCastException.
                        method = (int) sendReady.get("method");
                    }
                    //methodApp
                    if (sendReady.containsKey("methodApp")) {
                        methodApp = (int) sendReady.get("methodApp");
                    }

                    // invitationItem
                    if (sendReady.containsKey("invitationItem")) {
                        invitationItem = (InvitationItem) sendReady.get("invitationItem");
                    }

                    // membersPtr
                    if (sendReady.containsKey("membersPtr")) {
                        // Unchecked cast: the list type is not verified at runtime.
                        membersPtr = (ArrayList<MemberSendItem>) sendReady.get("membersPtr");
                    }
                }

                // Hands the collected values to the six-argument overload, which sends the
                // request.
                inviteToEvent(eventId, invitationItem, membersPtr, reminderScheduleDateTime, method, methodApp);
            }
        });
    }

    /**
     * Asks for confirmation before attending. Each button receives the Dialog through its view tag
     * and closes it.
     */
    private void attendEvent() {
        Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.EVENT_ATTEND_MSG_TAG),
                LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        // The local flag is set before the request is sent. onAttendToEvent later
                        // overwrites it with the server's value.
                        eventItem.setAttending(true);
                        attendToEvent(true);
                        ((Dialog) v.getTag()).cancel();
                    }
                },

                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                    }
                });
    }

    /**
     * Same confirmation as attendEvent, but the "No" button gets a null listener, so that case is
     * left to Lib.ShowAlertDialog.
     */
    private void cancelAttendEvent() {
        Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.EVENT_CANCEL_MSG_TAG),
                LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        eventItem.setAttending(false);
                        attendToEvent(false);
                        ((Dialog) v.getTag()).cancel();
                    }
                },
                null);
    }

    /**
     * Shows progress and enqueues the invite message. Success leads to onInviteToEvent and both
     * kinds of failure lead to onFailure; both paths call Lib.RemoveProgress.
     */
    private void inviteToEvent(int eventId, InvitationItem invitationObject, List<MemberSendItem> members, Calendar reminderScheduleDateTime, int selectedMethod, int selectedMethodApp) {
        Lib.ShowProgress(activity);
        // The numeric second argument is passed through as given; the attend request uses a
        // different value.
        RequestObject requestObject = new RequestObject(EventInviteMessage.create(eventId, invitationObject, members, reminderScheduleDateTime, selectedMethod, selectedMethodApp), 32);
        serviceApiHelperInviteToEvent = ServiceApiHelper.getInstance(activity);
        serviceApiHelperInviteToEvent.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onInviteToEvent(response);
            }

            @Override
            public void onMsgFailure(String failureMessage) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Unlike the invite request, no progress indicator is shown. The request uses
     * currentEditEventId, not eventItem directly.
     */
    void attendToEvent(boolean attend) {
        RequestObject requestObject = new RequestObject(EventAttendMessage.create(currentEditEventId, attend), 22);
        serviceApiHelperAttendEvent = ServiceApiHelper.getInstance(activity);
        serviceApiHelperAttendEvent.enqueue(requestObject, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
            @Override
            public void onMsgReceive(EventCreateAttendResponse eventAttendResponse) {
                onAttendToEvent(eventAttendResponse);
            }

            @Override
            public void onMsgFailure(String failureMessage) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Replaces the shown event, redraws it and reports it to the host, in that order, so the host
     * receives the new item.
     */
    private void onEditEvent(EventItem editedEvent) {
        eventItem = editedEvent;
        setDataToViews();
        if (listener != null) {
            listener.onEventUpdated(eventItem);
        }
    }

    /**
     * Copies only the attending and reminder fields from the response event into the current item
     * and keeps everything else. If the response has no event, the NullPointerException is caught
     * and logged, which skips the redraw, the message and the listener.
     */
    private void onAttendToEvent(EventCreateAttendResponse eventAttendResponse) {
        try {
            String message = eventAttendResponse.getText();
            EventItem eventTemp = eventAttendResponse.getEvent();
            if (eventItem != null) {
                eventItem.setAttending(eventTemp.isAttending());
                eventItem.setReminder(eventTemp.isReminder());
                eventItem.setReminderInt(eventTemp.getReminderInt());
                eventItem.setAttendingInt(eventTemp.getAttendingInt());
            }
            setDataToViews();
            // A null text shows no dialog; an empty but non-null text still opens one.
            if (message != null) {
                //Show dialog
                Lib.ShowSimpleAlertDialog(activity, null, message, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
            }
            if (listener != null) {
                listener.onEventUpdated(eventItem);
            }
        } catch (Exception jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Handles the invite response in a fixed order: read "Text" and "OnFinishedAction", update the
     * counts from "Event", remove progress, then take one delivery branch (chat app, SMS, email or
     * plain message), and finally run the finish action if there is one.
     */
    private void onInviteToEvent(JSONObject response) {
        try {

                String sFirstTimeMsg;
                String message = null;
                if (response.has("Text")) {
                    message = response.getString("Text");
                }

                String startActivity = null;
                // An empty OnFinishedAction is treated the same as a missing one. A non-null value
                // also suppresses the plain message dialog further down.
                if (response.has("OnFinishedAction") && response.getString("OnFinishedAction").length() > 0) {
                    startActivity = response.getString("OnFinishedAction");
                }

                JSONObject eventObject;
                // Each count is reset to -1 before the optional value is read, so a count missing
                // from the response shows as -1 rather than the old number.
                if (response.has("Event") && eventItem != null) {
                    eventObject = response.getJSONObject("Event");
                    eventItem.numberOfInvitees = -1;
                    if (eventObject.has("NumberOfInvitees")) {
                        eventItem.numberOfInvitees = eventObject.getInt("NumberOfInvitees");
                    }
                    eventItem.numberOfAttendees = -1;
                    if (eventObject.has("NumberOfAttendees")) {
                        eventItem.numberOfAttendees = eventObject.getInt("NumberOfAttendees");
                    }
                    setDataToViews();
                    if (listener != null) {
                        listener.onEventUpdated(eventItem);
                    }
                }

                // Progress is removed before any dialog or bottom sheet opens, but after the
                // counts have been redrawn.
                Lib.RemoveProgress();
                // A response with "Sms" and "MethodApp" leads to the chat-app sheet. With "Sms"
                // alone it leads to the device SMS flow. Without "Sms" it goes to email or a plain
                // message.
                if (response.has("Sms")) {
                    try {
                        if (response.has("MethodApp")) {
                            JSONArray jResults = response.getJSONArray("Sms");
                            if (jResults.length() > 0) {
                                JSONObject temp = jResults.getJSONObject(0);
                                String sSmsText = temp.getString("SmsText");
                                // Strips a single trailing '#': "Join us#" becomes "Join us". An
                                // empty text throws here and is caught below, so no sheet appears.
                                if (sSmsText.charAt(sSmsText.length() - 1) == '#') {
                                    sSmsText = sSmsText.substring(0, sSmsText.length() - 1);
                                }
                                String sPhoneNumbers = temp.getString("SmsPhoneNumbers");
                                int oMethodApp = response.getInt("MethodApp");
                                // The app name is resolved from the numeric method-app code and
                                // reused in the sheet title, the start button label and the
                                // message.
                                String app = SendFragment.getStringFromSendToMethodTag(activity, oMethodApp);
                                String title = String.format(LocStringUtil.getString(activity, R.string.SHARE_TO_LBL_MSG), app);
                                String startBtnStr = LocStringUtil.getString(activity, R.string.START_LBL_TAG) + " " + app;
                                String msg = String.format(LocStringUtil.getString(activity, R.string.SEND_TO_CHAT_DIALOG_MSG), app);
                                String finalSmsText = sSmsText;

                                //Copy sms text to clipboard to access it from the apps
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", finalSmsText);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(clip);
                                }

                                // Inflated with no parent, because the bottom sheet hosts the
                                // view.
                                View contentView = activity.getLayoutInflater().inflate(R.layout.view_send_to_chat, null);
                                //set custom font to this layout
                                StartupActivity.setFontForContainer((ViewGroup) contentView);
                                StartupActivity.setAlphaToImages((ViewGroup) contentView);

                                TextView msgText = contentView.findViewById(R.id.send_to_chat_msg_text);
                                // Both texts are fixed at 14dip regardless of the layout's size.
                                msgText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                msgText.setText(msg);

                                TextView smsTextMsg = contentView.findViewById(R.id.send_to_chat_sms_text);
                                smsTextMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                smsTextMsg.setText(finalSmsText);

                                // The start button opens the app that matches the code, if it is
                                // installed, and then dismisses the sheet. Any exception shows the
                                // generic error through onFailure.
                                final Button startBtn = contentView.findViewById(R.id.send_to_chat_start_btn);
                                Lib.setDarkModeBackgroundColor(activity, startBtn);
                                Lib.setDarkModeTextColor(activity, startBtn);
                                startBtn.setText(startBtnStr);
                                startBtn.setOnClickListener(new OnOneClickListener() {
                                    @Override
                                    public void onOneClick(View v) {

                                        try {
                                            // Method app codes sent by the server
                                            switch (oMethodApp) {
                                                // Each code maps to one messaging-app helper: 9, 3,
                                                // 10, 6, 5, 4 and 8. Only code 3 also passes the
                                                // phone numbers. Any other code sends nothing.
                                                case 9:
                                                    if (GoogleVoiceUtil.exists(getActivity())) {
                                                        GoogleVoiceUtil.sendMessage(activity, finalSmsText);
                                                    }
                                                    break;
                                                case 3:
                                                    if (WhatsAppUtil.exists(getActivity())) {
                                                        WhatsAppUtil.sendMessage(activity, finalSmsText, sPhoneNumbers);
                                                    }
                                                    break;
                                                case 10:
                                                    if (TelegramAppUtil.exists(getActivity())) {
                                                        TelegramAppUtil.sendMessage(activity, finalSmsText);
                                                    }
                                                    break;
                                                case 6:
                                                    if (WeChatUtil.exists(getActivity())) {
                                                        WeChatUtil.sendMessage(activity, finalSmsText);
                                                    }
                                                    break;
                                                case 5:
                                                    if (LineChatUtil.exists(getActivity())) {
                                                        LineChatUtil.sendMessage(activity, finalSmsText);
                                                    }
                                                    break;
                                                case 4:
                                                    if (FacebookMessengerUtil.exists(getActivity())) {
                                                        FacebookMessengerUtil.sendMessage(activity, finalSmsText);
                                                    }
                                                    break;
                                                case 8:
                                                    if (KakaoTalkUtil.exists(getActivity())) {
                                                        KakaoTalkUtil.sendMessage(activity, finalSmsText);
                                                    }
                                                    break;
                                            }
                                            // Reached after any case, including when the chosen
                                            // app is not installed, so the sheet closes without a
                                            // message being sent.
                                            bottomSheetDialog.dismiss();
                                        } catch (Exception e) {
                                            onFailure();
                                        }
                                    }
                                });

                                final Button cancelBtn = contentView.findViewById(R.id.send_to_chat_cancel_btn);
                                Lib.setDarkModeBackgroundColor(activity, cancelBtn);
                                Lib.setDarkModeTextColor(activity, cancelBtn);
                                cancelBtn.setOnClickListener(new OnOneClickListener() {
                                    @Override
                                    public void onOneClick(View v) {
                                        try {
                                            // The sheet is closed without sending; the text stays
                                            // on the clipboard.
                                            bottomSheetDialog.dismiss();
                                        } catch (Exception eEcc) {
                                            eEcc.printStackTrace();
                                        }
                                    }
                                });

                                // Created after both listeners exist. The listeners read the field
                                // only when clicked, by which time it has been assigned.
                                bottomSheetDialog = new CustomBottomSheetGenericView(activity, title, contentView);
                                bottomSheetDialog.show();
                            }
                        } else {
                            // Without "MethodApp", only the first Sms entry is used. A missing
                            // SmsFirstTimeMsg, SmsText or SmsPhoneNumbers throws JSONException,
                            // which the catch below logs.
                            JSONArray jResults = response.getJSONArray("Sms");
                            sFirstTimeMsg = response.getString("SmsFirstTimeMsg");
                            String sSmsText = jResults.getJSONObject(0).getString("SmsText");
                            String sPhoneNumbers = jResults.getJSONObject(0).getString("SmsPhoneNumbers");

                            // On the first send the server's first-time message is shown for
                            // confirmation. "Yes" stores false under the preference key and in
                            // Globals, so later sends skip the prompt, and then sends. "No" sends
                            // nothing and leaves the flag, so the prompt appears again next time.
                            if (Globals.firstTimeSendSms) {
                                Lib.ShowAlertDialog(activity, "", sFirstTimeMsg, LocStringUtil.getString(activity,R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                                        new OnOneClickListener() {
                                            @Override
                                            public void onOneClick(View view) {
                                                SharedPreferences sp = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor ed = sp.edit();
                                                ed.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
                                                Globals.firstTimeSendSms = false;
                                                // apply writes the preference asynchronously;
                                                // Globals is updated right away, so the in-memory
                                                // flag changes without waiting for the write.
                                                ed.apply();
                                                SmsUtil.sendSmsMsg(activity, sPhoneNumbers, sSmsText);
                                                ((Dialog) view.getTag()).cancel();
                                            }
                                        }, new OnOneClickListener() {
                                            @Override
                                            public void onOneClick(View view) {
                                                ((Dialog) view.getTag()).cancel();
                                            }
                                        });
                            } else {
                                // After the first confirmation, the SMS screen opens directly with
                                // the numbers and text.
                                SmsUtil.sendSmsMsg(activity, sPhoneNumbers, sSmsText);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {

                    try {
                        JSONObject emailObject = null;
                        // isNull is true both for a missing "Email" key and for a JSON null. Any
                        // of the three fields missing from the object becomes "".
                        if (!response.isNull("Email")) {
                            emailObject = response.getJSONObject("Email");
                            String sEmailSubject = emailObject.has("EmailSubject") ? emailObject.getString("EmailSubject") : "";
                            String sEmailAddress = emailObject.has("EmailAddress") ? emailObject.getString("EmailAddress") : "";
                            String sEmailText = emailObject.has("EmailText") ? emailObject.getString("EmailText") : "";

                            EmailUtil.sendMessageOther(activity, sEmailAddress, sEmailSubject, sEmailText);
                        } else {
                            // The server text is shown only when there is no email, the text is
                            // non-empty, and no finish action follows.
                            if (message != null && message.length() > 0 && startActivity == null) {
                                Lib.ShowAlertDialog(activity, "", message, LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((Dialog) v.getTag()).cancel();
                                    }
                                });
                            }
                        }
                    } catch (JSONException jEx) {
                        jEx.printStackTrace();
                    }
                }

                // Runs after whichever delivery branch ran. The cast requires the host to be a
                // StartupActivity; otherwise the ClassCastException is caught by the outer handler
                // and logged.
                if (startActivity != null) {
                    StartupActivity s = (StartupActivity) activity;
                    // homeBtnCB is called before menuCB with the action name; the other four
                    // arguments are null.
                    s.homeBtnCB();
                    s.menuCB(startActivity, null, null, null, null);
                }

            } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared by every request failure and by the chat-app start button. The progress is removed
     * first so it does not stay on screen.
     */
    private void onFailure() {
        try {
            Lib.RemoveProgress();
            // The error dialog is shown only while the app is visible. Otherwise the inherited
            // pendingPop flag is set and no dialog appears.
            if (NmApplication.isActivityVisible()) {
                //Show dialog
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
