package com.pridalor.nm.view;

import android.app.Activity;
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.ProspectStateHelper;
import com.pridalor.nm.helper.comparators.MemberItemComparator;
import com.pridalor.nm.helper.comparators.SendByMethodType;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Address;
import com.pridalor.nm.model.Email;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.ShippingAddress;
import com.pridalor.nm.model.Telephone;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.EventInviteesMessage;
import com.pridalor.nm.model.message.MembersMessage;
import com.pridalor.nm.model.message.TemplatePreviewMessage;
import com.pridalor.nm.model.message.VerifyAddressMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.MembersResponse;
import com.pridalor.nm.model.rest.response.VerifyAddressResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.AddressBookUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomBottomSheetListView;
import com.pridalor.nm.view.custom.CustomColor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step-by-step flow for choosing a recipient, a send method and a reminder
 * before handing the collected data to a {@link SendViewListener}.
 */
public class SendFragment extends ExtFragment {
    /**
     * Host activity, captured in onAttach but only when the context is a FragmentActivity. It is
     * the context for inflating pages, showing dialogs and registering broadcasts, and
     * onDestroyView clears it, so callbacks that arrive after teardown see null.
     */
    private FragmentActivity activity;
    /**
     * Tri-state marker for where the recipient came from. onMsgAddressBook sets it true; loading a
     * sendInfo block or editing a picked recipient sets it false; starting from typed data or
     * picking from the member list resets it to null. The recipient page's next handler treats
     * false, with no kept member, as the cue to overwrite invitationItem with the typed fields.
     */
    private Boolean isNewProspectDeviceContact;
    /**
     * Row adapters for the send-method list and the two reminder lists. They are fields so that
     * handleDarkMode can switch on their color filter after the pages are built; any of them is
     * still null until its page has been shown.
     */
    private SelectableListAdapter adapterMethods;
    private SelectableListAdapter adapterReminders, adapterCampaign;
    /**
     * Send methods that the server listed in Globals.methodsSequence, keyed by fixed strings such
     * as "sendToMethodTypeText". initSendByMethodTypes rebuilds the map each time the method page
     * opens, and sendInviteMsg looks the chosen entry up by sendByMethodTypeKey.
     */
    private HashMap<String, SendByMethodType> sendToMethodTypes;
    /**
     * Method types in the same order as the rows of the method list, so a row position reported by
     * the adapter indexes straight into this list.
     */
    private ArrayList<SendByMethodType> methodTypesArr = new ArrayList<>();
    /**
     * Key into sendToMethodTypes for the chosen method. It stays null until a method is clicked or
     * preselected, and while it is null sendInviteMsg leaves method and methodApp at 0.
     */
    private String sendByMethodTypeKey;

    /**
     * Receives the collected values when the flow moves past its last page; while it is null the
     * final step does nothing, not even the position adjustment.
     */
    private SendViewListener listener;

    /**
     * Ordered pages of the flow, read from the "views" argument. Each entry's view name selects
     * the page builder, and its JSON supplies that page's settings; currentViewPos indexes this
     * list.
     */
    private ArrayList<SendViews> views = null;

    /**
     * Single host for the current page: every page builder removes the previous children before it
     * inflates its own layout here.
     */
    private RelativeLayout containerView;
    /**
     * Shared toolbar buttons. displayViewsWithOrder installs default listeners, and most page
     * builders then replace the next listener with one that validates or stores that page first.
     */
    private View nextView;
    private View backView;
    private TextView tvTitle;

    //Bundled data passed into this fragment, allows us to reuse SendView for various types
    private ArrayList<MemberSendItem> members;
    /**
     * Event being shared, or "-1" for none. Any value other than "-1" hides the drip-campaign
     * section of the reminder page, and with sendType EVENT the member picker fetches this event's
     * invitees.
     */
    private String eventId;
    /**
     * Template id, with "-1" meaning unset. The preview page requests a preview only when this or
     * the selfie id differs from "-1".
     */
    private String templateId;
    /**
     * Selfie media id sent with the preview request; "-1" means unset, as for templateId.
     */
    private String selfieMediaId;
    /**
     * Recipient kind. EVENT switches help tags to the event variants, fetches event invitees
     * instead of members, suppresses the reminder page and makes sendInviteMsg drop invitationItem
     * when a member is checked.
     */
    private Types.SendType sendType;
    /**
     * "DRIP_CAMPAIGN" block from the reminder page's JSON. Its Title, Subtitle and Responses fill
     * the campaign list, and a null value hides that section.
     */
    private JSONObject dripCampaign = null;
    /**
     * JSON of the sample confirmation page. Its "ConfirmProspect" object gives the labels, and an
     * optional "sendInfo" object supplies a whole recipient; sendInfo is removed again when the
     * user goes back or edits.
     */
    private JSONObject jsonConfirmProspect = null;
    /**
     * JSON of the address-entry confirmation page. Its "SelectProspectPage2" object supplies the
     * address field labels, and it may name the sample's country.
     */
    private JSONObject jsonSelectProspectPage2 = null;

    /**
     * Member last picked from the member list. onGetMembersList re-checks this member when the
     * list is fetched again, so the earlier choice stays marked.
     */
    private MemberSendItem selectedExistingProspect;

    /**
     * Recipient assembled across pages. It is built from typed data, a picked member, an
     * address-book contact or a sendInfo block, and it is put into the final map as it stands; for
     * events it is dropped when a member is checked.
     */
    private InvitationItem invitationItem;

    /**
     * Reminder moment computed by setReminderInDays; null means no reminder.
     */
    private Calendar reminderScheduleDateTime;
    /**
     * Abbreviations for the address's country and state. When the flow came from SamplesFragment,
     * sendInviteMsg writes them over the address's country and state, so every address change must
     * keep them in step.
     */
    private String selectedCountryAbbr = "";
    private String selectedStateAbbr = "";

    /**
     * Alternative member list. Wherever both lists are read, this one is used when it is non-null.
     */
    private ArrayList<MemberSendItem> filteredMembers;
    private String title = "";

    /**
     * Choice dialogs of the address-book chain, held so the error path of each builder can dismiss
     * a dialog that was only partly shown.
     */
    private AppCompatDialog phoneDialog;
    private AppCompatDialog emailDialog;
    private AppCompatDialog addressDialog;

    /**
     * Country chosen for the sample. A contact or member whose address names a different,
     * non-empty country is refused with a mismatch alert.
     */
    private String sampleSelectedCountry;

    /**
     * While true, the keyboard listener leaves the navigation toolbar and the scroll position
     * alone when the keyboard opens.
     */
    private boolean isShowingBottomSheet = false;
    /**
     * Argument flag: when true, the back button stays visible on the first page so the user can
     * leave the flow from there.
     */
    private boolean isVisibleBackNavInFirstView = false;
    /**
     * Selects the address-entry variant of the recipient confirmation page. displayViewsWithOrder
     * sets it for each page before it calls showNameVerifyView.
     */
    private boolean shouldDisplayAddressView = false;
    /**
     * Keyboard state from the last layout pass, so the toolbar swap runs once per open or close
     * rather than on every layout.
     */
    private boolean keyboardIsOpen = false;
    /**
     * Direction of the last move. Back sets it false so that the recipient page does not skip
     * itself again when the user returns to it.
     */
    private boolean isGoingForward = true;
    /**
     * From page JSON. When true, a recipient who is not already a prospect must tick the consent
     * box before leaving a confirmation page.
     */
    private boolean showProspectConsent = false;
    /**
     * Argument flag that makes email and mobile phone required in both errorsExist checks and lets
     * the address-book chain offer the contact's addresses.
     */
    private boolean showAskForAddress = false;

    /**
     * Argument keys read in onCreateView.
     */
    private static final String INTENT_EXTRAS_IS_VISIBLE_BACK_NAV_IN_FIRST_VIEW = "isVisibleBackNavInFirstView";
    private static final String INTENT_EXTRAS_SHOW_ASK_FOR_ADDRESS = "showAskForAddress";
    private static final String INTENT_EXTRAS_STARTING_PAGE = "startingPage";
    /**
     * Key of a member JSON object inside the recipient page's settings. When it is present,
     * members is replaced with that one member, already checked.
     */
    private static final java.lang.String INTENT_EXTRAS_MEMBER_ITEMS = "memberSendMembers";

    /**
     * Last contact or address field that gained focus. The keyboard toolbar buttons and the page
     * handlers use it to hide the keyboard or to find the next field.
     */
    private EditText fieldInFocus;
    /**
     * Editable fields of the current page in keyboard-toolbar order. showNameView and the address
     * confirmation page each build a fresh list.
     */
    private List<EditText> fields;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated root is kept in parentView, and every later lookup goes through it.
        parentView = inflater.inflate(R.layout.fragment_send, container, false);

        invitationItem = null;
        members = new ArrayList<>();
        filteredMembers = null;
        reminderScheduleDateTime = null;
        templateId = "-1";
        selfieMediaId = "-1";
        eventId = "-1";
        sendType = Types.SendType.MEMBER;
        handleBackBtn = false;
        sendByMethodTypeKey = null;
        selectedExistingProspect = null;
        shouldDisplayAddressView = false;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, views stays null; displayViewsWithOrder then fails inside its own
            // try block and no page is drawn.
            views = arguments.getParcelableArrayList("views");
            title = arguments.getString("title", "");
            isVisibleBackNavInFirstView = arguments.getBoolean(INTENT_EXTRAS_IS_VISIBLE_BACK_NAV_IN_FIRST_VIEW, false);
            showAskForAddress = arguments.getBoolean(INTENT_EXTRAS_SHOW_ASK_FOR_ADDRESS, false);
            // A non-zero starting page makes the first display jump straight to that index instead
            // of page 0.
            startingPage = arguments.getInt(INTENT_EXTRAS_STARTING_PAGE, 0);
        }

        // initViews draws the first page itself, so the receivers and the layout listener already
        // exist when onReady runs.
        initViews();
        onReady();

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
    }

    @Override
    public void onDestroyView() {
        // The same activity used for registration in initViews must be used to unregister, so this
        // runs before activity is cleared below.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.unregisterReceiver(onMsgAddressBook);
        broadcastManager.unregisterReceiver(onPermissionGranted);
        final ServiceApiHelper serviceApiHelper = serviceApiHelperGetTemplatePreview;

        if (serviceApiHelper != null) serviceApiHelper.stopCall();
        // This has to run before parentView is set to null below, or the listener could no longer
        // be removed from its tree observer.
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);

        fields = null;
        views = null;
        members = null;
        filteredMembers = null;
        methodTypesArr = null;
        sendToMethodTypes = null;
        dripCampaign = null;
        jsonConfirmProspect = null;
        jsonSelectProspectPage2 = null;
        sendByMethodTypeKey = null;
        title = null;
        sampleSelectedCountry = null;
        selectedCountryAbbr = null;
        selectedStateAbbr = null;
        isNewProspectDeviceContact = null;

        listener = null;
        activity = null;
        adapterMethods = null;
        adapterReminders = null;
        adapterCampaign = null;
        serviceApiHelperGetTemplatePreview = null;
        invitationItem = null;
        reminderScheduleDateTime = null;
        sendType = null;
        selectedExistingProspect = null;
        phoneDialog = null;
        emailDialog = null;
        addressDialog = null;
        containerView = null;
        nextView = null;
        backView = null;
        fieldInFocus = null;
        tvTitle = null;

        treeObserver = null;
        parentView = null;
        // Called last, after this fragment's own references are cleared.
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other context types leave activity unset, and every later use of it would then fail.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onBackPressed() {
        isGoingForward = false;
        currentViewPos--;
        startingPage = 0;
        displayViewsWithOrder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the night-mode bits of the current configuration are compared; the two listed
        // values trigger the restyle, and any other value skips it.
        final int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mode == 16 || mode == 32) handleDarkMode();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reapplies tint and alpha to the toolbar and the whole view, then to the main container of
     * the page on screen, and last turns on the dark-mode color filter in every adapter that
     * exists. A page whose container is absent throws inside its own try block, and that page's
     * restyle is skipped.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        // Only these four page names have a container of their own to restyle; the other pages
        // rely on the whole-view pass above.
        switch (views.get(currentViewPos).getViewName()) {
            case "reminder_view":
                try {
                    // Recolors and re-alphas the send-by block of the reminder page.
                    StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.viewInvitationSendByRL));
                    StartupActivity.setAlphaToImages((ViewGroup) parentView.findViewById(R.id.viewInvitationSendByRL));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "prospect_entry_view":
                try {
                    StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberTemplateViewSendNameSV));
                    StartupActivity.setAlphaToImages((ViewGroup) parentView.findViewById(R.id.memberTemplateViewSendNameSV));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "prospect_confirmation_view":
            case "prospect_confirmation_address_entry_view":
                try {
                    StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberViewSendVerifyNameRL));
                    StartupActivity.setAlphaToImages((ViewGroup) parentView.findViewById(R.id.memberViewSendVerifyNameRL));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "prospect_address_sample_confirmation_view":
                try {
                    StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.sendsampleViewSubMainRL));
                    StartupActivity.setAlphaToImages((ViewGroup) parentView.findViewById(R.id.sendsampleViewSubMainRL));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // Adapters of pages not yet built are still null and are skipped.
        if (adapterMethods != null) adapterMethods.setEnableColorFilterDarkMode(true);
        if (adapterReminders != null) adapterReminders.setEnableColorFilterDarkMode(true);
        if (adapterCampaign != null) adapterCampaign.setEnableColorFilterDarkMode(true);
    }

    /**
     * Default handlers installed by displayViewsWithOrder. The next handler here only advances and
     * leaves isGoingForward unchanged; page builders usually replace it.
     */
    private View.OnClickListener onBackClickListener = view -> onBackPressed();
    private View.OnClickListener onNextClickListener = view -> {
        this.currentViewPos++;
        displayViewsWithOrder();
    };

    /**
     * Shared by the four recipient fields so the keyboard toolbar knows which field is current;
     * the address fields install an equivalent listener of their own.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Losing focus does not clear the tracked field; only gaining focus changes it.
            if (hasFocus) fieldInFocus = (EditText) view;
        }
    };

    /**
     * Looks up the toolbar views and applies the branding colors, wires the keyboard toolbar,
     * registers the two broadcast receivers, installs the keyboard-height listener and finally
     * draws the first page. onDestroyView removes the receivers and the listener again.
     */
    private void initViews() {
        View header = parentView.findViewById(R.id.header);
        View mainView = parentView.findViewById(R.id.fl_navigation_toolbar);

        ImageView menuButton = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
        ImageView helpBtn = (ImageView) parentView.findViewById(R.id.ButtonHelp);
        TextView tvNextLabel = (TextView) parentView.findViewById(R.id.tv_next_label);
        TextView tvBackLabel = (TextView) parentView.findViewById(R.id.tv_back_label);
        ImageView ivBack = (ImageView) parentView.findViewById(R.id.iv_back_icon);
        ImageView ivNext = (ImageView) parentView.findViewById(R.id.iv_next_icon);
        nextView = parentView.findViewById(R.id.view_next);
        backView = parentView.findViewById(R.id.view_back);
        tvTitle = (TextView) parentView.findViewById(R.id.tv_title);
        containerView = (RelativeLayout) parentView.findViewById(R.id.rl_content_container);

        // Dip size for body text on the confirmation pages; it must be set before any page is
        // built, since those builders read it.
        fontSize2 = 15;

        header.setBackgroundColor(Branding.appTopToolbarColor);
        mainView.setBackgroundColor(Branding.appTopToolbarColor);

        ImageViewCompat.setImageTintList(menuButton, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(helpBtn, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivNext, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivBack, ColorStateList.valueOf(Branding.appDefaultColorDark));

        tvTitle.setText(title);
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        // Next and back labels use a fixed gray, while their icons take the branding tint above.
        tvNextLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
        tvBackLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

        // Shared navigation styling from Lib is applied once the colors are set.
        Lib.setNavigationStyles(activity, parentView);

        Button btnLeft = (Button) parentView.findViewById(R.id.btn_left);
        Button btnRight = (Button) parentView.findViewById(R.id.btn_right);

        // Keyboard toolbar buttons: the left one hides the keyboard, and the right one moves focus
        // to the next entry of fields.
        btnLeft.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarEntryCloseCB();
            }
        });

        btnRight.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarEntryNextCB();
            }
        });

        // onMsgAddressBook listens under this action, so the broadcast carrying the picked contact
        // must use the same string.
        final IntentFilter filter = new IntentFilter("12345");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onMsgAddressBook, filter);
        // onPermissionGranted reopens the address book once the contacts permission arrives.
        final IntentFilter permissionFilter = new IntentFilter("MSG_PERMISSION_GRANTED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onPermissionGranted, permissionFilter);

        // Detects the soft keyboard on each layout pass by comparing the root view's height with
        // the visible window frame.
        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentView != null) {
                    final Rect r = new Rect();
                    parentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = parentView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    // More than 500 pixels hidden counts as an open keyboard. For example, a root
                    // of 2000 with a visible frame 1100 tall gives 900, which is open; a frame
                    // 1900 tall gives 100, which is closed.
                    if (keypadHeight > 500) {
                        if (keyboardIsOpen == false) {
                            // Keyboard opened: the bottom toolbar is hidden and the navigation
                            // toolbar is shown in its place.
                            shouldHideBottomToolbar(true, SendFragment.this);
                            if (!isShowingBottomSheet) {
                                LinearLayout navigateToolbarLL = (LinearLayout) parentView.findViewById(R.id.rl_nav_toolbar);
                                if (navigateToolbarLL != null) navigateToolbarLL.setVisibility(View.VISIBLE);

                                // These lookups target the recipient page; on other pages the
                                // fields are absent, and the exception that follows is swallowed,
                                // leaving the scroll untouched.
                                try {
                                    ScrollView memberTemplateViewSendNameSV = (ScrollView) parentView.findViewById(R.id.memberTemplateViewSendNameSV);
                                    EditText eFirstName = (EditText) parentView.findViewById(R.id.firstNameTEId);
                                    EditText eLastName = (EditText) parentView.findViewById(R.id.lastNameTEId);
                                    EditText eTelephone = (EditText) parentView.findViewById(R.id.telephoneTEId);

                                    if (memberTemplateViewSendNameSV != null) {
                                        // Scrolls the recipient page to its bottom unless first
                                        // name, last name or telephone holds focus, in which case
                                        // the scroll position is left alone.
                                        if (!eFirstName.hasFocus() && !eLastName.hasFocus() && !eTelephone.hasFocus())
                                            memberTemplateViewSendNameSV.smoothScrollTo(0, memberTemplateViewSendNameSV.getBottom());
                                    }
                                } catch (Exception e) {
                                }
                            }
                            // Set only after the toolbar changes, so later layout passes with the
                            // keyboard still open do nothing.
                            keyboardIsOpen = true;
                        }
                    } else {
                        // Keyboard closed: the navigation toolbar goes away and the bottom toolbar
                        // returns.
                        if (keyboardIsOpen == true) {
                            LinearLayout toolBarLL = (LinearLayout) parentView.findViewById(R.id.rl_nav_toolbar);
                            if (toolBarLL != null) toolBarLL.setVisibility(View.GONE);
                            shouldHideBottomToolbar(false, SendFragment.this);
                            keyboardIsOpen = false;
                        }
                    }
                }
            }
        };

        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);
        // Fonts and image alpha are applied to the whole view before the first page is drawn; each
        // page then repeats this for its own layout.
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // The first page is drawn last so it can rely on the receivers, the listener and the
        // branding set above.
        displayViewsWithOrder();
    }

    /**
     * Central dispatcher. It resolves the page at currentViewPos, sets the back and next buttons
     * and the next label for a first, middle or last position, maps the page name to a builder and
     * runs it. An index past the end sends; an index before the start leaves the fragment. Several
     * builders call back into this method to skip their page, so it may recurse one step at a
     * time. Any exception is logged, and whatever was on screen stays.
     */
    private void displayViewsWithOrder() {
        try {
            int viewNumber = views.size();
            // While startingPage is non-zero, every call jumps to it, so the handlers that move
            // elsewhere clear it first.
            if (startingPage != 0)
                currentViewPos = startingPage;

            // A position inside the list draws a page; anything else ends the flow in the branch
            // at the bottom.
            if (currentViewPos >= 0 && currentViewPos < viewNumber) {
                SendViews viewName = views.get(currentViewPos);
                TextView tvNextLabel = (TextView) parentView.findViewById(R.id.tv_next_label);

                // First page of a flow with more than one page. A single-page flow takes the
                // last-page branch instead and shows the Send label.
                if (currentViewPos == 0 && currentViewPos != viewNumber - 1) {
                    if (!isVisibleBackNavInFirstView)
                        backView.setVisibility(View.INVISIBLE);
                    else
                        backView.setVisibility(View.VISIBLE);
                    nextView.setVisibility(View.VISIBLE);
                    // The label is localized through LocStringUtil, like every other text this
                    // class sets.
                    tvNextLabel.setText(LocStringUtil.getString(getActivity(), R.string.NEXT_LBL_TAG));

                    // Coming from SamplesFragment, recipient state that was saved into its static
                    // fields on exit is restored here, but only into fields that are still empty,
                    // so values this fragment already holds win.
                    if (getPreviousFragmentName().equals(SamplesFragment.class.getSimpleName())) {
                        if (members == null || members.size() == 0) {
                            if (SamplesFragment.members != null)
                                members = SamplesFragment.members;
                        }

                        if (invitationItem == null)
                            invitationItem = SamplesFragment.invitationItem;

                        if (isNewProspectDeviceContact == null)
                            isNewProspectDeviceContact = SamplesFragment.isNewProspectDeviceContact;
                    }
                } else if (currentViewPos == viewNumber - 1) {
                    // Last page: next becomes Send, since moving past this page calls
                    // sendInviteMsg.
                    backView.setVisibility(View.VISIBLE);
                    nextView.setVisibility(View.VISIBLE);
                    tvNextLabel.setText(LocStringUtil.getString(getActivity(), R.string.SEND_LBL2_TAG));
                } else {
                    backView.setVisibility(View.VISIBLE);
                    nextView.setVisibility(View.VISIBLE);
                    tvNextLabel.setText(LocStringUtil.getString(getActivity(), R.string.NEXT_LBL_TAG));
                }

                // Default listeners; the builder chosen below may replace the next one.
                backView.setOnClickListener(onBackClickListener);
                nextView.setOnClickListener(onNextClickListener);

                // An unknown page name leaves caseName at -1, so only the toolbar changes and the
                // container keeps its old content.
                int caseName = -1;

                switch (viewName.getViewName()) {
                    case "prospect_entry_view":
                        caseName = 0;
                        break;
                    case "prospect_confirmation_view":
                        caseName = 1;
                        break;
                    case "send_method_view":
                        caseName = 2;
                        break;
                    case "preview_view":
                        caseName = 3;
                        break;
                    case "reminder_view":
                        caseName = 4;
                        break;
                    case "prospect_confirmation_address_entry_view":
                        caseName = 5;
                        break;
                    case "prospect_address_sample_confirmation_view":
                        caseName = 6;
                        break;
                }

                switch (caseName) {
                    case 0:
                        // Recipient page settings: event id, send type, one preset member,
                        // template and selfie ids and the sample country are read when present; a
                        // parse failure stops reading the remaining keys.
                        try {
                            if (viewName.getJsonInformation() != null) {
                                if (viewName.getJsonInformation().has("memberTemplateEventId"))
                                    eventId = viewName.getJsonInformation().getString("memberTemplateEventId");

                                if (viewName.getJsonInformation().has("memberTemplateViewType"))
                                    sendType = Types.SendType.of(viewName.getJsonInformation().getInt("memberTemplateViewType"));

                                if (viewName.getJsonInformation().has(INTENT_EXTRAS_MEMBER_ITEMS)) {
                                    JSONObject memberJSON = viewName.getJsonInformation().getJSONObject(INTENT_EXTRAS_MEMBER_ITEMS);
                                    // Gson turns the JSON into a MemberItem, which becomes the
                                    // only member, already checked. A null result leaves members
                                    // empty.
                                    MemberItem memberItem = new Gson().fromJson(memberJSON.toString(), MemberItem.class);

                                    members = new ArrayList<>();

                                    if (memberItem != null) {
                                        MemberSendItem msi = new MemberSendItem(memberItem);
                                        msi.checked = true;
                                        members.add(msi);
                                    }
                                }

                                // Template and selfie ids may also arrive here, so the preview
                                // page can use them even when its own JSON omits them.
                                if (viewName.getJsonInformation().has("memberTemplateTemplateId"))
                                    templateId = viewName.getJsonInformation().getString("memberTemplateTemplateId");

                                if (viewName.getJsonInformation().has("memberSelfieMediaId"))
                                    selfieMediaId = viewName.getJsonInformation().getString("memberSelfieMediaId");

                                if (viewName.getJsonInformation().has("SampleSelectedCountry")) {
                                    sampleSelectedCountry = viewName.getJsonInformation().getString("SampleSelectedCountry");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Auto-skip: when members were preset, the user is moving forward and no
                        // recipient exists yet, the first member becomes the recipient and this
                        // page is skipped. Back sets isGoingForward false, so returning shows the
                        // form instead of skipping again.
                        if (members != null && members.size() > 0 && isGoingForward && invitationItem == null) {
                            MemberItem selectedMember = members.get(0);
                            invitationItem = new InvitationItem();
                            invitationItem.firstName = selectedMember.getFirstName();
                            invitationItem.lastName = selectedMember.getLastName();
                            invitationItem.email = selectedMember.getEmail();
                            invitationItem.telephone = selectedMember.getTelephone();

                            // The recursive call draws the following page; the form layout is
                            // never inflated in this case.
                            currentViewPos++;
                            displayViewsWithOrder();
                        } else showNameView();
                        break;
                    case 1:
                        // Plain confirmation page; its JSON may switch on the consent checkbox.
                        try {
                            if (viewName.getJsonInformation() != null) {
                                if (viewName.getJsonInformation().has("showProspectConsent")) {
                                    showProspectConsent = viewName.getJsonInformation().getBoolean("showProspectConsent");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Cleared here and set in the address case below, so the shared builder
                        // knows which variant to draw.
                        shouldDisplayAddressView = false;
                        showNameVerifyView();
                        break;
                    case 2:
                        // When askForReminder says no reminder page applies, the Send label
                        // replaces Next, because the reminder case will pass straight through.
                        showSendByView();
                        if (!askForReminder())
                            tvNextLabel.setText(LocStringUtil.getString(getActivity(), R.string.SEND_LBL2_TAG));
                        break;
                    case 3:
                        // The preview page's JSON may replace the template and selfie ids before
                        // the preview is requested.
                        try {
                            if (viewName.getJsonInformation() != null) {
                                if (viewName.getJsonInformation().has("memberTemplateTemplateId"))
                                    templateId = viewName.getJsonInformation().getString("memberTemplateTemplateId");

                                if (viewName.getJsonInformation().has("memberSelfieMediaId"))
                                    selfieMediaId = viewName.getJsonInformation().getString("memberSelfieMediaId");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showTemplatePreviewView();
                        break;
                    case 4:
                        try {
                            // The campaign block is kept for showReminderView; without it the
                            // campaign section is hidden there.
                            if (viewName.getJsonInformation() != null && viewName.getJsonInformation().has("DRIP_CAMPAIGN"))
                                dripCampaign = viewName.getJsonInformation().getJSONObject("DRIP_CAMPAIGN");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The reminder page is drawn only when askForReminder allows it; otherwise
                        // the position advances and the following page is drawn.
                        if (askForReminder())
                            showReminderView();
                        else {
                            currentViewPos++;
                            displayViewsWithOrder();
                        }
                        break;
                    case 5:
                        // Address-entry variant: its JSON is kept for the field labels, and its
                        // sample country replaces any country read earlier.
                        try {
                            if (viewName.getJsonInformation() != null) {
                                jsonSelectProspectPage2 = viewName.getJsonInformation();
                            }

                            if (jsonSelectProspectPage2 != null && jsonSelectProspectPage2.has("SampleSelectedCountry")) {
                                sampleSelectedCountry = jsonSelectProspectPage2.getString("SampleSelectedCountry");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Set before the shared builder runs, since that builder reads this flag
                        // while drawing and again when next is pressed.
                        shouldDisplayAddressView = true;
                        showNameVerifyView();
                        break;
                    case 6:
                        // Sample confirmation page: its JSON is kept for the builder and may
                        // switch on consent.
                        try {
                            if (viewName.getJsonInformation() != null) {
                                jsonConfirmProspect = viewName.getJsonInformation();
                            }

                            if (jsonConfirmProspect != null && jsonConfirmProspect.has("showProspectConsent")) {
                                showProspectConsent = jsonConfirmProspect.getBoolean("showProspectConsent");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        showConfirmProspectV();
                        break;
                }
            } else {
                // A position at or beyond the end, after the range check above failed, means the
                // flow is finished and the values are handed over.
                if (currentViewPos >= viewNumber - 1) {
                    sendInviteMsg();
                } else {
                    // Leaving backwards: recipient state goes back into SamplesFragment's statics
                    // when that fragment is just below, which is what the first-page branch above
                    // restores from.
                    if (getPreviousFragmentName().equals(SamplesFragment.class.getSimpleName())) {
                        SamplesFragment.members = members;
                        SamplesFragment.invitationItem = invitationItem;
                        SamplesFragment.isNewProspectDeviceContact = isNewProspectDeviceContact;
                    }

                    // The fragment is removed only when it is the top one, so a stale call cannot
                    // pop another fragment.
                    if (FragmentUtil.amITop(getActivity(), SendFragment.this))
                        FragmentUtil.remove(getActivity());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Name of the back-stack entry just below the top, or "" when there are fewer than two entries
     * or the lookup fails; the SamplesFragment checks compare against this name.
     */
    private String getPreviousFragmentName() {
        String fragmentName = "";

        try {
            // Index count - 2 is the entry under the top one; with a single entry it is -1 and the
            // lookup throws.
            fragmentName = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2).getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragmentName;
    }

    /**
     * Must be set before the last page is passed, because sendInviteMsg skips the hand-off when no
     * listener is set.
     */
    public void setListener(SendViewListener listener) {
        this.listener = listener;
    }

    /**
     * Generic error alert used when the address-book broadcast cannot be processed; pressing OK
     * cancels the dialog and calls backBtnCB, and dismissing it also calls backBtnCB.
     */
    private void onError() {
        Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.ERROR_MSG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        Dialog dialog = (Dialog) view.getTag();
                        dialog.cancel();
                        backBtnCB();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        backBtnCB();
                    }
                });
    }

    // -- template preview --<
    private void showTemplatePreviewView() {
        // Preview page. Its next handler marks the move as forward, and a preview for
        // Globals.userId is fetched only when a template or selfie id is set.
        setHelpTag(R.integer.HELP_INVITATION_PREVIEW, R.integer.HELP_EVENT_SHARE_PREVIEW);

        containerView.removeAllViews();
        nextView.setOnClickListener(v -> {
            isGoingForward = true;
            currentViewPos++;
            displayViewsWithOrder();
        });

        try {
            View viewV = activity.getLayoutInflater().inflate(R.layout.view_send_invitation_template_preview, null);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerView.addView(viewV, rlp);
            if (!"-1".equals(templateId) || !"-1".equals(selfieMediaId))
                getTemplatePreview(Globals.userId);
            StartupActivity.setFontForContainer((ViewGroup) viewV);
            StartupActivity.setAlphaToImages((ViewGroup) viewV);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -- recipient info --<
    private void showNameView() {
        // Recipient form page. Starting values come from the first checked member, then from
        // invitationItem when a member id is known. The next handler validates the typed values
        // and reconciles them with the current recipient before advancing.
        setHelpTag(R.integer.HELP_INVITATION_RECIPIENT_INFO, R.integer.HELP_EVENT_SHARE_RECIPIENT_INFO);

        containerView.removeAllViews();
        try {
            // Any open keyboard is hidden before the new form is drawn; a missing focus view only
            // logs.
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        } catch (Exception pE) {
            pE.printStackTrace();
        }

        View viewP = activity.getLayoutInflater().inflate(R.layout.view_send_select_prospect, null);
        containerView.addView(viewP);

        // Icons and tints are set right after inflation, before the fields are filled.
        showNameViewLoad(parentView);

        MemberSendItem selMember = null;
        String lastName = "";
        String email = "";
        String firstName = "";
        String telephone = "";
        int memberId = -1;

        // The first checked member supplies the starting values; any later checked members are
        // ignored.
        if (members != null) {
            for (int x = 0; x < members.size(); x++) {
                selMember = members.get(x);

                if (selMember.checked) {
                    memberId = selMember.getMemberId();
                    firstName = selMember.getFirstName();
                    lastName = selMember.getLastName();
                    telephone = selMember.getTelephone();
                    email = selMember.getEmail();
                    break;
                }
            }
        }

        //Get data from the item if it exists
        if (invitationItem != null) {
            // invitationItem's values replace the member's when either source has a member id.
            // showNameViewSetup later writes invitationItem's non-null fields over these anyway,
            // so a recipient typed earlier still shows.
            if (memberId == -1)
                memberId = invitationItem.memberId;

            if (memberId != -1) {
                firstName = invitationItem.firstName;
                lastName = invitationItem.lastName;
                telephone = invitationItem.telephone;
                email = invitationItem.email;
            }
        }

        // A fresh field list is built on every visit, and the shared focus listener is attached to
        // each of its four fields.
        fields = new ArrayList<>();
        showNameViewSetup(parentView, fields, invitationItem, sendType, eventId, firstName, lastName, email, telephone);

        for (EditText coreField : fields) {
            coreField.setOnFocusChangeListener(onFocusChangeListener);
        }

        // -- recipient info continue
        View.OnClickListener nextOnClick = view1 -> {
            // Reads and trims the four fields. When errorsExist finds a problem it has already
            // shown the dialog, and the page stays unchanged.
            isGoingForward = true;
            EditText eFirstName = (EditText) parentView.findViewById(R.id.firstNameTEId);
            final String firstName1 = eFirstName.getText().toString().trim();

            EditText eLastName = (EditText) parentView.findViewById(R.id.lastNameTEId);
            final String lastName1 = eLastName.getText().toString().trim();

            EditText eEmail = (EditText) parentView.findViewById(R.id.emailTEId);
            final String email1 = eEmail.getText().toString().trim();

            EditText eTelephone = (EditText) parentView.findViewById(R.id.telephoneTEId);
            final String telephone1 = eTelephone.getText().toString().trim();

            //List of fields and their errors
            if (!errorsExist(firstName1, lastName1, email1, telephone1)) {
                // selected member whose data was left unchanged, if any
                MemberSendItem keptMember = null;

                // A checked member stays checked only if all four typed values equal
                // invitationItem's; any difference unchecks it. keptMember ends as the last
                // checked member that survived, or as a placeholder when there is no list but a
                // member id was set and nothing changed.
                if (invitationItem != null) {
                    if (members != null && members.size() > 0) {
                        for (int x = 0; x < members.size(); x++) {
                            MemberSendItem member = members.get(x);

                            if (member.checked) {
                                if (invitationItem.firstName == null || !invitationItem.firstName.equals(firstName1))
                                    member.checked = false;

                                if (invitationItem.lastName == null || !invitationItem.lastName.equals(lastName1))
                                    member.checked = false;

                                if (invitationItem.telephone == null || !invitationItem.telephone.equals(telephone1))
                                    member.checked = false;

                                if (invitationItem.email == null || !invitationItem.email.equals(email1))
                                    member.checked = false;

                                if (member.checked) keptMember = member;
                            }
                        }
                    } else if (invitationItem.memberId != -1) {
                        // Without a member list, an unchanged recipient with a member id is
                        // treated as kept.
                        boolean memberNotChanged = invitationItem.firstName != null && invitationItem.firstName.equals(firstName1)
                                && invitationItem.lastName != null && invitationItem.lastName.equals(lastName1)
                                && invitationItem.telephone != null && invitationItem.telephone.equals(telephone1)
                                && invitationItem.email != null && invitationItem.email.equals(email1);

                        if (memberNotChanged) keptMember = new MemberSendItem();
                    }
                }

                // No recipient yet: one is built from the typed values, and every choice tied to
                // an earlier recipient is cleared.
                if (invitationItem == null) {
                    invitationItem = new InvitationItem();
                    invitationItem.firstName = firstName1;
                    invitationItem.lastName = lastName1;
                    invitationItem.email = email1;
                    invitationItem.telephone = telephone1;
                    invitationItem.isProspect = false;
                    invitationItem.address = null;
                    reminderScheduleDateTime = null;
                    selectedExistingProspect = null;
                    isNewProspectDeviceContact = null;
                } else if (keptMember == null && isNewProspectDeviceContact != null && isNewProspectDeviceContact == false) {
                    // A confirmed device contact (flag false) with no kept member is replaced by
                    // the typed values as a new recipient without a member id.
                    invitationItem.memberId = -1;
                    invitationItem.firstName = firstName1;
                    invitationItem.lastName = lastName1;
                    invitationItem.email = email1;
                    invitationItem.telephone = telephone1;
                    invitationItem.isProspect = false;
                    invitationItem.address = null;
                    reminderScheduleDateTime = null;
                    selectedExistingProspect = null;
                    isNewProspectDeviceContact = null;
                } else {
                    boolean memberNotChanged =
                            (invitationItem.firstName == null ? firstName1 == null : invitationItem.firstName.equals(firstName1))
                            && (invitationItem.lastName == null ? lastName1 == null : invitationItem.lastName.equals(lastName1))
                            && (invitationItem.telephone == null ? telephone1 == null : invitationItem.telephone.equals(telephone1))
                            && (invitationItem.email == null ? email1 == null : invitationItem.email.equals(email1));

                    // Otherwise the recipient is replaced only when a field differs, compared
                    // null-safely. Example: a picked member with id 42 whose last name was edited
                    // fails the comparison, so its id becomes -1, it is no longer a prospect, and
                    // the device-contact flag becomes false.
                    if (!memberNotChanged) {
                        invitationItem.memberId = -1;
                        invitationItem.firstName = firstName1;
                        invitationItem.lastName = lastName1;
                        invitationItem.email = email1;
                        invitationItem.telephone = telephone1;
                        invitationItem.isProspect = false;
                        invitationItem.address = null;
                        reminderScheduleDateTime = null;
                        selectedExistingProspect = null;
                        isNewProspectDeviceContact = false;
                    }
                }

                // The keyboard is hidden from each of the four fields, since any one of them may
                // hold focus.
                EditText eFirstName1 = (EditText) parentView.findViewById(R.id.firstNameTEId);
                Lib.hideSoftKeyboard(activity, eFirstName1);

                EditText eLastName1 = (EditText) parentView.findViewById(R.id.lastNameTEId);
                Lib.hideSoftKeyboard(activity, eLastName1);

                EditText eEmail1 = (EditText) parentView.findViewById(R.id.emailTEId);
                Lib.hideSoftKeyboard(activity, eEmail1);

                EditText eTelephone1 = (EditText) parentView.findViewById(R.id.telephoneTEId);
                Lib.hideSoftKeyboard(activity, eTelephone1);

                // The following page is drawn before the tracked field is hidden and cleared.
                currentViewPos++;
                displayViewsWithOrder();

                if (fieldInFocus != null) {
                    Lib.hideSoftKeyboard(getActivity(), fieldInFocus);
                    fieldInFocus = null;
                }
            }
        };
        // Replaces the default next handler set by displayViewsWithOrder.
        nextView.setOnClickListener(nextOnClick);

        StartupActivity.setFontForContainer((ViewGroup) viewP);
        StartupActivity.setAlphaToImages((ViewGroup) viewP);
        StartupActivity.setColorToImages((ViewGroup) viewP);
    }

    /**
     * Recipient confirmation page, with or without the address form. Its next handler is attached
     * before the layout is inflated; the handler reads the views only when pressed, and by then
     * they exist.
     */
    private void showNameVerifyView() {
        setHelpTag(R.integer.HELP_INVITATION_RECIPIENT_INFO_CONFIRM, R.integer.HELP_EVENT_SHARE_RECIPIENT_INFO_CONFIRM);

        containerView.removeAllViews();
        try {
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        } catch (Exception pE) {
            pE.printStackTrace();
        }

        // -- recipient info complete --<
        nextView.setOnClickListener(view -> {
            //List of fields and their errors
            CheckBox cbConsent = (CheckBox) parentView.findViewById(R.id.cb_consent);

            // Address variant: all six address fields are read and trimmed, and the consent box
            // counts only when it is visible. Validation shows its own dialog and stops here on
            // error.
            if (shouldDisplayAddressView) {
                EditText eAddressLine1 = (EditText) parentView.findViewById(R.id.memberAddressLine1ET);
                final String addressLine1 = eAddressLine1.getText().toString().trim();

                EditText eAddressLine2 = (EditText) parentView.findViewById(R.id.memberAddressLine2ET);
                final String addressLine2 = eAddressLine2.getText().toString().trim();

                EditText eAddressCity = (EditText) parentView.findViewById(R.id.memberAddressCityET);
                final String city = eAddressCity.getText().toString().trim();

                EditText eAddressState = (EditText) parentView.findViewById(R.id.memberAddressStateET);
                final String state = eAddressState.getText().toString().trim();

                EditText eAddressZip = (EditText) parentView.findViewById(R.id.memberAddressZipET);
                final String zip = eAddressZip.getText().toString().trim();

                EditText eAddressCountry = (EditText) parentView.findViewById(R.id.memberAddressCountryET);
                final String country = eAddressCountry.getText().toString().trim();

                // A hidden or absent consent box counts as ticked.
                boolean isConsentChecked = true;
                if (cbConsent != null && cbConsent.getVisibility() == View.VISIBLE) {
                    isConsentChecked = cbConsent.isChecked();
                }

                if (!errorsExist(addressLine1, addressLine2, city, state, zip, country, isConsentChecked)) {
                    if (fieldInFocus != null) {
                        Lib.hideSoftKeyboard(getActivity(), fieldInFocus);
                        fieldInFocus = null;
                    }

                    // Only non-empty fields go into the verification request.
                    final HashMap<String, String> params = new HashMap<>();

                    if (addressLine1.length() > 0) {
                        params.put("AddressStreet1", addressLine1);
                    }

                    if (addressLine2.length() > 0) {
                        params.put("AddressStreet2", addressLine2);
                    }

                    if (city.length() > 0) {
                        params.put("AddressCity", city);
                    }

                    // The typed state is kept first, then replaced by its abbreviation from
                    // SamplesFragment.states; if the lookup throws, the typed value stays.
                    if (state.length() > 0) {
                        selectedStateAbbr = state;

                        try {
                            selectedStateAbbr = SamplesFragment.states.get(selectedStateAbbr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        params.put("AddressState", selectedStateAbbr);
                    }

                    if (zip.length() > 0) {
                        params.put("AddressZipCode", zip);
                    }

                    // The country starts as the sample country and is replaced by the lookup of
                    // the typed country name; if the lookup throws, the sample country is sent.
                    if (country.length() > 0) {
                        selectedCountryAbbr = sampleSelectedCountry;

                        try {
                            selectedCountryAbbr = SamplesFragment.countries.get(country);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        params.put("AddressCountry", selectedCountryAbbr);
                    }

                    // The recipient keeps the raw typed state and country; the abbreviations stay
                    // in their own fields until sendInviteMsg applies them.
                    if (invitationItem != null) {
                        if (invitationItem.address == null) invitationItem.address = new ShippingAddress();

                        invitationItem.address.setAddressStreet1(addressLine1);
                        invitationItem.address.setAddressStreet2(addressLine2);
                        invitationItem.address.setAddressCity(city);
                        invitationItem.address.setAddressState(state);
                        invitationItem.address.setAddressZip(zip);
                        invitationItem.address.setAddressCountry(country);
                    }

                    // Verification is asynchronous: the page moves on only from the response
                    // callback below.
                    RequestObject requestObject = new RequestObject(VerifyAddressMessage.create(params), 96);

                    ServiceApiHelper.getInstance(getActivity()).enqueue(requestObject, true, new ServiceApiHelper.CallBack<VerifyAddressResponse>() {
                        @Override
                        public void onMsgReceive(VerifyAddressResponse verifyAddressResponse) {
                            // A valid address advances; any other result opens the dialog offering
                            // the entered address, a suggestion or a new entry.
                            if (verifyAddressResponse.getValid() == 1) {
                                isGoingForward = true;
                                currentViewPos++;
                                displayViewsWithOrder();
                            } else {
                                showDialogForAddress(verifyAddressResponse);
                            }
                        }

                        // The failure callbacks change nothing, so the page stays open for another
                        // try.
                        @Override
                        public void onMsgFailure(String msg) {

                        }

                        @Override
                        public void onHttpFailure() {

                        }
                    });
                }
            } else {
                // Without the address form, a visible unticked consent box blocks the move with an
                // alert.
                if (cbConsent != null && cbConsent.getVisibility() == View.VISIBLE) {
                    if (!cbConsent.isChecked()) {
                        Lib.ShowSimpleAlertDialog(activity, "", LocStringUtil.getString(activity, R.string.CONSENT_UNCHECKED_MSG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
                        return;
                    }
                }

                isGoingForward = true;
                currentViewPos++;
                displayViewsWithOrder();
            }
        });

        View viewP = activity.getLayoutInflater().inflate(R.layout.view_send_verify_name, null);
        containerView.addView(viewP);

        // The phone and email icons and the consent checkbox take the branding color.
        ImageViewCompat.setImageTintList((ImageView) parentView.findViewById(R.id.sendInvitationPhoneVerifyIV), ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList((ImageView) parentView.findViewById(R.id.sendInvitationEmailVerifyIV), ColorStateList.valueOf(Branding.appDefaultColorDark));

        CheckBox cbConsent = (CheckBox) parentView.findViewById(R.id.cb_consent);
        CompoundButtonCompat.setButtonTintList(cbConsent, ColorStateList.valueOf(Branding.appDefaultColorDark));

        if (invitationItem != null) {
            TextView title = (TextView) parentView.findViewById(R.id.memberViewSendVerifyNameTV);
            // The header shows first and last name joined by a space; telephone and email are
            // filled only when set.
            title.setText(String.format("%s %s", invitationItem.firstName, invitationItem.lastName));

            TextView telephone = (TextView) parentView.findViewById(R.id.telephoneVerifyTV);
            if (invitationItem.telephone != null) telephone.setText(invitationItem.telephone);

            TextView email = (TextView) parentView.findViewById(R.id.emailVerifyTV);
            if (invitationItem.email != null) email.setText(invitationItem.email);

            // Consent appears only when the page JSON enables it and the recipient is not already
            // a prospect.
            if (showProspectConsent && !invitationItem.isProspect) {
                cbConsent.setVisibility(View.VISIBLE);
            } else {
                cbConsent.setVisibility(View.GONE);
            }

            // Member id from the recipient, else from the first checked member; it decides whether
            // the read-only block shows.
            int memberId = -1;

            if (invitationItem.memberId != -1)
                memberId = invitationItem.memberId;
            else if (members != null) {
                for (int x = 0; x < members.size(); x++) {
                    MemberSendItem selMember = members.get(x);

                    if (selMember.checked) {
                        memberId = selMember.getMemberId();
                        break;
                    }
                }
            }

            // Address variant: labels come from the page JSON, saved address values prefill the
            // fields, the state is chosen from a sorted list and the country is fixed.
            if (shouldDisplayAddressView) {
                try {
                    final LinearLayout ll_address = (LinearLayout) parentView.findViewById(R.id.ll_address);
                    ll_address.setVisibility(View.VISIBLE);

                    RelativeLayout msReadOnlyRL = (RelativeLayout) parentView.findViewById(R.id.sendInvitationProspectReadOnlyRL);
                    final LinearLayout languageCountryLL = (LinearLayout) parentView.findViewById(R.id.memberViewSendVerifyNameLanguageCountryLL);
                    languageCountryLL.setVisibility(View.GONE);

                    if (memberId != -1) {
                        msReadOnlyRL.setVisibility(View.VISIBLE);
                    } else {
                        msReadOnlyRL.setVisibility(View.GONE);
                    }

                    // Called with null texts, so it only sets the icons and tints.
                    showNameViewAddressLoad(parentView, null, null, null, null);

                    // Needs the "SelectProspectPage2" object; without it the exception ends the
                    // address setup and the fields stay unlabelled.
                    JSONObject jsonObject = jsonSelectProspectPage2.getJSONObject("SelectProspectPage2");

                    TextView addressTitleTV = (TextView) parentView.findViewById(R.id.memberShippingAddresssTV);
                    addressTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
                    addressTitleTV.setText(jsonObject.getString("Title"));

                    // fields now holds only street 1, street 2, city and zip. State is a picker
                    // and country is disabled, so the keyboard toolbar skips both.
                    fields = new ArrayList<>();

                    final EditText addressLine1ET = (EditText) parentView.findViewById(R.id.memberAddressLine1ET);
                    final TextView tv_title_address_line_1 = (TextView) parentView.findViewById(R.id.tv_title_address_line_1);
                    tv_title_address_line_1.setText(jsonObject.getString("Street1Label"));
                    // Each field is prefilled from the saved address only when that part is
                    // non-null.
                    if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressStreet1() != null) {
                        addressLine1ET.setText(invitationItem.address.getAddressStreet1());
                    }
                    fields.add(addressLine1ET);

                    final EditText addressLine2ET = (EditText) parentView.findViewById(R.id.memberAddressLine2ET);
                    final TextView tv_title_address_line_2 = (TextView) parentView.findViewById(R.id.tv_title_address_line_2);
                    tv_title_address_line_2.setText(jsonObject.getString("Street2Label"));
                    if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressStreet2() != null) {
                        addressLine2ET.setText(invitationItem.address.getAddressStreet2());
                    }
                    fields.add(addressLine2ET);

                    final EditText addressCityET = (EditText) parentView.findViewById(R.id.memberAddressCityET);
                    final TextView tv_title_address_city = (TextView) parentView.findViewById(R.id.tv_title_address_city);
                    tv_title_address_city.setText(jsonObject.getString("CityLabel"));
                    if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressCity() != null) {
                        addressCityET.setText(invitationItem.address.getAddressCity());
                    }
                    fields.add(addressCityET);

                    final TextView tv_title_address_state = (TextView) parentView.findViewById(R.id.tv_title_address_state);
                    tv_title_address_state.setText(jsonObject.getString("StateLabel"));

                    String selState = "";
                    final ArrayList<String> statesArr = new ArrayList<String>();

                    // The state picker is wired only when SamplesFragment has states loaded;
                    // otherwise the state field gets no handler.
                    if (SamplesFragment.states != null && SamplesFragment.states.size() > 0) {
                        if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressState() != null) {
                            // getKeyFromValue maps the saved state back to a key of
                            // SamplesFragment.states, which is the text the picker shows.
                            selState = SamplesFragment.getKeyFromValue(SamplesFragment.states, invitationItem.address.getAddressState());
                        }

                        for (String key : SamplesFragment.states.keySet()) {
                            statesArr.add(key);
                        }

                        // The sorted keys give the picker's row order; stateIndex becomes the
                        // saved state's row, or 0 when it is not found.
                        Collections.sort(statesArr);

                        if (SamplesFragment.states.containsKey(selState)) {
                            selectedStateAbbr = SamplesFragment.states.get(selState);
                        }

                        stateIndex = statesArr.indexOf(selState);

                        if (stateIndex == -1) stateIndex = 0;

                        final EditText etState = (EditText) parentView.findViewById(R.id.memberAddressStateET);
                        etState.setText(selState);
                        // Opens a bottom sheet of the sorted states starting at stateIndex; a pick
                        // updates the field, stateIndex and the abbreviation.
                        etState.setOnClickListener(new OnOneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                if (statesArr != null && statesArr.size() > 0) {
                                    final CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener listener =
                                            new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
                                                @Override
                                                public void onItemClicked(int position) {
                                                    final String selState = statesArr.get(position);
                                                    etState.setText(selState);

                                                    stateIndex = position;

                                                    try {
                                                        selectedStateAbbr = SamplesFragment.states.get(statesArr.get(position));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };

                                    new CustomBottomSheetListView(activity, null, LocStringUtil.getString(activity, R.string.STATE_LBL_TAG),
                                            statesArr, null, null, false, true,
                                            false, stateIndex, listener).show();
                                }
                            }
                        });
                    }

                    final EditText addressZipET = (EditText) parentView.findViewById(R.id.memberAddressZipET);
                    final TextView tv_title_address_zip_code = (TextView) parentView.findViewById(R.id.tv_title_address_zip_code);
                    tv_title_address_zip_code.setText(jsonObject.getString("ZipCodeLabel"));
                    if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressZip() != null) {
                        addressZipET.setText(invitationItem.address.getAddressZip());
                    }
                    fields.add(addressZipET);

                    final EditText addressCountryET = (EditText) parentView.findViewById(R.id.memberAddressCountryET);
                    final TextView tv_title_address_country = (TextView) parentView.findViewById(R.id.tv_title_address_country);
                    tv_title_address_country.setText(jsonObject.getString("CountryLabel"));

                    // The country defaults to "U.S.A." and is replaced by the key for
                    // sampleSelectedCountry when that is set. The field is disabled, so the
                    // country cannot be changed here.
                    String selCountry = "U.S.A.";

                    if (SamplesFragment.countries != null && sampleSelectedCountry != null && !sampleSelectedCountry.isEmpty()) {
                        selCountry = SamplesFragment.getKeyFromValue(SamplesFragment.countries, sampleSelectedCountry);
                    }

                    addressCountryET.setText(selCountry);
                    addressCountryET.setEnabled(false);

                    // Each address field reports focus so the keyboard toolbar can walk them.
                    for (EditText coreField : fields) {
                        coreField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) fieldInFocus = (EditText) view;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Plain confirmation: the address block is hidden, the read-only block shows only
                // for a known member, and the language and country row is hidden either way.
                final LinearLayout ll_address = (LinearLayout) parentView.findViewById(R.id.ll_address);
                ll_address.setVisibility(View.GONE);

                if (memberId != -1) {
                    RelativeLayout msReadOnlyRL = (RelativeLayout) parentView.findViewById(R.id.sendInvitationProspectReadOnlyRL);
                    msReadOnlyRL.setVisibility(View.VISIBLE);

                    final LinearLayout languageCountryLL = (LinearLayout) parentView.findViewById(R.id.memberViewSendVerifyNameLanguageCountryLL);
                    languageCountryLL.setVisibility(View.GONE);
                } else {
                    final LinearLayout languageCountryLL = (LinearLayout) parentView.findViewById(R.id.memberViewSendVerifyNameLanguageCountryLL);
                    languageCountryLL.setVisibility(View.GONE);
                }
            }
        }

        StartupActivity.setFontForContainer((ViewGroup) viewP);
        StartupActivity.setAlphaToImages((ViewGroup) viewP);
        StartupActivity.setColorToImages((ViewGroup) viewP);
    }

    // -- Select Sending Method
    private void showSendByView() {
        // Method page. Next stays hidden until a method is chosen or preselected. Rows list each
        // available method in the set's order; a saved default is preselected when the recipient
        // has the contact detail it needs; a click either selects the row or explains which detail
        // is missing.
        setHelpTag(R.integer.HELP_INVITATION_METHOD, R.integer.HELP_EVENT_SHARE_METHOD);

        nextView.setVisibility(View.INVISIBLE);
        containerView.removeAllViews();
        View viewP = activity.getLayoutInflater().inflate(R.layout.view_send_select_method, null);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerView.addView(viewP, rlp);

        // The method map is rebuilt on each visit so the app checks are current.
        initSendByMethodTypes();

        RecyclerView mRecyclerView = (RecyclerView) viewP.findViewById(R.id.rv_method);

        // The TreeSet orders the types by their natural ordering and keeps only one of any two
        // that compare equal.
        SortedSet<SendByMethodType> set = new TreeSet<SendByMethodType>(sendToMethodTypes.values());

        String label;
        int icon;
        int iconColor;

        ArrayList<SelectableListAdapter.ListItemIcons> listItemIcons = new ArrayList<>();
        ArrayList<String> listItemLabels = new ArrayList<>();

        int x = 0;
        int selectedPos = -1;

        // Rebuilt together with the labels so that row positions match.
        methodTypesArr = new ArrayList<>();

        for (SendByMethodType tmp : set) {
            // Only methods marked as existing get a row.
            if (tmp.exists) {
                icon = tmp.btnImg;
                iconColor = Color.BLACK;
                label = tmp.label;

                listItemIcons.add(new SelectableListAdapter.ListItemIcons(icon, iconColor));
                listItemLabels.add(label);
                methodTypesArr.add(tmp);

                String email = null;
                String telephone = null;

                // An empty string counts as missing, so an empty email blocks the email methods
                // just as null does.
                if (invitationItem != null) {
                    email = invitationItem.email;
                    if (email != null && email.length() == 0) email = null;

                    telephone = invitationItem.telephone;
                    if (telephone != null && telephone.length() == 0) telephone = null;
                }

                // Preselects the saved default unless it needs an email or telephone that the
                // recipient lacks; selecting shows next and stores the key.
                if (Globals.inviteSendToKeyDefaultServerTag != -1) {
                    if (tmp.serverTag == Globals.inviteSendToKeyDefaultServerTag) {
                        // 7 = email server, 2 = other email, 1 = text
                        if (((tmp.tag == 7 || tmp.tag == 2) && email == null) || tmp.tag == 1 && telephone == null)
                            continue;

                        String key = getSendByMethodTypeKey(tmp);
                        setUseMethodType(tmp, nextView, key);
                        selectedPos = x;
                    }
                }

                x++;
            }
        }

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity,
                R.drawable.background_recycler_divider);

        if (dividerDrawable != null){
            dividerItemDecoration.setDrawable(dividerDrawable);
        }

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // A selectedPos of -1 leaves no row highlighted.
        adapterMethods = new SelectableListAdapter(listItemLabels, null, listItemIcons, selectedPos);
        adapterMethods.setNewColors(Branding.appDefaultColorDark, Color.WHITE, Color.WHITE, Branding.appDefaultColorDark, Color.WHITE, Color.BLACK, Color.WHITE);
        // Dark-mode filtering is on from the start, so no later toggle is needed for this page.
        adapterMethods.setEnableColorFilterDarkMode(true);
        adapterMethods.setLeftMargin(Lib.converDpToPixel(activity, 45));
        adapterMethods.setTopBottomMargin(Lib.converDpToPixel(activity, 5));
        adapterMethods.setIconSize(Lib.converDpToPixel(activity, 25));
        adapterMethods.setListener(new SelectableListAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, int resImg) {
                try {
                    // The clicked row position indexes methodTypesArr.
                    SendByMethodType sendByMethodType = methodTypesArr.get(position);

                    String email = null;
                    String telephone = null;

                    if (invitationItem != null) {
                        email = invitationItem.email;
                        if (email != null && email.length() == 0) email = null;

                        telephone = invitationItem.telephone;
                        if (telephone != null && telephone.length() == 0) telephone = null;
                    }

                    // 7 = email server, 2 = other email, 1 = text
                    if (((sendByMethodType.tag == 7 ||
                            sendByMethodType.tag == 2) && email == null) ||
                            (sendByMethodType.tag == 1 && telephone == null)) {

                        // A row that needs a missing email or telephone shows a message asking for
                        // another method and hides next until a usable row is picked.
                        String msg;

                        if (sendByMethodType.tag == 7 ||
                                sendByMethodType.tag == 2)
                            msg = LocStringUtil.getString(activity, R.string.EMAIL_SELECT_OTHER_METHOD);
                        else
                            msg = LocStringUtil.getString(activity, R.string.TEXT_SELECT_OTHER_METHOD);

                        Lib.ShowSimpleAlertDialog(activity, null, msg,
                                LocStringUtil.getString(activity, R.string.CLOSE_LBL_TAG));
                        nextView.setVisibility(View.INVISIBLE);
                    } else {
                        // Highlights the row, stores the key and saves the server tag as the new
                        // default.
                        adapterMethods.setSelectedPos(position);
                        String key = getSendByMethodTypeKey(sendByMethodType);
                        setUseMethodType(sendByMethodType, nextView, key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(adapterMethods);
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        // Replaces the default handler so the move is marked as forward.
        nextView.setOnClickListener(view -> {
            isGoingForward = true;
            currentViewPos++;
            displayViewsWithOrder();
        });

        StartupActivity.setFontForContainer((ViewGroup) viewP);
        StartupActivity.setAlphaToImages((ViewGroup) viewP);
        StartupActivity.setColorToImages((ViewGroup) viewP);
    }

    // -- Select Reminder --<
    private void showReminderView() {
        // Reminder page. It shows the recipient's name, preselects and applies the saved reminder
        // default, lists the drip-campaign responses from the page JSON, and blocks next until a
        // reminder default exists.
        setHelpTag(R.integer.HELP_INVITATION_REMINDER, R.integer.HELP_EVENT_SHARE_REMINDER);

        containerView.removeAllViews();
        View viewP = activity.getLayoutInflater().inflate(R.layout.view_send_select_reminder, null);
        RelativeLayout.LayoutParams rlp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerView.addView(viewP, rlp);

        // The filtered list is used when set, as in sendInviteMsg.
        ArrayList<MemberSendItem> membersPtr = filteredMembers;
        if (membersPtr == null) membersPtr = members;

        String firstName = "";
        String lastName = "";

        // Name from the recipient if there is one, else from the first checked member.
        if (invitationItem != null) {
            firstName = invitationItem.firstName;
            lastName = invitationItem.lastName;
        } else if (membersPtr != null) {
            for (MemberSendItem member : membersPtr) {
                if (member.checked) {
                    firstName = member.getFirstName();
                    lastName = member.getLastName();
                    break;
                }
            }
        }

        // The full name fills the localized title format.
        String fullName = firstName + " " + lastName;
        final String title = String.format(LocStringUtil.getString(activity, R.string.REMINDER_CHOICE_TITLE_FORMAT_TAG), fullName);

        TextView reminderTitle = (TextView) viewP.findViewById(R.id.viewInvitationReminderTV);
        reminderTitle.setText(title);

        ImageView drip_iv_icon = (ImageView) viewP.findViewById(R.id.drip_iv_icon);
        ImageView reminder_icon = (ImageView) viewP.findViewById(R.id.reminder_icon);
        TextView tv_reminder = (TextView) viewP.findViewById(R.id.tv_reminder);

        RecyclerView mRecyclerView = (RecyclerView) viewP.findViewById(R.id.rv_reminder);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL);

        Drawable dividerDrawable = ContextCompat.getDrawable(activity,
                R.drawable.background_recycler_divider);

        if (dividerDrawable != null){
            dividerItemDecoration.setDrawable(dividerDrawable);
        }

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // Position of the saved default day count in Globals.reminderButtonToDays, or -1 when it
        // is not one of the options.
        int selectedPos = Globals.reminderButtonToDays.indexOf(Globals.inviteReminderDefaultServerTag);

        // A preselected default sets the reminder date the same way a click does.
        if (selectedPos >= 0) {
            // A preselected default sets the reminder date just as a click would, so passing the
            // page without a click still schedules it.
            setReminderInDays(Globals.reminderButtonToDays.get(selectedPos));
        }

        adapterReminders = new SelectableListAdapter(Globals.reminderButtonChoices, null, null, selectedPos);
        // Same color scheme as the campaign list below.
        adapterReminders.setNewColors(Color.WHITE, Color.WHITE, Color.WHITE, Branding.appDefaultColorDark, Color.WHITE, Color.BLACK, Color.WHITE);
        adapterReminders.setEnableColorFilterDarkMode(true);
        adapterReminders.setIsTextCentered(true);
        adapterReminders.setIsTextBold(true);
        adapterReminders.setLeftMargin(Lib.converDpToPixel(activity, 25));

        ImageViewCompat.setImageTintList(drip_iv_icon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(reminder_icon, ColorStateList.valueOf(Branding.appDefaultColorDark));

        adapterReminders.setListener(new SelectableListAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, int resImg) {
                try {
                    adapterReminders.setSelectedPos(position);
                    // A preselected default sets reminderScheduleDateTime in the same way when
                    // the page is built.
                    final int reminderInDays = Globals.reminderButtonToDays.get(position);
                    setReminderInDays(reminderInDays);

                    // A click saves the day count as the new default, which is the value the next
                    // handler checks.
                    Globals.setInviteReminderDefaultTag(getContext(), reminderInDays);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(adapterReminders);
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        // Local lists for the campaign section, filled from the page JSON and separate from the
        // Globals reminder lists they share names with.
        ArrayList<String> reminderButtonChoices = new ArrayList<>();
        ArrayList<Integer> reminderButtonToDays = new ArrayList<>();

        // The campaign section is hidden for events and when no campaign JSON was given.
        if (!"-1".equals(this.eventId) || this.dripCampaign == null) {
            LinearLayout dripCampaignLL = (LinearLayout) viewP.findViewById(R.id.viewInvitationSendByDripLL);
            dripCampaignLL.setVisibility(View.GONE);
        }

        TextView tv_campaign = (TextView) viewP.findViewById(R.id.drip_tv_reminder);

        if (dripCampaign != null) {
            try {

                if (dripCampaign.has("Title")) {
                    tv_campaign.setText(dripCampaign.getString("Title"));
                }

                TextView viewInvitationReminderDripTV = (TextView) viewP.findViewById(R.id.viewInvitationReminderDripTV);

                if (dripCampaign.has("Subtitle")) {
                    viewInvitationReminderDripTV.setText(dripCampaign.getString("Subtitle"));
                }

                // Each response gives one row: its Label is shown and its Value is stored at the
                // same index.
                if (dripCampaign.has("Responses")) {
                    JSONArray jsonArr = dripCampaign.getJSONArray("Responses");

                    for (int iLoop1 = 0; iLoop1 < jsonArr.length(); iLoop1++) {
                        JSONObject jsonObject = jsonArr.getJSONObject(iLoop1);

                        reminderButtonChoices.add(jsonObject.getString("Label"));
                        reminderButtonToDays.add(jsonObject.getInt("Value"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RecyclerView rv_campaign = (RecyclerView) viewP.findViewById(R.id.rv_campaign);

        DividerItemDecoration cdiv = new DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable1 = ContextCompat.getDrawable(activity,
                R.drawable.background_recycler_divider);

        if (dividerDrawable1 != null){
            cdiv.setDrawable(dividerDrawable1);
        }

        rv_campaign.setHasFixedSize(true);
        rv_campaign.setLayoutManager(new LinearLayoutManager(activity));

        // The saved campaign default preselects its row; with no match, no row is highlighted.
        selectedPos = reminderButtonToDays.indexOf(Globals.inviteDripCampaignDefaultServerTag);

        adapterCampaign = new SelectableListAdapter(reminderButtonChoices, null, null, selectedPos);
        adapterCampaign.setIsTextCentered(true);
        adapterCampaign.setIsTextBold(true);
        adapterCampaign.setEnableColorFilterDarkMode(true);
        adapterCampaign.setLeftMargin(Lib.converDpToPixel(activity, 25));
        adapterCampaign.setNewColors(Color.WHITE, Color.WHITE, Color.WHITE, Branding.appDefaultColorDark, Color.WHITE, Color.BLACK, Color.WHITE);
        adapterCampaign.setListener(new SelectableListAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, int resImg) {
                try {
                    adapterCampaign.setSelectedPos(position);
                    // Saves the chosen Value as the campaign default; sendInviteMsg sends that
                    // default as a string.
                    Globals.setInviteDripCampaignDefaultTag(getContext(), reminderButtonToDays.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rv_campaign.addItemDecoration(cdiv);
        rv_campaign.setAdapter(adapterCampaign);
        ViewCompat.setNestedScrollingEnabled(rv_campaign, false);

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks the move until some reminder default has been saved, either earlier or by
                // a click here.
                if (Globals.inviteReminderDefaultServerTag == -1) {
                    Lib.ShowSimpleAlertDialog(getContext(), LocStringUtil.getString(activity, R.string.CHOOSE_REMINDER_LBL));
                } else {
                    isGoingForward = true;
                    currentViewPos++;
                    displayViewsWithOrder();
                }
            }
        });

        StartupActivity.setFontForContainer((ViewGroup) viewP);
        StartupActivity.setAlphaToImages((ViewGroup) viewP);
        StartupActivity.setColorToImages((ViewGroup) viewP);
    }

    /**
     * The chosen day count becomes a date from now: 7 gives the current time plus 7 days, and 0
     * or less clears the reminder.
     */
    private void setReminderInDays(int reminderInDays) {
        if (reminderInDays > 0) {
            Calendar c = Calendar.getInstance();
            // Calendar.add carries over into the next month or year when the day count passes the
            // end of the month.
            c.add(Calendar.DAY_OF_MONTH, reminderInDays);
            reminderScheduleDateTime = c;
        } else {
            reminderScheduleDateTime = null;
        }
    }

    /**
     * Sample confirmation page. Recipient and address come from a "sendInfo" object when the page
     * JSON has one, replacing invitationItem; otherwise they come from invitationItem, with the
     * sample title and image from SamplesFragment. The edit buttons jump back a fixed number of
     * pages.
     */
    private void showConfirmProspectV() {
        try {
            containerView.removeAllViews();

            View viewV = activity.getLayoutInflater().inflate(R.layout.view_samples_confirm_prospect, null);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerView.addView(viewV, rlp);

            // The "ConfirmProspect" object is required; without it the catch ends the build with
            // only the bare layout shown.
            final JSONObject jsonObject = jsonConfirmProspect.getJSONObject("ConfirmProspect");
            JSONObject sendInfoJson = null;

            if (jsonConfirmProspect.has("sendInfo")) {
                sendInfoJson = jsonConfirmProspect.getJSONObject("sendInfo");
            }

            String recipientName = "";
            String email = "";
            String telephone = "";
            String address = "";
            String sampleTitle = "";
            String sampleUrl = "";

            TextView dialog_sample_title = (TextView) viewV.findViewById(R.id.memberAddresssTitleTV);
            dialog_sample_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);

            TextView dialog_sample_phone = (TextView) viewV.findViewById(R.id.memberAddressPhoneTV);
            dialog_sample_phone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);

            TextView dialog_sample_email = (TextView) viewV.findViewById(R.id.memberAddressEmailTV);
            dialog_sample_email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);

            TextView dialog_sample_address = (TextView) viewV.findViewById(R.id.sendInvitationAddressAddressTV);
            dialog_sample_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);

            final TextView sendSampleConfirmProspectTitleTV = (TextView) viewV.findViewById(R.id.sendSampleConfirmProspectTitleTV);
            sendSampleConfirmProspectTitleTV.setText(jsonObject.getString("Title"));

            final TextView sendSampleConfirmProspectSampleTV = (TextView) viewV.findViewById(R.id.sendSampleConfirmProspectSampleTV);
            sendSampleConfirmProspectSampleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
            sendSampleConfirmProspectSampleTV.setText(jsonObject.getString("SampleLabel"));

            final TextView sendSampleConfirmProspectRecipientTV = (TextView) viewV.findViewById(R.id.sendSampleConfirmProspectRecipientTV);
            sendSampleConfirmProspectRecipientTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
            sendSampleConfirmProspectRecipientTV.setText(jsonObject.getString("RecipientLabel"));

            Button sendSampleConfirmProspectSampleEditB = (Button) viewV.findViewById(R.id.sendSampleConfirmProspectSampleEditB);
            Button sendSampleConfirmProspectRecipientEditB = (Button) viewV.findViewById(R.id.sendSampleConfirmProspectRecipientEditB);

            ImageView editIcon = (ImageView) viewV.findViewById(R.id.sendSampleConfirmProspectSampleEditIV);
            ImageView editIcon2 = (ImageView) viewV.findViewById(R.id.sendSampleConfirmProspectRecipientEditIV);

            final TextView sendSampleConfirmProspectSampleTitleTV = (TextView) viewV.findViewById(R.id.sendSampleConfirmProspectSampleTitleTV);
            final ImageView sendSampleConfirmProspectSampleIV = (ImageView) viewV.findViewById(R.id.sendSampleConfirmProspectSampleIV);

            // Going back drops sendInfo and the sample's saved send info, so a later visit builds
            // from invitationItem.
            backView.setOnClickListener(view -> {
                if (jsonConfirmProspect.has("sendInfo")) {
                    jsonConfirmProspect.remove("sendInfo");
                    startingPage = 0;
                    SamplesFragment.sendInfoJSON = null;
                    SamplesFragment.isAlertSample = false;
                }

                onBackPressed();
            });

            // Clears startingPage so the advance is not pulled back to the start page.
            nextView.setOnClickListener(view -> {
                isGoingForward = true;
                startingPage = 0;
                currentViewPos++;
                displayViewsWithOrder();
            });

            // Edit sample moves three pages back and edit recipient moves two. Both drop sendInfo
            // first, and isGoingForward false stops the recipient page from skipping itself.
            sendSampleConfirmProspectSampleEditB.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    startingPage = 0;

                    if (jsonConfirmProspect.has("sendInfo")) {
                        jsonConfirmProspect.remove("sendInfo");
                        startingPage = 0;
                        SamplesFragment.sendInfoJSON = null;
                        SamplesFragment.isAlertSample = false;
                    }

                    currentViewPos -= 3;
                    isGoingForward = false;
                    displayViewsWithOrder();
                }
            });

            sendSampleConfirmProspectRecipientEditB.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    startingPage = 0;

                    if (jsonConfirmProspect.has("sendInfo")) {
                        jsonConfirmProspect.remove("sendInfo");
                        startingPage = 0;
                        SamplesFragment.sendInfoJSON = null;
                        SamplesFragment.isAlertSample = false;
                    }

                    currentViewPos -= 2;
                    isGoingForward = false;
                    displayViewsWithOrder();
                }
            });

            // sendInfo path: every known key is read, with "" as the default.
            if (sendInfoJson != null) {
                int selectedMemberId = -1;
                String selectedFirstName = "";
                String selectedLastName = "";
                String selectedEmail = "";
                String keptAddressLine1 = "";
                String keptAddressLine2 = "";
                String keptCity = "";
                String keptState = "";
                String keptZip = "";
                String keptCountry = "";

                if (sendInfoJson.has("MemberId")) {
                    // MemberId arrives as a string; a non-numeric value throws, and the catch
                    // stops the build.
                    selectedMemberId = Integer.parseInt(sendInfoJson.getString("MemberId"));
                }

                if (sendInfoJson.has("FirstName")) {
                    selectedFirstName = sendInfoJson.getString("FirstName");
                }

                if (sendInfoJson.has("LastName")) {
                    selectedLastName = sendInfoJson.getString("LastName");
                }

                if (sendInfoJson.has("Email")) {
                    selectedEmail = sendInfoJson.getString("Email");
                }

                if (sendInfoJson.has("Phone")) {
                    telephone = sendInfoJson.getString("Phone");
                }

                if (sendInfoJson.has("AddressStreet1")) {
                    keptAddressLine1 = sendInfoJson.getString("AddressStreet1");
                }

                if (sendInfoJson.has("AddressStreet2")) {
                    keptAddressLine2 = sendInfoJson.getString("AddressStreet2");
                }

                if (sendInfoJson.has("AddressCity")) {
                    keptCity = sendInfoJson.getString("AddressCity");
                }

                if (sendInfoJson.has("AddressState")) {
                    keptState = sendInfoJson.getString("AddressState");
                }

                if (sendInfoJson.has("AddressZipCode")) {
                    keptZip = sendInfoJson.getString("AddressZipCode");
                }

                if (sendInfoJson.has("AddressCountry")) {
                    keptCountry = sendInfoJson.getString("AddressCountry");
                }

                if (sendInfoJson.has("SampleTitle")) {
                    sampleTitle = sendInfoJson.getString("SampleTitle");
                }

                if (sendInfoJson.has("SampleUrl")) {
                    sampleUrl = sendInfoJson.getString("SampleUrl");
                }

                // The name joins first and last with one space, or is only the last name when the
                // first is empty: "F" and "L" give "F L", while "" and "L" give "L".
                if (selectedFirstName.length() > 0) {
                    recipientName = selectedFirstName + " ";
                } else {
                    recipientName = selectedFirstName;
                }

                recipientName += selectedLastName;

                // Address text: street 1; street 2 on a new line; "city, " on a new line; then
                // "state ", "zip" and a line break; then the country. For example S1, empty, C,
                // ST, Z, CO gives three lines: S1, then "C, ST Z", then CO.
                if (!keptAddressLine1.isEmpty()) {
                    address += keptAddressLine1;
                }

                if (!keptAddressLine2.isEmpty()) {
                    address += "\n" + keptAddressLine2;
                }

                if (!keptCity.isEmpty()) {
                    address += "\n" + keptCity + ", ";
                }

                if (!keptState.isEmpty()) {
                    address += keptState + " ";
                }

                if (!keptZip.isEmpty()) {
                    address += keptZip + "\n";
                }

                if (!keptCountry.isEmpty()) {
                    address += keptCountry;
                }

                // The abbreviations are taken from sendInfo as given, since its state and country
                // are already what sendInviteMsg sends.
                selectedStateAbbr = keptState;
                selectedCountryAbbr = keptCountry;

                // members is cleared and the device flag set false; the recipient is rebuilt and
                // marked as a prospect only for a positive member id.
                members = null;
                isNewProspectDeviceContact = false;

                invitationItem = new InvitationItem();
                invitationItem.memberId = selectedMemberId;

                if (invitationItem.memberId > 0) {
                    invitationItem.isProspect = true;
                }

                invitationItem.firstName = selectedFirstName;
                invitationItem.lastName = selectedLastName;
                // The chained assignment sets both the recipient's email and the local used for
                // display.
                invitationItem.email = email = selectedEmail;
                invitationItem.telephone = telephone;
                invitationItem.address = new ShippingAddress();
                invitationItem.address.setAddressStreet1(keptAddressLine1);
                invitationItem.address.setAddressStreet2(keptAddressLine2);
                invitationItem.address.setAddressCity(keptCity);
                invitationItem.address.setAddressState(keptState);
                invitationItem.address.setAddressZip(keptZip);
                invitationItem.address.setAddressCountry(keptCountry);
            } else {
                // Without sendInfo, invitationItem and its address must be non-null; otherwise the
                // exception ends the build.
                if (SamplesFragment.displaySampleTitle != null) {
                    sampleTitle = SamplesFragment.displaySampleTitle;
                }

                if (SamplesFragment.displaySampleUrl != null) {
                    sampleUrl = SamplesFragment.displaySampleUrl;
                }

                if (invitationItem.firstName != null) {
                    recipientName += invitationItem.firstName;
                }

                if (invitationItem.lastName != null) {
                    if (recipientName.length() > 0) {
                        recipientName += " ";
                    }

                    recipientName += invitationItem.lastName;
                }

                if (invitationItem.address.getAddressStreet1() != null) {
                    address += invitationItem.address.getAddressStreet1();
                }

                if (invitationItem.address.getAddressStreet2() != null) {
                    address += "\n" + invitationItem.address.getAddressStreet2();
                }

                if (invitationItem.address.getAddressCity() != null) {
                    address += "\n" + invitationItem.address.getAddressCity() + ", ";
                }

                // State and country show the stored abbreviations rather than the address fields,
                // whenever those fields are non-null.
                if (invitationItem.address.getAddressState() != null) {
                    address += selectedStateAbbr + " ";
                }

                if (invitationItem.address.getAddressZip() != null) {
                    address += invitationItem.address.getAddressZip() + "\n";
                }

                if (invitationItem.address.getAddressCountry() != null) {
                    address += selectedCountryAbbr;
                }

                email = invitationItem.email;
                telephone = invitationItem.telephone;
            }

            // An empty title or URL leaves the layout's default in place.
            if (!sampleTitle.isEmpty()) {
                sendSampleConfirmProspectSampleTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
                sendSampleConfirmProspectSampleTitleTV.setText(sampleTitle);
            }

            if (!sampleUrl.isEmpty()) {
                Lib.loadImage(sendSampleConfirmProspectSampleIV, sampleUrl);
            }

            // The summary fills the confirmation layout, since it uses the same text view ids as
            // the verify layout.
            showNameViewAddressLoad(parentView, recipientName, telephone, email, address);
            StartupActivity.setFontForContainer((ViewGroup) viewV);
            StartupActivity.setAlphaToImages((ViewGroup) viewV);
            StartupActivity.setColorToImages((ViewGroup) viewV);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -- Completion --<
    private void sendInviteMsg() {
        // Final step. It picks the filtered or full member list, decodes the chosen method's
        // server tag into method and methodApp, picks a member id or drops the recipient for
        // events, applies the stored abbreviations for sample sends, and hands the map to the
        // listener.
        try {
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ArrayList<MemberSendItem> membersPtr;
            MemberSendItem member;
            String customMsg = null;
            int method = 0;
            int methodApp = 0;
            int memberId = -1;
            String reminderDripChoiceStr = null;

            if (filteredMembers != null) {
                membersPtr = filteredMembers;
            } else {
                membersPtr = members;
            }

            // With no chosen method, both values stay 0.
            if (sendToMethodTypes != null && sendByMethodTypeKey != null) {
                SendByMethodType smt = sendToMethodTypes.get(sendByMethodTypeKey);
                int inviteMethod = smt != null ? smt.serverTag : 0;

                // server tags above 20 and above 10 carry an app id
                if (inviteMethod > 20) {
                    // Server tags above 20 give only methodApp, tags above 10 give method 1 plus
                    // methodApp, and the rest give method directly. For example, 22 gives
                    // methodApp 2 with method 0; 13 gives method 1 with methodApp 3; 7 gives
                    // method 7 with methodApp 0.
                    inviteMethod -= 20;
                    methodApp = inviteMethod;
                } else if (inviteMethod > 10) {
                    inviteMethod -= 10;
                    method = 1;
                    methodApp = inviteMethod;
                } else {
                    method = inviteMethod;
                }
            }

            // finding out if normal invitation or a new prospect invitation
            if (sendType == Types.SendType.EVENT) {
                // For events, invitationItem is set to null as soon as a checked member is found;
                // members must be non-null in this branch.
                for (int x = 0; x < members.size(); x++) {
                    member = members.get(x);

                    if (member.checked) {
                        invitationItem = null;
                        break;
                    }
                }
            } else {
                // Otherwise the first checked member's id is sent, or -1, together with the saved
                // drip-campaign default as a string.
                if (members != null) {
                    for (int x = 0; x < members.size(); x++) {
                        member = members.get(x);

                        if (member.checked) {
                            memberId = member.getMemberId();
                            break;
                        }
                    }
                }

                reminderDripChoiceStr = String.valueOf(Globals.inviteDripCampaignDefaultServerTag);
            }

            // For sample sends, the address's state and country are swapped for the stored
            // abbreviations just before sending.
            if (invitationItem != null && invitationItem.address != null && getPreviousFragmentName().equals(SamplesFragment.class.getSimpleName())) {
                invitationItem.address.setAddressState(selectedStateAbbr);
                invitationItem.address.setAddressCountry(selectedCountryAbbr);
            }

            // These keys are the contract with SendViewListener.onSendReady.
            final HashMap<String, Object> sendMap = new HashMap<>();

            sendMap.put("eventId", eventId);
            sendMap.put("invitationItem", invitationItem);
            sendMap.put("membersPtr", membersPtr);
            sendMap.put("reminderScheduleDateTime", reminderScheduleDateTime);
            sendMap.put("method", method);
            sendMap.put("methodApp", methodApp);
            sendMap.put("memberId", memberId);
            sendMap.put("templateId", templateId);
            sendMap.put("reminderDripChoiceStr", reminderDripChoiceStr);
            sendMap.put("mCustomMsg", customMsg);

            if (listener != null) {
                // Returns currentViewPos from past the end to the last page's index, which matches
                // the page still on screen, so a later back or next counts from there.
                currentViewPos--;
                listener.onSendReady(sendMap, SendFragment.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the device address book through AddressBookUtil.
     */
    private void startAddressBook(Activity activity) {
        AddressBookUtil.open(activity);
    }

    /**
     * Fetches members for the given send type and event, then shows the picker.
     */
    private void startMemberList(Types.SendType sendType, String eventId) {
        getMembersList(sendType, eventId);
    }

    /**
     * Handles a pick from the member list. The position indexes the sorted members, whose order
     * matches the labels built in onGetMembersList. The picked member fills the form and becomes
     * the recipient, and the flow advances only if its country matches the sample and its contact
     * data validates.
     */
    private CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener bottomSheetListDialog = new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
        @Override
        public void onItemClicked(int position) {
            try {
                selectedExistingProspect = members.get(position);
                selectedExistingProspect.checked = true;
                // Picking from the list resets the device-contact marker.
                isNewProspectDeviceContact = null;

                EditText eFirstName = (EditText) parentView.findViewById(R.id.firstNameTEId);

                if (eFirstName != null && selectedExistingProspect.getFirstName() != null)
                    eFirstName.setText(selectedExistingProspect.getFirstName());
                else eFirstName.setText("");

                EditText eLastName = (EditText) parentView.findViewById(R.id.lastNameTEId);

                if (eLastName != null && selectedExistingProspect.getLastName() != null)
                    eLastName.setText(selectedExistingProspect.getLastName());
                else eLastName.setText("");

                EditText eTelephone = (EditText) parentView.findViewById(R.id.telephoneTEId);

                if (eTelephone != null && selectedExistingProspect.getTelephone() != null)
                    eTelephone.setText(selectedExistingProspect.getTelephone());
                else eTelephone.setText("");

                EditText eEmail = (EditText) parentView.findViewById(R.id.emailTEId);

                if (eEmail != null && selectedExistingProspect.getEmail() != null)
                    eEmail.setText(selectedExistingProspect.getEmail());
                else eEmail.setText("");

                // use the selected existing member invitationItem
                invitationItem = new InvitationItem();
                // The new recipient is copied from the member and marked as a prospect.
                invitationItem.memberId = selectedExistingProspect.getMemberId();
                invitationItem.firstName = selectedExistingProspect.getFirstName();
                invitationItem.lastName = selectedExistingProspect.getLastName();
                invitationItem.email = selectedExistingProspect.getEmail();
                invitationItem.telephone = selectedExistingProspect.getTelephone();
                invitationItem.isProspect = true;

                ShippingAddress shippingAddress = selectedExistingProspect.getShippingAddress();

                if (shippingAddress != null) {
                    String country = shippingAddress.getAddressCountry();

                    // A non-empty address country that differs from the sample's shows the
                    // mismatch alert, unchecks the member and stops before advancing.
                    if (country != null && !country.isEmpty() && sampleSelectedCountry != null && !country.equals(sampleSelectedCountry)) {
                        SamplesFragment.showAlertForMismatchCountries(getActivity());
                        selectedExistingProspect.checked = false;
                        return;
                    }

                    invitationItem.address = shippingAddress;
                } else {
                    invitationItem.address = null;
                }

                // On validation failure the page stays, with the form already filled from the
                // member.
                if (errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone)) return;

                // Leaves only the picked member checked, matched by id.
                for (MemberSendItem member : members) {
                    if (selectedExistingProspect.getMemberId() != member.getMemberId()) member.checked = false;
                }

                currentViewPos++;
                displayViewsWithOrder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches candidates: event invitees for EVENT and all members otherwise; the response is
     * routed by the request's message type.
     */
    private void getMembersList(final Types.SendType sendType, String eventId) {
        RequestObject requestObject;

        if (sendType == Types.SendType.EVENT) {
            requestObject = new RequestObject(EventInviteesMessage.create(eventId), 33);
        } else {
            requestObject = new RequestObject(MembersMessage.create(), 9);
        }

        ServiceApiHelper.getInstance(getActivity()).enqueue(requestObject, true, new ServiceApiHelper.CallBack<MembersResponse>() {
            @Override
            public void onMsgReceive(MembersResponse membersResponse) {
                // Prospect states from the response initialize the helper used for the row icons.
                if (membersResponse.getProspectStates() != null)
                    ProspectStateHelper.init(membersResponse.getProspectStates());

                // The message type set above decides which list the response supplies: the event's
                // members or the general member list.
                if (requestObject.getMessageType() == 33) {
                    onGetMembersList(membersResponse.getEvent().getMembers());
                } else if (requestObject.getMessageType() == 9) {
                    onGetMembersList(membersResponse.getMembers());
                }
            }

            @Override
            public void onMsgFailure(String msg) {
                // Both failure kinds go through onFailure.
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Kept so onDestroyView can stop an unfinished preview request.
     */
    private ServiceApiHelper serviceApiHelperGetTemplatePreview;

    /**
     * Requests the template HTML for the given member with the current template and selfie ids;
     * success goes to onGetTemplatePreview and failures go to onFailure.
     */
    public void getTemplatePreview(int memberId) {
        RequestObject requestObject = new RequestObject(TemplatePreviewMessage.create(templateId, memberId, selfieMediaId), 45);

        serviceApiHelperGetTemplatePreview = ServiceApiHelper.getInstance(activity);

        serviceApiHelperGetTemplatePreview.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                onGetTemplatePreview(jsonObject);
            }

            @Override
            public void onMsgFailure(String msg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Builds MemberSendItem rows from the fetched members, keeps only the previously picked member
     * checked, sorts them and opens a bottom-sheet picker whose rows follow the sorted order.
     */
    private void onGetMembersList(ArrayList<MemberItem> selectMembers) {
        MemberSendItem mItem;
        MemberItem memberItem;
        // members is replaced; if the copy fails partway, the rows converted so far are kept.
        members = new ArrayList<>();

        try {
            for (int x = 0; x < selectMembers.size(); x++) {
                memberItem = selectMembers.get(x);

                mItem = new MemberSendItem();

                mItem.setMemberId(memberItem.getMemberId());
                mItem.setRole(memberItem.getRole());
                mItem.setFirstName(memberItem.getFirstName());
                mItem.setLastName(memberItem.getLastName());
                mItem.setEmail(memberItem.getEmail());
                mItem.setState(memberItem.getState());
                mItem.setTelephone(memberItem.getTelephone());
                mItem.setReminderScheduleDateTime(memberItem.getReminderScheduleDateTime());
                mItem.attending = Types.EventAttendingType.of(memberItem.getAttendingInt());

                // Only the previously picked member starts checked; with no earlier pick, none is
                // checked.
                if (selectedExistingProspect != null) {
                    if (selectedExistingProspect.getMemberId() == memberItem.getMemberId())
                        mItem.checked = true;
                    else mItem.checked = false;
                } else {
                    mItem.checked = false;
                }

                mItem.setShippingAddress(memberItem.getShippingAddress());

                members.add(mItem);
            }
        } catch (Exception pE) {
            pE.printStackTrace();
        }

        // Sorting happens before the labels are built, so row positions in the picker match
        // indexes into members.
        Collections.sort(members, new MemberItemComparator());
        ArrayList<String> arr_str_item = new ArrayList<>();
        ArrayList<SelectableListAdapter.ListItemSubLabel> list_item = new ArrayList<>();
        ArrayList<SelectableListAdapter.ListItemIcons> listItemIcons = new ArrayList<>();

        for (MemberSendItem item : members) {
            arr_str_item.add(item.getFirstName() + " " + item.getLastName());

            // Members with state -1 get no icon; the others use the state's image, or its drawable
            // when there is no image.
            if (item.getState() != -1) {
                ProspectState prospectState = ProspectStateHelper.getInstance().getProspectStateByValue(item.getState());

                if (prospectState.getImage() != null) {
                    listItemIcons.add(new SelectableListAdapter.ListItemIcons(prospectState.getImage()));
                } else if (prospectState.getImageDrawable() != -1) {
                    listItemIcons.add(new SelectableListAdapter.ListItemIcons(prospectState.getImageDrawable(), false));
                }
            }

            // A sub-label with the attendance text and color is added only when attendance is set.
            if (item.attending != null) {
                list_item.add(new SelectableListAdapter.ListItemSubLabel(item.attending.toString(activity), item.attending.getColor(activity)));
            }
        }

        // Removes the progress indicator before showing the sheet.
        Lib.RemoveProgress();

        CustomBottomSheetListView customBottomSheetListView = new CustomBottomSheetListView(
                activity, null, LocStringUtil.getString(activity, R.string.PROSPECT_LIST_LBL_TAG),
                arr_str_item, list_item, listItemIcons, true,
                true, true, -1, bottomSheetListDialog);

        if (customBottomSheetListView.getAdapter() != null) {
            customBottomSheetListView.getAdapter().setNewColors(-2, Color.WHITE, Color.WHITE, Branding.appDefaultColorDark, Color.WHITE, Color.BLACK, Color.WHITE);
        }

        customBottomSheetListView.show();
    }

    /**
     * The "Template" object must exist. Its "Html" goes to the web view; when there is no Html,
     * the progress indicator is removed instead.
     */
    private void onGetTemplatePreview(JSONObject jSON) {
        try {
            JSONObject jsonObject = jSON.getJSONObject("Template");

            if (jsonObject != null) {
                if (jsonObject.has("Html")) {
                    displayTemplatePreviewHtml(jsonObject.getString("Html"));
                } else {
                    Lib.RemoveProgress();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the error alert only while the activity is visible; otherwise it sets pendingPop
     * instead.
     */
    private void onFailure() {
        try {
            if (NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    /**
     * First dialog of the address-book chain. It lists "description: number" for each telephone
     * plus a None row; the choice sets the telephone, and the chain continues to emails, then
     * addresses, then either the form or the following page.
     */
    private void showTelephonesDialog(final Person person) {
        try {
            final ArrayList<String> telephoneStrings = new ArrayList<>();
            List<Boolean> enabledFlags = new ArrayList<>();
            boolean enabled = false;
            int enabledX = 0;

            for (Telephone telephone : person.telephones) {
                telephoneStrings.add(telephone.description + ": " + telephone.number);

                if (enabledX == 0) enabled = true;
                else enabled = false;

                enabledFlags.add(enabled);
                enabledX++;
            }

            // The None row is appended last, so its position equals telephoneStrings.size() - 1.
            telephoneStrings.add(LocStringUtil.getString(activity, R.string.NONE_LBL_TAG));

            AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {
                    // The dialog is read from the list view's tag, so Lib.ShowListDialog must
                    // store it there.
                    Dialog selectDialog = (Dialog) parent.getTag();
                    selectDialog.dismiss();
                    EditText telephoneTE = null;

                    try {
                        telephoneTE = (EditText) parentView.findViewById(R.id.telephoneTEId);
                    } catch (Exception pE) {
                        pE.printStackTrace();
                    }

                    try {
                        // None clears the telephone; any other row copies the number into both the
                        // field and the recipient.
                        if (position == telephoneStrings.size() - 1) {
                            invitationItem.telephone = "";
                        } else {
                            // Positions above the None entry map one-to-one to
                            // person.telephones, so the number is taken whole from there.
                            final String number = person.telephones.get(position).number;
                            if (telephoneTE != null) telephoneTE.setText(number);
                            invitationItem.telephone = number;
                        }
                    } catch (Exception pE) {
                        pE.printStackTrace();
                    }

                    // The next step is chosen in order: email choices if there are any; else
                    // address choices when addresses are asked for; else the form when the
                    // recipient has no name; else validation and advance.
                    if (person != null && person.emails != null && person.emails.size() > 0) {
                        showEmailsDialog(person);
                    } else {
                        if (person != null && person.addresses != null && person.addresses.size() > 0 && showAskForAddress) {
                            showAddressesDialog(person);
                        } else if (invitationItem != null && (invitationItem.firstName == null || invitationItem.firstName.length() == 0)
                                && (invitationItem.lastName == null || invitationItem.lastName.length() == 0)) {
                            showNameView();
                        } else {
                            if (invitationItem != null && errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone))
                                return;

                            currentViewPos++;
                            displayViewsWithOrder();
                        }
                    }
                }
            };

            this.phoneDialog = Lib.ShowListDialog(activity, LocStringUtil.getString(activity, R.string.ADDRESS_BOOK_CHOOSE_TELEPHONE_TAG),
                    telephoneStrings, onItemClick, null);
        } catch (Exception pE) {
            // If the dialog cannot be built, any partly shown dialog is dismissed and the
            // telephone is cleared.
            pE.printStackTrace();

            if (this.phoneDialog != null) {
                this.phoneDialog.dismiss();
                this.phoneDialog = null;
            }

            if (invitationItem != null) invitationItem.telephone = "";
        }
    }

    /**
     * Second dialog of the chain. It lists "type: address" for each email plus None, sets the
     * recipient's email, and continues to addresses or the following step as the telephone dialog
     * does.
     */
    private void showEmailsDialog(final Person person) {
        try {
            final ArrayList<String> emailStrings = new ArrayList<>();
            List<Boolean> enabledFlags = new ArrayList<>();
            boolean enabled = false;
            int enabledX = 0;

            for (Email email : person.emails) {
                emailStrings.add(email.type + ": " + email.address);

                if (enabledX == 0) enabled = true;
                else enabled = false;

                enabledFlags.add(enabled);
                enabledX++;
            }

            // None is again the last row.
            emailStrings.add(LocStringUtil.getString(activity, R.string.NONE_LBL_TAG));

            AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {
                    Dialog selectDialog = (Dialog) parent.getTag();
                    selectDialog.dismiss();
                    EditText emailTE = null;

                    try {
                        emailTE = (EditText) parentView.findViewById(R.id.emailTEId);
                    } catch (Exception pE) {
                        pE.printStackTrace();
                    }

                    try {
                        final String selectedEmail = emailStrings.get(position);

                        if (position == emailStrings.size() - 1) {
                            invitationItem.email = "";
                        } else {
                            // The address is the text after the last space of the row, so "work:
                            // X" gives "X"; an address containing spaces keeps only its last word.
                            final String address = selectedEmail.substring(selectedEmail.lastIndexOf(" ") + 1);
                            if (emailTE != null) emailTE.setText(address);
                            invitationItem.email = address;
                        }
                    } catch (Exception pE) {
                        pE.printStackTrace();
                    }

                    // Same follow-up as the telephone dialog, without the email step.
                    if (person != null && person.addresses != null && person.addresses.size() > 0 && showAskForAddress) {
                        showAddressesDialog(person);
                    } else {
                        if (invitationItem != null && (invitationItem.firstName == null || invitationItem.firstName.length() == 0)
                                && (invitationItem.lastName == null || invitationItem.lastName.length() == 0)) {
                            showNameView();
                        } else {
                            if (invitationItem != null && errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone))
                                return;

                            currentViewPos++;
                            displayViewsWithOrder();
                        }
                    }
                }
            };

            this.emailDialog = Lib.ShowListDialog(activity, LocStringUtil.getString(activity, R.string.ADDRESS_BOOK_CHOOSE_EMAIL_TAG),
                    emailStrings, onItemClick, null);
        } catch (Exception pE) {
            pE.printStackTrace();

            if (this.emailDialog != null) {
                this.emailDialog.dismiss();
                this.emailDialog = null;
            }

            if (invitationItem != null) invitationItem.email = "";
        }
    }

    /**
     * Last dialog of the chain: one row per contact address plus None. A chosen address is copied
     * into the recipient's shipping address after a country check, and then the flow validates and
     * advances.
     */
    private void showAddressesDialog(final Person person) {
        try {
            final List<String> addressStrings = new ArrayList<>();
            List<Boolean> enabledFlags = new ArrayList<>();
            boolean enabled = false;
            int enabledX = 0;

            // Row text is "type: description street street2, city, state zip country", with null
            // parts skipped; type T, street S1, city C and state ST give "T: S1, C, ST ".
            for (Address address : person.addresses) {
                String fullAddress = "";

                if (address.description != null)
                    fullAddress += address.description + " ";

                if (address.street != null)
                    fullAddress += address.street;

                if (address.street2 != null)
                    fullAddress += " " + address.street2;

                fullAddress += ", ";

                if (address.city != null)
                    fullAddress += address.city + ", ";

                if (address.state != null)
                    fullAddress += address.state + " ";

                if (address.zipCode != null)
                    fullAddress += address.zipCode + " ";

                if (address.country != null)
                    fullAddress += address.country;

                addressStrings.add(address.type + ": " + fullAddress);

                if (enabledX == 0) enabled = true;
                else enabled = false;

                enabledFlags.add(enabled);
                enabledX++;
            }

            addressStrings.add(LocStringUtil.getString(activity, R.string.NONE_LBL_TAG));

            AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {
                    Dialog selectDialog = (Dialog) parent.getTag();
                    selectDialog.dismiss();

                    try {
                        if (position == addressStrings.size() - 1) {
                            // None removes any address from the recipient.
                            invitationItem.address = null;
                        } else {
                            Address address = person.addresses.get(position);

                            if (address != null) {
                                String country = address.country;

                                // A mismatching country shows the alert and returns; the dialog is
                                // already dismissed, so the flow stays on the current page.
                                if (country != null && !country.isEmpty() && sampleSelectedCountry != null && !country.equals(sampleSelectedCountry)) {
                                    SamplesFragment.showAlertForMismatchCountries(getActivity());
                                    return;
                                }

                                // An existing address object is reused, and every part is
                                // overwritten, null parts included.
                                if (invitationItem.address == null) invitationItem.address = new ShippingAddress();

                                invitationItem.address.setAddressStreet1(address.street);
                                invitationItem.address.setAddressStreet2(address.street2);
                                invitationItem.address.setAddressCity(address.city);
                                invitationItem.address.setAddressState(address.state);
                                invitationItem.address.setAddressZip(address.zipCode);
                                invitationItem.address.setAddressCountry(address.country);
                            }
                        }
                    } catch (Exception pE) {
                        pE.printStackTrace();
                    }

                    // Advances only when the recipient's name and contact data validate.
                    if (invitationItem != null && errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone))
                        return;

                    currentViewPos++;
                    displayViewsWithOrder();
                }
            };

            this.addressDialog = Lib.ShowListDialog(activity, LocStringUtil.getString(activity, R.string.ADDRESS_BOOK_CHOOSE_ADDRESS_TAG),
                    addressStrings, onItemClick, null);
        } catch (Exception pE) {
            // If the dialog cannot be built, the address is dropped and the flow still advances
            // when the recipient validates.
            pE.printStackTrace();

            if (this.addressDialog != null) {
                this.addressDialog.dismiss();
                this.addressDialog = null;
            }

            if (invitationItem != null) {
                invitationItem.address = null;
                if (errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone))
                    return;
            }

            currentViewPos++;
            displayViewsWithOrder();
        }
    }

    /**
     * Dialog for an address the server did not confirm. It shows the entered address as the server
     * echoed it and, when a suggested label is present, a suggestion; the user keeps the entered
     * address, takes the suggestion, or closes the dialog to edit.
     */
    private void showDialogForAddress(VerifyAddressResponse verifyAddressResponse) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_verify_address);

        LinearLayout rl_main_view = (LinearLayout) dialog.findViewById(R.id.rl_main_view);
        LinearLayout ll_suggested_address = (LinearLayout) dialog.findViewById(R.id.ll_suggested_address);

        TextView txt_dialog_title = (TextView) dialog.findViewById(R.id.txt_dialog_title);
        TextView txt_title_original_address = (TextView) dialog.findViewById(R.id.txt_title_original_address);
        TextView txt_title_suggested_address = (TextView) dialog.findViewById(R.id.txt_title_suggested_address);
        TextView txt_original_address = (TextView) dialog.findViewById(R.id.txt_original_address);
        TextView txt_suggested_address = (TextView) dialog.findViewById(R.id.txt_suggested_address);

        Button btn_new_address = (Button) dialog.findViewById(R.id.btn_new_address);
        Button btn_existing_address = (Button) dialog.findViewById(R.id.btn_existing_address);
        Button btn_suggested_address = (Button) dialog.findViewById(R.id.btn_suggested_address);

        // The typeface is loaded from the branding font asset each time the dialog opens.
        final Typeface appTypeface = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);

        rl_main_view.setBackgroundColor(Branding.appDefaultColor);

        txt_dialog_title.setTypeface(appTypeface, Typeface.NORMAL);
        txt_dialog_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txt_dialog_title.setTextColor(Color.WHITE);

        txt_title_suggested_address.setTypeface(appTypeface, Typeface.BOLD);
        txt_title_suggested_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt_title_suggested_address.setTextColor(Color.WHITE);

        txt_title_original_address.setTypeface(appTypeface, Typeface.BOLD);
        txt_title_original_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt_title_original_address.setTextColor(Color.WHITE);

        txt_original_address.setTypeface(appTypeface, Typeface.NORMAL);
        txt_original_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        txt_original_address.setTextColor(Color.WHITE);

        txt_suggested_address.setTypeface(appTypeface, Typeface.NORMAL);
        txt_suggested_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        txt_suggested_address.setTextColor(Color.WHITE);

        btn_existing_address.setTypeface(appTypeface);
        btn_existing_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        btn_existing_address.setTextColor(Branding.appDefaultColor);
        Lib.setGradientDrawableColor(btn_existing_address, Color.WHITE);
        // Each button carries the dialog in its tag.
        btn_existing_address.setTag(dialog);

        btn_new_address.setTypeface(appTypeface);
        btn_new_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        btn_new_address.setTextColor(Branding.appDefaultColor);
        Lib.setGradientDrawableColor(btn_new_address, Color.WHITE);
        btn_new_address.setTag(dialog);

        btn_suggested_address.setTypeface(appTypeface);
        btn_suggested_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        btn_suggested_address.setTextColor(Branding.appDefaultColor);
        Lib.setGradientDrawableColor(btn_suggested_address, Color.WHITE);
        btn_suggested_address.setTag(dialog);

        // Street 2 gets its own line only when non-empty; the rest reads street 1, a line break,
        // then "city, state postal country".
        String original = verifyAddressResponse.getStreet2() == null || verifyAddressResponse.getStreet2().isEmpty() ? verifyAddressResponse.getStreet1() + "\n" +
                verifyAddressResponse.getCity() + ", " +
                verifyAddressResponse.getState() + " " +
                verifyAddressResponse.getPostalCode() + " " +
                verifyAddressResponse.getCountry() : verifyAddressResponse.getStreet1() + "\n" +
                verifyAddressResponse.getStreet2() + "\n" +
                verifyAddressResponse.getCity() + ", " +
                verifyAddressResponse.getState() + " " +
                verifyAddressResponse.getPostalCode() + " " +
                verifyAddressResponse.getCountry();

        txt_dialog_title.setText(verifyAddressResponse.getText());
        btn_existing_address.setText(verifyAddressResponse.getUseExistingButtonLabel());
        btn_new_address.setText(verifyAddressResponse.getEnterNewButtonLabel());
        txt_title_original_address.setText(verifyAddressResponse.getTitleExisting());
        txt_original_address.setText(original);

        // The suggestion section shows only when the response has a label for its button.
        if (verifyAddressResponse.getUseSuggestedButtonLabel() != null) {
            String suggested = verifyAddressResponse.getStreet2Suggested() == null || verifyAddressResponse.getStreet2Suggested().isEmpty() ? verifyAddressResponse.getStreet1Suggested() + "\n" +
                    verifyAddressResponse.getCitySuggested() + ", " +
                    verifyAddressResponse.getStateSuggested() + " " +
                    verifyAddressResponse.getPostalCodeSuggested() + " " +
                    verifyAddressResponse.getCountrySuggested() : verifyAddressResponse.getStreet1Suggested() + "\n" +
                    verifyAddressResponse.getStreet2Suggested() + "\n" +
                    verifyAddressResponse.getCitySuggested() + ", " +
                    verifyAddressResponse.getStateSuggested() + " " +
                    verifyAddressResponse.getPostalCodeSuggested() + " " +
                    verifyAddressResponse.getCountrySuggested();

            ll_suggested_address.setVisibility(View.VISIBLE);
            btn_suggested_address.setVisibility(View.VISIBLE);
            txt_title_suggested_address.setText(verifyAddressResponse.getTitleSuggested());
            btn_suggested_address.setText(verifyAddressResponse.getUseSuggestedButtonLabel());
            txt_suggested_address.setText(suggested);
        } else {
            ll_suggested_address.setVisibility(View.GONE);
            btn_suggested_address.setVisibility(View.GONE);
        }

        // Keeps the entered address but takes the state and country codes the server returned,
        // then advances before closing.
        btn_existing_address.setOnClickListener(v -> {
            selectedCountryAbbr = verifyAddressResponse.getCountry();
            selectedStateAbbr = verifyAddressResponse.getState();
            currentViewPos++;
            displayViewsWithOrder();
            dialog.cancel();
        });

        // Closing only, so the form stays open for a new address.
        btn_new_address.setOnClickListener(v -> {
            dialog.cancel();
        });

        // Copies the suggestion into the recipient's address, creating the recipient and address
        // if needed, and takes the suggested codes.
        btn_suggested_address.setOnClickListener(v -> {
            if (invitationItem == null) invitationItem = new InvitationItem();
            if (invitationItem.address == null) invitationItem.address = new ShippingAddress();

            invitationItem.address.setAddressStreet1(verifyAddressResponse.getStreet1Suggested());
            invitationItem.address.setAddressStreet2(verifyAddressResponse.getStreet2Suggested());
            invitationItem.address.setAddressCity(verifyAddressResponse.getCitySuggested());
            invitationItem.address.setAddressState(verifyAddressResponse.getStateSuggested());
            invitationItem.address.setAddressZip(verifyAddressResponse.getPostalCodeSuggested());
            invitationItem.address.setAddressCountry(verifyAddressResponse.getCountrySuggested());

            selectedCountryAbbr = verifyAddressResponse.getCountrySuggested();
            selectedStateAbbr = verifyAddressResponse.getStateSuggested();

            currentViewPos++;
            displayViewsWithOrder();
            dialog.cancel();
        });

        dialog.show();
    }

    /**
     * Sets icons and the branding tint on the recipient page's buttons and rows; any view holding
     * these ids can be passed.
     */
    public static void showNameViewLoad(View view) {
        ImageView ViewSendButtonMemberListIV = (ImageView) view.findViewById(R.id.ViewSendButtonMemberListIV);
        ViewSendButtonMemberListIV.setImageResource(R.drawable.ic_person_icon);
        ImageViewCompat.setImageTintList(ViewSendButtonMemberListIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        ImageView ViewSendButtonAddressBookIV = (ImageView) view.findViewById(R.id.ViewSendButtonAddressBookIV);
        ViewSendButtonAddressBookIV.setImageResource(R.drawable.ic_new_prospect);
        ImageViewCompat.setImageTintList(ViewSendButtonAddressBookIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        ImageView sendInvitationNameIV = (ImageView) view.findViewById(R.id.sendInvitationNameIV);
        sendInvitationNameIV.setImageResource(R.drawable.ic_person_icon);
        ImageViewCompat.setImageTintList(sendInvitationNameIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        ImageView sendInvitationPhoneIV = (ImageView) view.findViewById(R.id.sendInvitationPhoneIV);
        sendInvitationPhoneIV.setImageResource(R.drawable.ic_phone_icon);
        ImageViewCompat.setImageTintList(sendInvitationPhoneIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        ImageView sendInvitationEmailIV = (ImageView) view.findViewById(R.id.sendInvitationEmailIV);
        sendInvitationEmailIV.setImageResource(R.drawable.ic_group_9);
        ImageViewCompat.setImageTintList(sendInvitationEmailIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
    }

    /**
     * Sets icons and tint on the confirmation layouts, then writes whichever of name, number,
     * email and address are non-null into their text views, when those views exist.
     */
    public static void showNameViewAddressLoad(View view, String name, String number, String email, String address) {
        ImageView sendInvitationPhoneVerifyIV = (ImageView) view.findViewById(R.id.sendInvitationPhoneVerifyIV);
        sendInvitationPhoneVerifyIV.setImageResource(R.drawable.ic_phone_icon);
        ImageViewCompat.setImageTintList(sendInvitationPhoneVerifyIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        ImageView sendInvitationEmailVerifyIV = (ImageView) view.findViewById(R.id.sendInvitationEmailVerifyIV);
        sendInvitationEmailVerifyIV.setImageResource(R.drawable.ic_group_9);
        ImageViewCompat.setImageTintList(sendInvitationEmailVerifyIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        ImageView sendInvitationAddressAddressIV = (ImageView) view.findViewById(R.id.sendInvitationAddressAddressIV);
        sendInvitationAddressAddressIV.setImageResource(R.drawable.ic_map_icon);
        ImageViewCompat.setImageTintList(sendInvitationAddressAddressIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        if (name != null) {
            TextView tv_name = (TextView) view.findViewById(R.id.memberAddresssTitleTV);

            if (tv_name != null) tv_name.setText(name);
        }

        if (number != null) {
            TextView tv_number = (TextView) view.findViewById(R.id.memberAddressPhoneTV);

            if (tv_number != null) tv_number.setText(number);
        }

        if (email != null) {
            TextView tv_email = (TextView) view.findViewById(R.id.memberAddressEmailTV);

            if (tv_email != null) tv_email.setText(email);
        }

        if (address != null) {
            TextView tv_address = (TextView) view.findViewById(R.id.sendInvitationAddressAddressTV);

            if (tv_address != null) tv_address.setText(address);
        }
    }

    /**
     * Create the EditText references, add them to our list and set them up if editable
     */
    public void showNameViewSetup(View v, List<EditText> fields, InvitationItem pInvitationItem, Types.SendType sendType, final String eventId,
                                  String firstName, String lastName, String email, String telephone) {
        // Gather up all contact info fields in one spot
        fields.add((EditText) v.findViewById(R.id.firstNameTEId));
        // The list order is first name, last name, telephone, email, which is the order the
        // keyboard Next button walks.
        fields.add((EditText) v.findViewById(R.id.lastNameTEId));
        fields.add((EditText) v.findViewById(R.id.telephoneTEId));
        fields.add((EditText) v.findViewById(R.id.emailTEId));
        // The given values go in first; null becomes empty text.
        EditText eFirstName = (EditText) v.findViewById(R.id.firstNameTEId);

        if (firstName != null) eFirstName.setText(firstName);
        else eFirstName.setText("");

        EditText eLastName = (EditText) v.findViewById(R.id.lastNameTEId);

        if (lastName != null) eLastName.setText(lastName);
        else eLastName.setText("");

        EditText eEmail = (EditText) v.findViewById(R.id.emailTEId);

        if (email != null) eEmail.setText(email);
        else eEmail.setText("");

        EditText eTelephone = (EditText) v.findViewById(R.id.telephoneTEId);

        if (telephone != null) eTelephone.setText(telephone);
        else eTelephone.setText("");

        RelativeLayout addressBookButton = (RelativeLayout) v.findViewById(R.id.ViewSendButtonAddressBookRL);
        // The address book button opens the device contacts through startAddressBook.
        addressBookButton.setOnClickListener(new OnOneClickListener(500) {
            @Override
            public void onOneClick(View v) {
                // Open the phone's address book
                startAddressBook(activity);
            }
        });

        RelativeLayout selectProspectButton = (RelativeLayout) v.findViewById(R.id.ViewSendButtonMemberListRL);
        // The member list button fetches candidates for the current send type and event.
        selectProspectButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Load the member list to pick from
                startMemberList(sendType, eventId);
            }
        });

        // The recipient's values then overwrite the given ones wherever they are non-null.
        if (pInvitationItem != null) {
            EditText invitationFirstName = (EditText) v.findViewById(R.id.firstNameTEId);

            if (pInvitationItem.firstName != null) {
                invitationFirstName.setText(pInvitationItem.firstName);
            }

            EditText invitationLastName = (EditText) v.findViewById(R.id.lastNameTEId);

            if (pInvitationItem.lastName != null) {
                invitationLastName.setText(pInvitationItem.lastName);
            }

            EditText invitationEmail = (EditText) v.findViewById(R.id.emailTEId);

            if (pInvitationItem.email != null) {
                invitationEmail.setText(pInvitationItem.email);
            }

            EditText invitationTelephone = (EditText) v.findViewById(R.id.telephoneTEId);

            if (pInvitationItem.telephone != null) {
                invitationTelephone.setText(pInvitationItem.telephone);
            }
        }
    }

    /**
     * Reacts to the permission broadcast: when the granted names include READ_CONTACTS, the
     * address book is opened.
     */
    private BroadcastReceiver onPermissionGranted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("MSG_PERMISSION_NAME")) {
                String[] tmp = intent.getStringArrayExtra("MSG_PERMISSION_NAME");

                for (String sTmp : tmp) {
                    if (sTmp.equals(android.Manifest.permission.READ_CONTACTS))
                        AddressBookUtil.open(activity);
                }
            }
        }
    };

    /**
     * Keyboard layout listener from initViews, kept so onDestroyView can remove it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;

    /**
     * Receives the picked device contact as a serialized Person extra. All members are unchecked,
     * the device-contact flag is set true, telephone and email are cleared, and a new recipient
     * gets the contact's trimmed names. The choice dialogs then start at telephones, emails or
     * addresses, whichever exists first. Any exception shows onError.
     */
    private BroadcastReceiver onMsgAddressBook = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                for (int x = 0; x < members.size(); x++) {
                    MemberSendItem sendItem1 = members.get(x);
                    sendItem1.checked = false;
                }

                selectedExistingProspect = null;
                isNewProspectDeviceContact = true;
                EditText eFirstName = null;
                EditText eLastName = null;
                EditText eEmail = null;
                EditText eTelephone = null;

                try {
                    eFirstName = (EditText) parentView.findViewById(R.id.firstNameTEId);
                    eLastName = (EditText) parentView.findViewById(R.id.lastNameTEId);
                    eEmail = (EditText) parentView.findViewById(R.id.emailTEId);
                    eTelephone = (EditText) parentView.findViewById(R.id.telephoneTEId);
                } catch (Exception pE) {
                    pE.printStackTrace();
                }

                String tEFN = "";

                if (eTelephone != null)
                    eTelephone.setText(tEFN);

                String eEN = "";

                if (eEmail != null)
                    eEmail.setText(eEN);

                // The recipient is replaced even when no Person arrives, leaving it empty.
                invitationItem = new InvitationItem();

                Person person = null;

                try {
                    person = (Person) intent.getSerializableExtra("Person");
                } catch (Exception pE) {
                    pE.printStackTrace();
                }

                if (person != null) {
                    String firstName = "";

                    if (person.getFirstName() != null)
                        firstName = person.getFirstName().trim();

                    String lastName = "";

                    if (person.getLastName() != null)
                        lastName = person.getLastName().trim();

                    if (eFirstName != null)
                        eFirstName.setText(firstName);

                    if (eLastName != null)
                        eLastName.setText(lastName);

                    invitationItem.firstName = firstName;
                    invitationItem.lastName = lastName;

                    // Only the first dialog is chosen here; each dialog starts the next. With no
                    // telephone, email or asked-for address, the form just shows the names.
                    if (person.telephones != null && person.telephones.size() > 0) {
                        showTelephonesDialog(person);
                    } else if (person.emails != null && person.emails.size() > 0) {
                        showEmailsDialog(person);
                    } else {
                        if (person.addresses != null && person.addresses.size() > 0 && showAskForAddress) {
                            showAddressesDialog(person);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onError();
            }
        }
    };

    /**
     * Builds a method type for each server-listed name in Globals.methodsSequence, with its tag,
     * label, icon and sequence. Text and both email types are then marked available, and each
     * messaging app only when its util's exists check passes.
     */
    private void initSendByMethodTypes() {
        int sequence;
        final SendByMethodType sendToText = new SendByMethodType();
        final SendByMethodType sendToGoogleVoice = new SendByMethodType();
        final SendByMethodType sendToEmailServer = new SendByMethodType();
        final SendByMethodType sendToEmailOther = new SendByMethodType();
        final SendByMethodType sendToWhatsApp = new SendByMethodType();
        final SendByMethodType sendToFacebookMessenger = new SendByMethodType();
        final SendByMethodType sendToLine = new SendByMethodType();
        final SendByMethodType sendToWeChat = new SendByMethodType();
        final SendByMethodType sendToKakaoTalk = new SendByMethodType();
        final SendByMethodType sendToTelegram = new SendByMethodType();

        sendToMethodTypes = new HashMap<>();

        // Types the server did not list stay out of the map and never show, whatever their exists
        // flag.
        if (Globals.methodsSequence != null && Globals.methodsSequence.size() > 0) {
            for (JSONObject object : Globals.methodsSequence) {
                try {
                    // An entry without Name or Sequence throws, and only that entry is skipped.
                    String name = object.getString("Name");
                    sequence = object.getInt("Sequence");

                    switch (name) {
                        case "METHOD_TEXT":
                            // Each tag given here is also the tag whose label
                            // getStringFromSendToMethodTag returns.
                            sendToText.init(1, getStringFromSendToMethodTag(activity, 1), R.drawable.ic_text_icon, 0, 1, sequence);
                            sendToMethodTypes.put("sendToMethodTypeText", sendToText);
                            break;
                        case "METHOD_APPS_GOOGLE_VOICE":
                            sendToGoogleVoice.init(9, getStringFromSendToMethodTag(activity, 9), R.drawable.ic_google_voice_icon, 0, 19, sequence);
                            sendToMethodTypes.put("sendToMethodTypeGoogleVoice", sendToGoogleVoice);
                            break;
                        case "METHOD_EMAIL_SERVER":
                            sendToEmailServer.init(7, getStringFromSendToMethodTag(activity, 7), R.drawable.ic_group_9, 0, 7, sequence);
                            sendToMethodTypes.put("sendToMethodTypeEmailServer", sendToEmailServer);
                            break;
                        case "METHOD_EMAIL":
                            sendToEmailOther.init(2, getStringFromSendToMethodTag(activity, 2), R.drawable.ic_group_9, 0, 22, sequence);
                            sendToMethodTypes.put("sendToMethodEmailOther", sendToEmailOther);
                            break;
                        case "METHOD_APPS_WHATSAPP":
                            sendToWhatsApp.init(3, getStringFromSendToMethodTag(activity, 3), R.drawable.ic_whats_app, 0, 13, sequence);
                            sendToMethodTypes.put("sendToMethodTypeWhatsApp", sendToWhatsApp);
                            break;
                        case "METHOD_APPS_FACEBOOK_MESSENGER":
                            sendToFacebookMessenger.init(4, getStringFromSendToMethodTag(activity, 4), R.drawable.ic_facebook_messenger, 0, 14, sequence);
                            sendToMethodTypes.put("sendToMethodTypeFacebookMessenger", sendToFacebookMessenger);
                            break;
                        case "METHOD_APPS_LINE":
                            sendToLine.init(5, getStringFromSendToMethodTag(activity, 5), R.drawable.ic_line_icon, 0, 15, sequence);
                            sendToMethodTypes.put("sendToMethodTypeLineChat", sendToLine);
                            break;
                        case "METHOD_APPS_WECHAT":
                            sendToWeChat.init(6, getStringFromSendToMethodTag(activity, 6), R.drawable.ic_wechat_icon, 0, 16, sequence);
                            sendToMethodTypes.put("sendToMethodTypeWeChat", sendToWeChat);
                            break;
                        case "METHOD_APPS_KAKAOTALK":
                            sendToKakaoTalk.init(8, getStringFromSendToMethodTag(activity, 8), R.drawable.ic_kako_talk_icon, 0, 18, sequence);
                            sendToMethodTypes.put("sendToMethodTypeKakaoTalk", sendToKakaoTalk);
                            break;
                        case "METHOD_APPS_TELEGRAM":
                            sendToTelegram.init(10, getStringFromSendToMethodTag(activity, 10), R.drawable.ic_telegram_logo, 0, 20, sequence);
                            sendToMethodTypes.put("sendToMethodTypeTelegram", sendToTelegram);
                    }
                } catch (Exception pE) {
                    pE.printStackTrace();
                }
            }
        }

        // These three are marked available without any check.
        sendToEmailServer.exists = true;
        sendToEmailOther.exists = true;
        sendToText.exists = true;

        if (WhatsAppUtil.exists(activity)) {
            sendToWhatsApp.exists = true;
        }

        if (FacebookMessengerUtil.exists(activity)) {
            sendToFacebookMessenger.exists = true;
        }

        if (LineChatUtil.exists(activity)) {
            sendToLine.exists = true;
        }

        if (WeChatUtil.exists(activity)) {
            sendToWeChat.exists = true;
        }

        if (KakaoTalkUtil.exists(activity)) {
            sendToKakaoTalk.exists = true;
        }

        if (GoogleVoiceUtil.exists(activity)) {
            sendToGoogleVoice.exists = true;
        }

        if (TelegramAppUtil.exists(activity)) {
            sendToTelegram.exists = true;
        }
    }

    /**
     * Fills a spinner with tmpArray and selects the row equal to the value stored under
     * selectedKey in jsonObject, or row 0 when no row matches. The listener is attached before the
     * selection, and setSelection with false skips the animation.
     */
    private void initSpinner(View item, int resourceID, ArrayList<String> tmpArray, String selectedKey, JSONObject jsonObject, AdapterView.OnItemSelectedListener listener) {
        String selectedVal = messageTemplateKeyToValue(jsonObject, selectedKey);
        ArrayAdapter<String> methodAdapter;
        methodAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item);
        methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodAdapter.addAll(tmpArray);
        int x = 0;

        // When values repeat, the last matching row wins.
        for (int i = 0; i < methodAdapter.getCount(); i++) {
            String str = methodAdapter.getItem(i);
            if (str != null && str.equals(selectedVal)) {
                x = i;
            }
        }

        Spinner mSpinner = (Spinner) item.findViewById(resourceID);
        mSpinner.setAdapter(methodAdapter);

        if (listener != null) {
            mSpinner.setOnItemSelectedListener(listener);
        }

        mSpinner.setSelection(x, false);
    }

    /**
     * Same as above for a JSONArray of language entries, where languageTemplateKeyToValue turns
     * the key into its display text.
     */
    private void initSpinner(View item, int resourceID, ArrayList<String> tmpArray, String selectedKey, JSONArray jsonObject, AdapterView.OnItemSelectedListener listener) {
        String selectedVal = languageTemplateKeyToValue(jsonObject, selectedKey);
        ArrayAdapter<String> methodAdapter;
        methodAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item);
        methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodAdapter.addAll(tmpArray);
        int x = 0;

        for (int i = 0; i < methodAdapter.getCount(); i++) {
            String str = methodAdapter.getItem(i);

            if (str != null && str.equals(selectedVal)) {
                x = i;
            }
        }

        Spinner mSpinner = (Spinner) item.findViewById(resourceID);
        mSpinner.setAdapter(methodAdapter);

        if (listener != null) {
            mSpinner.setOnItemSelectedListener(listener);
        }

        mSpinner.setSelection(x, false);
    }

    /**
     * Callback for the finished flow; it receives the map built in sendInviteMsg and this
     * fragment.
     */
    public interface SendViewListener {
        void onSendReady(HashMap<String, Object> map, Fragment fragment);
    }

    /*
     * checks the recipient name, email and telephone and displays dialog for errors
     * @return if errors exist
     */
    public boolean errorsExist(String firstName, String lastName, String email, String phone) {
        String errors = "";

        //List of fields and their errors
        boolean errorExist = false;

        // first and last name
        if ((firstName == null || firstName.length() == 0) && (lastName == null || lastName.length() == 0)) {
            // At least one of the two names is required.
            String firstOrLastName = LocStringUtil.getString(activity, R.string.FIRST_OR_LAST_NAME_LBL_TAG) + " " +
                    LocStringUtil.getString(activity, R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG) + " ";
            errors += firstOrLastName;
            errorExist = true;
        }

        // Each name must be non-null and at most 16 characters, and a null name gets the too-long
        // message. For example, a 17-character first name adds one message even when the last name
        // is fine.
        if (firstName == null || (firstName != null && firstName.length() > 16)) {
            final String errorFirstName = LocStringUtil.getString(activity, R.string.FIRST_NAME_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
            errors += errorFirstName;
            errorExist = true;
        }

        if (lastName == null || (lastName != null && lastName.length() > 16)) {
            final String errorLastName = LocStringUtil.getString(activity, R.string.LAST_NAME_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
            errors += errorLastName;
            errorExist = true;
        }

        // Required email address validation
        if (showAskForAddress) {
            // With showAskForAddress the email is required. A given email must be at most 128
            // characters and pass Lib.IsEmailValid, and both failures can be reported together.
            if (email != null && !email.isEmpty()) {
                if (email.length() > 128) {
                    final String errorEmail = LocStringUtil.getString(activity, R.string.EMAIL_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";

                    errors += errorEmail;
                    errorExist = true;
                }

                if (Lib.IsEmailValid(email) == false) {
                    final String errorEmailInvalid = email + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";

                    errors += errorEmailInvalid;
                    errorExist = true;
                }
            } else {
                final String emailAddressStr = LocStringUtil.getString(activity, R.string.EMAIL_ADDRESS) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG) + " ";
                errors += emailAddressStr;
                errorExist = true;
            }
        } else {
            // Without showAskForAddress, an empty or null email is accepted.
            if (email != null && email.length() > 0) {
                if (email.length() > 128) {
                    final String errorEmail = LocStringUtil.getString(activity, R.string.EMAIL_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";

                    errors += errorEmail;
                    errorExist = true;
                }

                if (Lib.IsEmailValid(email) == false) {
                    final String errorEmailInvalid = email + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";

                    errors += errorEmailInvalid;
                    errorExist = true;
                }
            }
        }

        if (showAskForAddress) {
            // Mobile phone is required only with showAskForAddress.
            if (phone == null || phone.isEmpty()) {
                final String mobilePhoneNumberStr = LocStringUtil.getString(activity, R.string.MOBILE_PHONE_NUMBER) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG) + " ";
                errors += mobilePhoneNumberStr;
                errorExist = true;
            }
        }

        // All messages are joined into one dialog.
        if (errorExist == true) {
            Lib.ShowSimpleAlertDialog(activity, LocStringUtil
                    .getString(activity, R.string.ERROR_LBL_TAG), errors, LocStringUtil
                    .getString(activity, R.string.OK_LBL_TAG));
        }

        return errorExist;
    }

    /**
     * Looks for errors in the address fields, displays to the user if there are errors.
     *
     * @return true if there were errors, false if none.
     */
    public boolean errorsExist(String street1, String street2, String city, String state, String zip, String country, boolean isConsentChecked) {
        // Labels come from SamplesFragment.sampleViews, and street 2 is optional. Missing fields
        // are listed and then followed by a singular or plural "required" text, while a lone
        // unticked consent gets the consent message. Any exception ends the checks and returns the
        // flag as it stood, without a dialog.
        Boolean mErrorExist = false;
        int missingFieldCount = 0;

        try {
            JSONObject jsonObject = SamplesFragment.sampleViews.getJSONObject("SelectProspectPage2");
            //List of fields and their errors
            String errors = "";

            // Each missing field appends its label and ", " and is counted once.
            if (street1 == null || street1.length() == 0) {
                final String missingField = jsonObject.getString("Street1Label") + ", ";
                errors += missingField;
                ++missingFieldCount;
                mErrorExist = true;
            }

            if (city == null || city.length() == 0) {
                final String missingField = jsonObject.getString("CityLabel") + ", ";
                errors += missingField;
                ++missingFieldCount;
                mErrorExist = true;
            }

            if (state == null || state.trim().isEmpty()) {
                final String missingField = jsonObject.getString("StateLabel") + ", ";
                errors += missingField;
                ++missingFieldCount;
                mErrorExist = true;
            }

            if (zip == null || zip.length() == 0) {
                final String missingField = jsonObject.getString("ZipCodeLabel") + ", ";
                errors += missingField;
                ++missingFieldCount;
                mErrorExist = true;
            }

            if (country == null || country.length() == 0) {
                final String missingField = jsonObject.getString("CountryLabel") + ", ";
                errors += missingField;
                ++missingFieldCount;
                mErrorExist = true;
            }

            // Unticked consent sets the error without counting a field.
            if (!isConsentChecked) {
                mErrorExist = true;
            }

            // Required email address validation
            if (showAskForAddress) {
                // With showAskForAddress, the recipient's email (required, at most 128 characters,
                // valid) and telephone are also checked, taken from invitationItem rather than the
                // form.
                if (invitationItem.email == null || invitationItem.email.isEmpty()) {
                    final String errorEmailRequired = LocStringUtil.getString(activity, R.string.EMAIL_ADDRESS) + ", ";

                    errors += errorEmailRequired;
                    ++missingFieldCount;
                    mErrorExist = true;
                } else {
                    if (invitationItem.email.length() > 128 || Lib.IsEmailValid(invitationItem.email) == false) {
                        final String errorEmailRequired = LocStringUtil.getString(activity, R.string.EMAIL_ADDRESS) + ", ";

                        errors += errorEmailRequired;
                        ++missingFieldCount;
                        mErrorExist = true;
                    }
                }

                if (invitationItem.telephone == null || invitationItem.telephone.isEmpty()) {
                    final String mobilePhoneNumberStr = LocStringUtil.getString(activity, R.string.MOBILE_PHONE_NUMBER) + ", ";
                    errors += mobilePhoneNumberStr;
                    ++missingFieldCount;
                    mErrorExist = true;
                }
            }

            if (mErrorExist) {
                if (missingFieldCount > 0) {
                    // The trailing ", " is cut before the suffix. Missing city and zip give
                    // "CityLabel, ZipLabel" plus the plural text, while a single missing field
                    // takes the singular text.
                    errors = errors.substring(0, errors.length() - 2);

                    if (missingFieldCount == 1) {
                        errors += " " + LocStringUtil.getString(activity, R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG);
                    } else {
                        errors += " " + LocStringUtil.getString(activity, R.string.VALIDATE_ARE_REQUIRED_STR);
                    }
                } else {
                    if (!isConsentChecked) {
                        errors = LocStringUtil.getString(activity, R.string.CONSENT_UNCHECKED_MSG);
                    }
                }

                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG), errors, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
            }
        } catch (Exception pE) {
            pE.printStackTrace();
        }

        return mErrorExist;
    }

    /**
     * Hides the keyboard from the tracked field; nothing happens when no field is tracked.
     */
    private void keyboardToolbarEntryCloseCB() {
        try {
            if (fieldInFocus != null) {
                Lib.hideSoftKeyboard(activity, fieldInFocus);
            }
        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    /**
     * Moves focus to the field after the focused one in fields, or hides the keyboard after the
     * last. With four fields and focus on index 2, x becomes 3 and the fourth field gets focus;
     * with focus on index 3, x becomes 4, equal to the size, so the keyboard closes. A tracked
     * field not in the list changes nothing.
     */
    private void keyboardToolbarEntryNextCB() {
        try {
            int x = 0;

            for (EditText editText : fields) {
                if (editText == fieldInFocus) {
                    ++x;
                    if (x < fields.size()) fields.get(x).requestFocus();
                    else keyboardToolbarEntryCloseCB();
                    break;
                }

                ++x;
            }
        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    /**
     * Applies a method choice: next shows, the map key is kept for sendInviteMsg, and the server
     * tag is saved as the default that showSendByView preselects.
     */
    private void setUseMethodType(SendByMethodType type, View nextButton, String key) {
        nextButton.setVisibility(View.VISIBLE);
        sendByMethodTypeKey = key;
        int inviteUseSendByMethodTypeTag = type.serverTag;
        Globals.setInviteSendToKeyDefaultMethod(activity, inviteUseSendByMethodTypeTag);
    }

    /**
     * Shows progress, fills the recipient's name into the template placeholders and loads the HTML
     * into the page's web view; the progress is removed when the page finishes loading.
     */
    private void displayTemplatePreviewHtml(String previewHtml) {
        Lib.ShowProgress(activity);
        InvitationItem mInvitationItem = null;
        String firstName;
        String lastName;

        // The name comes from invitationItem, else from the first checked member; with neither,
        // the placeholders become empty.
        if (invitationItem != null) {
            mInvitationItem = new InvitationItem();
            mInvitationItem.firstName = invitationItem.firstName;
            mInvitationItem.lastName = invitationItem.lastName;
        } else if (members != null) {
            for (MemberSendItem sendItem : members) {
                if (sendItem.checked) {
                    mInvitationItem = new InvitationItem();
                    mInvitationItem.firstName = sendItem.getFirstName();
                    mInvitationItem.lastName = sendItem.getLastName();
                    break;
                }
            }
        }

        if (mInvitationItem != null) {
            // names are escaped so they display as text inside the HTML
            firstName = TextUtils.htmlEncode(mInvitationItem.firstName);
            // Both names are HTML-escaped, so their characters display as text inside the markup.
            lastName = TextUtils.htmlEncode(mInvitationItem.lastName);
            // String.replace swaps every occurrence of the placeholder.
            previewHtml = previewHtml.replace("@FIRST_NAME", firstName);
            previewHtml = previewHtml.replace("@LAST_NAME", lastName);
        } else {
            previewHtml = previewHtml.replace("@FIRST_NAME", "");
            previewHtml = previewHtml.replace("@LAST_NAME", "");
        }

        WebView webView = (WebView) parentView.findViewById(R.id.templatePreviewWV);
        webView.requestFocusFromTouch();
        webView.getSettings().setBuiltInZoomControls(true); // Enable Multitouch if supported
        webView.getSettings().setDisplayZoomControls(false);
        // Link clicks load inside the web view, and page completion removes the progress
        // indicator.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Lib.RemoveProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        // JavaScript is enabled before the HTML is loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        // A null base URL loads the HTML as inline content, decoded as UTF-8.
        webView.loadDataWithBaseURL(null, previewHtml, "text/html",
                "utf-8", null);
    }

    /**
     * Decides whether the reminder page applies. It never does for events. Otherwise it does when
     * no member is checked, or when exactly one is checked and has no reminder yet, either as a
     * date or as a non-empty string. One checked member with a reminder string gives false, and
     * two checked members give false.
     */
    private boolean askForReminder() {
        ArrayList<MemberSendItem> membersPtr;
        int selectCount = 0;
        boolean reminderWasAlreadySet = false;

        if (sendType == Types.SendType.EVENT) return false;

        if (filteredMembers != null) {
            membersPtr = filteredMembers;
        } else {
            membersPtr = members;
        }

        for (MemberSendItem item : membersPtr) {
            if (item.checked) {
                ++selectCount;

                if (selectCount > 1) break;
                else if (item.getReminderScheduleDateTime() != null ||
                        (item.getReminderScheduleDateTimeStr() != null && !item.getReminderScheduleDateTimeStr().isEmpty())) {
                    reminderWasAlreadySet = true;
                }
            }
        }

        if (selectCount == 0 || selectCount == 1 && reminderWasAlreadySet == false) return true;
        else return false;
    }

    /**
     * Row of the current state in the sorted state list; -1 until the address page sets it.
     */
    private int stateIndex = -1;

    /**
     * Linear search of sendToMethodTypes for the entry whose tag equals the given type's tag;
     * returns its key, or "" when none matches.
     */
    private String getSendByMethodTypeKey(final SendByMethodType searchType) {
        Map.Entry pairs;
        Iterator it;
        String s = "";
        SendByMethodType type;
        it = sendToMethodTypes.entrySet().iterator();

        while (it.hasNext()) {
            pairs = (Map.Entry) it.next();
            type = (SendByMethodType) pairs.getValue();
            String key = (String) pairs.getKey();

            if (searchType.tag == type.tag) {
                s = key;
                break;
            }
        }

        return s;
    }

    /**
     * Chooses the event or invitation help id by sendType, tags the help button with it, and shows
     * the button only when help exists for that id.
     */
    private void setHelpTag(int helpView, int eventHelpView) {
        try {
            View buttonTouchHelp = parentView.findViewById(R.id.ButtonTouchHelp);
            Integer helpTag;
            int helpServer;

            if (sendType == Types.SendType.EVENT) {
                helpTag = getResources().getInteger(eventHelpView);
                helpServer = getResources().getInteger(eventHelpView);
            } else {
                helpTag = getResources().getInteger(helpView);
                helpServer = getResources().getInteger(helpView);
            }

            buttonTouchHelp.setTag(helpTag);
            boolean helpExists = Globals.helpExistsForView(activity, helpServer);

            if (helpExists) buttonTouchHelp.setVisibility(View.VISIBLE);
            else buttonTouchHelp.setVisibility(View.INVISIBLE);
        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    /**
     * Returns the value stored under key as a string, or "" when jsonObject is null or lacks the
     * key.
     */
    private String messageTemplateKeyToValue(JSONObject jsonObject, String key) {
        String s = "";

        if (jsonObject != null) {
            try {
                String value = jsonObject.getString(key);

                if (value != null) s = value;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    /**
     * Finds the first entry whose "language" equals key and returns its "Local" text, else "text",
     * else "English"; returns "" when none matches.
     */
    private String languageTemplateKeyToValue(JSONArray jsonObject, String key) {
        String s = "";

        if (jsonObject != null) {
            for (int x = 0; x < jsonObject.length(); x++) {
                try {
                    JSONObject item = jsonObject.getJSONObject(x);

                    if (item.has("language") && item.getString("language").equals(key)) {
                        if (item.has("Local")) s = item.getString("Local");
                        else if (item.has("text")) s = item.getString("text");
                        else s = item.getString("English");

                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return s;
    }

    /**
     * Reverse of messageTemplateKeyToValue: returns the first key whose value equals value, or "".
     */
    private String messageTemplateValueToKey(JSONObject jsonObject, final String value) {
        String s = "";

        if (jsonObject != null) {
            Iterator iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                final String key = (String) iterator.next();

                try {
                    final String v = (String) jsonObject.get(key);

                    if (v.equals(value)) {
                        s = key;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return s;
    }

    /**
     * Reverse of languageTemplateKeyToValue: checks each entry's Local, else text, else English
     * against value and returns that entry's "language", or "" when none matches.
     */
    private String languageTemplateValueToKey(JSONArray jsonObject, final String value) {
        String s = "";

        if (jsonObject != null) {
            for (int x = 0; x < jsonObject.length(); x++) {
                try {
                    JSONObject item = jsonObject.getJSONObject(x);

                    if (item.has("Local")) {
                        if (item.getString("Local").equals(value)) {
                            s = item.getString("language");
                            break;
                        }
                    } else if (item.has("text")) {
                        if (item.getString("text").equals(value)) {
                            s = item.getString("language");
                            break;
                        }
                    } else if (item.has("English")) {
                        if (item.getString("English").equals(value)) {
                            s = item.getString("language");
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return s;
    }

    /**
     * Localized label for a method tag, using the same tags as initSendByMethodTypes; an unknown
     * tag gives "".
     */
    public static String getStringFromSendToMethodTag(final Context context, final int tag) {
        String str = "";

        switch (tag) {
            case 1:
                str = LocStringUtil.getString(context, R.string.TEXT_LBL2_TAG);
                break;
            case 7:
                str = LocStringUtil.getString(context, R.string.EMAIL_SERVER_LBL_TAG);
                break;
            case 2:
                str = LocStringUtil.getString(context, R.string.EMAIL_LBL_TAG);
                break;
            case 4:
                str = LocStringUtil.getString(context, R.string.FB_MESSENGER_LBL_TAG);
                break;
            case 5:
                str = LocStringUtil.getString(context, R.string.LINE_CHAT_LBL_TAG);
                break;
            case 6:
                str = LocStringUtil.getString(context, R.string.WE_CHAT_LBL_TAG);
                break;
            case 3:
                str = LocStringUtil.getString(context, R.string.WHATSAPP_LBL_TAG);
                break;
            case 8:
                str = LocStringUtil.getString(context, R.string.KAKAO_TALK_LBL_TAG);
                break;
            case 9:
                str = LocStringUtil.getString(context, R.string.GOOGLE_VOICE_APP_LBL_TAG);
                break;
            case 10:
                str = LocStringUtil.getString(context, R.string.TELEGRAM_APP_LBL_TAG);
                break;
        }

        return str;
    }

    /**
     * Index into views of the page on screen; -1 or a position past the end is handled by
     * displayViewsWithOrder.
     */
    private int currentViewPos = 0;
    /**
     * Page index forced on every display while it is non-zero; set from the arguments and cleared
     * by back and by the sample confirmation handlers.
     */
    private int startingPage = 0;
    /**
     * Set to 15 in initViews and used as a dip size for confirmation-page text.
     */
    private int fontSize2;
}
