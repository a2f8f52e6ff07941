/*
 * Runs a multi-screen flow for sending product samples and buying sample credits. It fetches a
 * sample catalogue for a country and language pair through ServiceApiHelper, and if the catalogue
 * lacks that pair it falls back through other pairs. It then builds an ordered list of screen
 * names in views and shows one screen at a time through displayViewsWithOrder, with currentViewPos
 * as the cursor that the next and back controls move. The screens share state through fields such
 * as sampleViews, samplesJSON, credits and sendInfoMap, and through public statics. The sample SKU
 * is collected on the choose-sample screen, the prospect comes back from the SendFragment
 * callback, and both are posted by sendSample. onDestroyView stops each request helper and clears
 * the fields and statics.
 */
package com.pridalor.nm.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnItemOneClickListener;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Address;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.SampleHistoryMessage;
import com.pridalor.nm.model.message.SampleSendMessage;
import com.pridalor.nm.model.message.SamplesAlertSendSampleMessage;
import com.pridalor.nm.model.message.SamplesMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.SentSample;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.CustomArrayAdapter;
import com.pridalor.nm.view.adapter.SamplesSamplingListAdapter;
import com.pridalor.nm.view.adapter.SamplesSendChooseSampleListAdapter;
import com.pridalor.nm.view.adapter.SamplesSendOrOfferListAdapter;
import com.pridalor.nm.view.adapter.SamplesSendPurchaseCreditsListAdapter;
import com.pridalor.nm.view.adapter.SamplesSendRecentListAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomColor;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the recent-list listener so that a tap on a row of SamplesSendRecentListAdapter
 * reaches onSentSampleViewEdit. Every screen's adapter that builds a recent list passes this
 * fragment as its listener.
 */
public class SamplesFragment extends ExtFragment implements SamplesSendRecentListAdapter.SamplesSendRecentListAdapterListener{

    // Variables
    private String sampleSKU;
    /**
     * memberId, sampleCountry and sampleLanguage, together with sampleSKU above, are read from the
     * arguments of the four-argument newInstance in onCreate. Only getSampleInfo uses them, as the
     * parameters of the alert request.
     */
    private String memberId;
    private String sampleCountry;
    private String sampleLanguage;

    //Static Variables
    public static boolean isAlertSample;
    /**
     * This class only ever sets this static to null: when a view is created, when the flow runs
     * past either end of views, and in onDestroyView.
     */
    public static ArrayList<MemberSendItem> members;
    /**
     * Built in onCreateView and set to null in onDestroyView, so every Collections.sort in this
     * class depends on onCreateView having run first. Because it is static, a newer instance
     * replaces the comparator that an older one installed.
     */
    public static Comparator<JSONObject> jsonArrayComparator;
    /**
     * Title of the sample being sent. It is set when a row is picked on the choose-sample screen
     * or from SampleTitle in the send info, and cleared each time the choose-sample screen is
     * rebuilt.
     */
    public static String displaySampleTitle;
    /**
     * The Views object of the current catalogue. Each screen method reads its own key from it
     * (SendSample, ChooseSample, PurchaseCredits and others), and showSamplingView rewrites its
     * Sampling key in place.
     */
    public static JSONObject sampleViews;
    /**
     * Message prefix from CountryShippingMustMatchProductMsg. It is static so that the static
     * showAlertForMismatchCountries can read it without an instance.
     */
    private static String countryShippingMustMatchProduct;
    /**
     * Country code used in the next catalogue request and as the first key into samples. It
     * changes during the fallback chain, on apply from the country menu, and on clear.
     */
    public static String selectedCountryAbbr;
    public static String displaySampleUrl;
    /**
     * The onSendReady callback declares a local with the same name, so that callback never writes
     * this static.
     */
    public static InvitationItem invitationItem;
    /**
     * Uses the Boolean wrapper so that null can mean not set. This class only resets it to null.
     */
    public static Boolean isNewProspectDeviceContact;
    /**
     * SendInfo object from the alert response. displayViewsWithOrder passes it to showSendView,
     * and a non-null value makes the send flow open on its third page with the data already filled
     * in.
     */
    public static JSONObject sendInfoJSON;
    /**
     * Language code paired with selectedCountryAbbr. It is the second key into samples, so
     * samples[country][language] holds the rows for the choose-sample list.
     */
    public static String selectedLanguageAbbr;
    /**
     * Map from state name to abbreviation for the selected country, built by getHashMap. It
     * becomes empty when the States entry for that country is missing or is a plain string instead
     * of an object.
     */
    public static HashMap<String,String> states;
    /**
     * Map from country display name to code, built from the Countries array. Code-to-name lookups
     * go backwards through it with getKeyFromValue, and getCountriesFromSaplesCountries reads it
     * as a static.
     */
    public static HashMap<String, String> countries;

    // ints
    public int fontSize1;
    /**
     * Text sizes passed straight to setTextSize. onCreateView sets them to 13, 15 and 20, and only
     * fontSize2 is applied in this class.
     */
    public int fontSize2;
    public int fontSize3;
    /**
     * Index into views that displayViewsWithOrder jumps to when it is non-zero and credits allow
     * it. onGetSampleInfo sets it, and it is reset to 0 on back and when the country or language
     * is applied.
     */
    private int startingPage = 0;
    /**
     * Row of the purchase-credit list the user tapped. showPurchaseConfirmV reads the same row
     * again from the adapter data.
     */
    private int purchaseRowIndex;
    /**
     * Fallback stage of the catalogue request in flight. It always holds one of the three
     * constants below and decides where the next retry goes.
     */
    private int whichCountryLanguage;
    /**
     * Cursor into views. Next, send and sample-pick actions increment it and back decrements it.
     * Any value outside 0 to size minus 1 makes displayViewsWithOrder close the fragment.
     */
    private int currentViewPos = 0;
    /**
     * Fallback stages, compared only for equality. CUSTOM means a saved or device pair, DEFAULT
     * means the server default or the alert's own pair, and US means the last attempt with US and
     * en.
     */
    private static final int DEFAULT_COUNTRY_LANGUAGE = 1;
    private static final int CUSTOM_COUNTRY_LANGUAGE = 0;
    private static final int US_COUNTRY_LANGUAGE = 3;

    // Doubles
    private double credits = 0.0;

    // Booleans
    private boolean isNoCreditsCustomer = false;
    /**
     * True while the saved-card radio button is chosen. It starts true when a PaymentToken exists
     * and flips on each radio click.
     */
    private boolean useExistingCard = false;
    private boolean keyboardIsOpen = false;
    private boolean keyboardButtonsFirstTime = true;
    /**
     * Expansion state of the country and language lists in the right menu. Header clicks toggle
     * them, and closeCountryLanguageMenu resets both to collapsed.
     */
    private boolean isSelectedCountryListExpanded = false;
    private boolean isSelectedLanguageListExpanded = false;
    /**
     * Keeps the no-credits dialog that displayViewsWithOrder shows at position 0 in alert mode
     * from appearing more than once per view.
     */
    private boolean alreadyShownNoCreditsDialog = false;

    // Views & Views related
    private View samplingV;
    /**
     * Inflated root of each screen, held while the screen is (or was last) in containerView. The
     * purchase steps remove a specific one of these by reference, and the offer-close callback and
     * onDestroyView set them to null.
     */
    private View sendOrOfferV;
    private View sendSampleV;
    private View purchaseCreditsV;
    private View creditCardInfoV;
    private View purchaseConfirmV;
    private View chooseSampleV;
    private View selectProspectPage1V;
    private View selectProspectPage2V;
    private View confirmProspectV;
    /**
     * Bottom navigation controls. displayViewsWithOrder installs new click listeners on them for
     * every screen it shows.
     */
    private View nextView, backView;
    /**
     * Captured in onAttach only when the context is a FragmentActivity. Most methods use it
     * without a null check, so they rely on the fragment being attached.
     */
    private FragmentActivity activity;
    /**
     * Selectable lists in the right-menu panel. Each is created only when its list has more than
     * one entry, which is why later code checks for null before using it.
     */
    private SelectableListAdapter adapterCountry;
    private SelectableListAdapter adapterLanguage;
    private SamplesSamplingListAdapter samplesSamplingListAdapter;
    private SamplesSendOrOfferListAdapter samplesSendOrOfferListAdapter;
    private SamplesSendRecentListAdapter sendRecentListAdapter;
    private SamplesSendPurchaseCreditsListAdapter sendPurchaseCreditsListAdapter;
    private SamplesSendChooseSampleListAdapter sendChooseSampleListAdapter;
    /**
     * Host for the current screen. Most show methods clear it first, while the purchase-credit
     * steps remove only the view of the step before.
     */
    private RelativeLayout containerView;
    /**
     * Last card-form field that gained focus. The keyboard toolbar's next button reads it to find
     * the field that follows.
     */
    private EditText fieldInFocus;
    private TextView tvTitle;
    private TextView txtRightAction;
    /**
     * Country and language panel, inflated once with no parent because the activity's right menu
     * hosts it. Its child views are looked up again in several methods.
     */
    private View rightActionParentView;

    // Services
    private ServiceApiHelper serviceApiHelperVerifyAddress;
    /**
     * Kept in fields so that onDestroyView can stop their calls. serviceApiHelperGetSample is
     * shared by getSample and getSampleInfo, so the later request replaces the stored helper.
     */
    private ServiceApiHelper serviceApiHelperPaymentInfo;
    private ServiceApiHelper serviceApiHelperPurchaseCredits;
    private ServiceApiHelper serviceApiHelperSampleHistory;
    private ServiceApiHelper serviceApiHelperSendSample;
    private ServiceApiHelper serviceApiHelperGetSample;

    // Collections
    private List<EditText> prospectNameFields;
    /**
     * Rows for the choose-sample list, sorted by Sequence. They come from
     * samples[country][language], or from a flat Samples array when the catalogue has no countries
     * or languages.
     */
    private ArrayList<JSONObject> sentL;
    /**
     * Map from language display name to code, built from the Languages array. It is the instance
     * map, separate from any local list of the same name.
     */
    private HashMap<String, String> languages;
    private List<String> telephoneStrings;
    private List<String> emailStrings;
    /**
     * Sorted country display names behind the country list. The code reads positions in this list
     * and the adapter rows as the same items.
     */
    private ArrayList<String> countriesList = new ArrayList<>();
    private ArrayList<String> languagesList = new ArrayList<>();
    /**
     * Fields for the send request. SampleSKU is set when a sample is picked, and the prospect and
     * address keys are replaced on each onSendReady. A new map is made for each catalogue
     * response.
     */
    private HashMap<String, String> sendInfoMap;
    /**
     * Holds PurchaseCreditId for the credit row the user tapped.
     */
    private HashMap<String, String> purchaseInfoMap;
    /**
     * Items behind the recent list. showSendSampleView and showSamplingView keep them across
     * screen rebuilds, onSampleHistory replaces them all, and updateSentSample replaces a single
     * item.
     */
    private ArrayList<SentSample> sentSamples;

    // Strings
    private String selectedCardBillingState = "";
    /**
     * Applied display names. The temp fields below hold the choice made inside the menu until
     * applySelectedCountryAndLanguage copies them over.
     */
    private String selectedLanguage = "";
    private String selectedCountry = "";
    /**
     * Snapshot of the country and language codes taken each time the choose-sample screen is built
     * with a country and language menu. clearSelectedCountryAndLanguage goes back to it.
     */
    private String defaultCountryCopy = "";
    private String defaultLanguageCopy = "";
    private String tempSelectedLanguage = "";
    private String tempSelectedCountry = "";
    /**
     * Last four characters of the saved-card label. It is shown after CreditCardConfirmSubString
     * on the confirmation screen.
     */
    private String last4Digits = "";
    /**
     * Token of the saved card. showCreditCardInfoV first resets it to empty, then fills it only
     * when the CreditCardInfo view carries one.
     */
    private String paymentToken = "";
    /**
     * Two-digit expiry month picked from the drop-down, for example 01 for January.
     */
    private String selectedExpMonth = "";
    private String sendMsgResponseStr;
    /**
     * Targets for the purchase-credits dialog. onHasCreditPurchase fills them, and the goto button
     * reads them later when it is pressed.
     */
    private String webPage = null;
    private String webPageSubAction = null;
    private String startApp = null;

    // Json Objects & Json Arrays
    private JSONObject samples;
    /**
     * Entry of samples for the selected country, mapping language codes to sample arrays. Its keys
     * are the language list when samplesCountries is absent.
     */
    private JSONObject countrySample;
    /**
     * Entry of samples for the country picked in the menu but not yet applied, used to list its
     * languages.
     */
    private JSONObject tempCountrySample;
    /**
     * Countries and Languages arrays from the catalogue. The country and language menu is built
     * only when both are present.
     */
    private JSONArray sampleCountries;
    private JSONArray sampleLanguages;
    /**
     * The Samples object of the current response, holding settings, States and Views.
     * onGetSampleInfo takes it from a deeper nesting than onGetSample does.
     */
    private JSONObject samplesJSON;
    /**
     * When present, maps each country code to its language codes. The menus are then built from
     * it, and applying a new pair fetches a fresh catalogue instead of reading samples locally.
     */
    private JSONObject samplesCountries = null;
    /**
     * Server default pair. onGetSample and onGetSampleInfo set it back to US and en whenever
     * DefaultCountry or DefaultLanguage is missing.
     */
    private String defaultLanguageAbbr = "en";
    private String defaultCountryAbbr = "US";
    /**
     * Ordered screen names that displayViewsWithOrder indexes with currentViewPos. An empty list
     * closes the fragment on the next navigation.
     */
    private ArrayList<String> views = new ArrayList<>();
    /**
     * Typefaces loaded from the Branding asset paths in onCreateView and passed to the list
     * adapters.
     */
    public Typeface font, fontBold;
    private Address addressPerson;

    /**
     * Creates the fragment with no arguments, so onCreate clears isAlertSample and the normal
     * catalogue flow runs.
     */
    public static SamplesFragment newInstance() {
        return new SamplesFragment();
    }

    /**
     * Stores the four values under keys that onCreate reads back. Any arguments bundle, even one
     * holding nulls, switches the fragment to alert mode.
     */
    public static SamplesFragment newInstance(String sampleSKU, String memberId,String sampleCountry,String sampleLanguage){
        Bundle args = new Bundle();
        args.putString("SampleSKU",sampleSKU);
        args.putString("MemberId",memberId);
        args.putString("SampleCountry",sampleCountry);
        args.putString("SampleLanguage",sampleLanguage);
        SamplesFragment fragment = new SamplesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Alert mode depends only on whether an arguments bundle exists. Because isAlertSample is
     * static, the instance created most recently decides it for every reader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no bundle the four alert fields stay null, which getSampleInfo would send as is.
        // That method is called only in alert mode.
        Bundle bundle = getArguments();
        if (bundle!= null){
            sampleSKU = bundle.getString("SampleSKU",null);
            memberId = bundle.getString("MemberId",null);
            sampleCountry = bundle.getString("SampleCountry",null);
            sampleLanguage = bundle.getString("SampleLanguage",null);
            isAlertSample = true;
        }else {
            isAlertSample = false;
        }
    }

    /**
     * Sets up the toolbar, colours, comparator and keyboard toolbar, then starts one catalogue
     * request. The progress that onProgress shows stays until onGetSample, onGetSampleInfo,
     * showComingSoonView or onFailure calls onReady with the same two views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_samples, container, false);
        // Inflated with no parent because the activity's right menu shows it, not this layout. It
        // is styled here together with the main view.
        rightActionParentView = inflater.inflate(R.layout.view_country_and_language, null);

        // Show progress and set font for container
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);
        containerView = (RelativeLayout) parentView.findViewById(R.id.samplesParentRL);

        // Initializations
        samplingV = null;
        sendOrOfferV = null;
        sendSampleV = null;
        purchaseCreditsV = null;
        creditCardInfoV = null;
        purchaseConfirmV = null;
        chooseSampleV = null;
        selectProspectPage1V = null;
        selectProspectPage2V = null;
        confirmProspectV = null;
        handleBackBtn = false;
        prospectNameFields = new ArrayList<>();
        fieldInFocus = null;
        sendMsgResponseStr = null;
        members = null;
        invitationItem = null;
        isNewProspectDeviceContact = null;
        // The activity field is set in onAttach, which runs before onCreateView, so the asset
        // manager is available here.
        font = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);
        fontBold = Typeface.createFromAsset(activity.getAssets(), Branding.appFontBold);
        fontSize1 = 13;
        fontSize2 = 15;
        fontSize3 = 20;
        purchaseInfoMap = new HashMap<>();
        sendInfoMap = new HashMap<>();
        purchaseRowIndex = 0;
        addressPerson = null;
        displaySampleTitle = null;
        displaySampleUrl = null;
        sampleViews = null;
        sampleCountries = null;
        sampleLanguages = null;


        // Get some views
        View viewParentToolbar = parentView.findViewById(R.id.header);
        View viewNavigationToolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView ivNavigationToolbar = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
        ImageView helpButton = (ImageView) parentView.findViewById(R.id.ButtonHelp);
        TextView tvNextLabel = (TextView) parentView.findViewById(R.id.tv_next_label);
        TextView tvBackLabel = (TextView) parentView.findViewById(R.id.tv_back_label);
        ImageView ivNextIcon = (ImageView) parentView.findViewById(R.id.iv_next_icon);
        ImageView ivBackIcon = (ImageView) parentView.findViewById(R.id.iv_back_icon);
        tvTitle = (TextView) parentView.findViewById(R.id.tv_title);
        txtRightAction = (TextView) parentView.findViewById(R.id.tv_right_action);


        // Set colors
        viewParentToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        viewNavigationToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(ivNavigationToolbar, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(helpButton, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivNextIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivBackIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvNextLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
        tvBackLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

        // Show help button
        parentView.findViewById(R.id.ButtonTouchHelp).setTag(getResources().getInteger(R.integer.HELP_NO_HELP)); // Set the help id
        setHelpButton(parentView);

        // Hide nav toolbar
        showNavToolbar(false);

        // Set nav buttons
        Lib.setNavigationStyles(activity, parentView);
        // The listeners on these two views are installed later, per screen, in
        // displayViewsWithOrder and showComingSoonView.
        nextView = parentView.findViewById(R.id.view_next);
        backView = parentView.findViewById(R.id.view_back);

        // Orders JSON objects by the number stored as text under Sequence. For example, 2 and 10
        // give 2 - 10 = -8, so 2 sorts first, unlike string order.
        jsonArrayComparator = new Comparator<JSONObject>() {
            private static final String KEY_NAME = "Sequence";
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int score1 = 0;
                int score2 = 0;
                try
                {
                    score1 = Integer.valueOf(a.getString(KEY_NAME));
                    score2 = Integer.valueOf(b.getString(KEY_NAME));
                } catch(Exception e)
                {
                    e.printStackTrace();
                    // A missing or non-numeric Sequence on either side makes the pair compare as
                    // equal instead of failing the sort.
                    return 0;
                }
                return score1 - score2;
            }
        };

        // Keyboard Toolbar
        RelativeLayout rlToolbarN = (RelativeLayout) parentView.findViewById(R.id.memberTemplatekeyboardToolbarSearchRL);
        // Keyboard toolbar whose button cycles focus through prospectNameFields, the list that
        // showCreditCardInfoV fills.
        rlToolbarN.setBackgroundColor(Branding.appDefaultColorAlpha50);
        Button rightEntryBtn = (Button) parentView.findViewById(R.id.memberTemplatekeyboardToolbarRightEntryB);
        rightEntryBtn.setTextColor(Branding.appDefaultColor);
        Lib.setGradientDrawableColor(rightEntryBtn, Color.WHITE);
        rightEntryBtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarEntryNextCB();
            }
        });
        // Show the help view the first time
        HelpViewFirstTimeUtil.showHelpView(activity, SamplesFragment.class.getSimpleName(),  null, parentView.findViewById(R.id.ButtonTouchHelp));

        // Alert mode starts at the DEFAULT stage with the pair it was given, so at most one
        // fallback, to US and en, remains in onGetSampleInfo.
        if (isAlertSample){
            selectedCountryAbbr = sampleCountry;
            selectedLanguageAbbr = sampleLanguage;
            whichCountryLanguage = DEFAULT_COUNTRY_LANGUAGE;
            getSampleInfo(whichCountryLanguage);
        }else {

            // Use the saved sample country and language, then the device ones, then the defaults
            if (Globals.getSelectedCountrySample(activity) != null && Globals.getSelectedLanguageSample(activity) != null) {
                // A pair saved by an earlier choose-sample screen comes first, then the device
                // pair, then the defaults. The first two start at the CUSTOM stage, so they can
                // fall back twice.
                selectedCountryAbbr = Globals.getSelectedCountrySample(activity);
                selectedLanguageAbbr = Globals.getSelectedLanguageSample(activity);
                whichCountryLanguage = CUSTOM_COUNTRY_LANGUAGE;
            } else if (Lib.getCountry() != null && !Lib.getCountry().isEmpty() && Lib.getLanguage() != null && !Lib.getLanguage().isEmpty()) {
                selectedCountryAbbr = Lib.getCountry();
                selectedLanguageAbbr = Lib.getLanguage();
                whichCountryLanguage = CUSTOM_COUNTRY_LANGUAGE;
            } else {
                selectedCountryAbbr = defaultCountryAbbr;
                selectedLanguageAbbr = defaultLanguageAbbr;
                whichCountryLanguage = DEFAULT_COUNTRY_LANGUAGE;
            }
            // The result comes back to onGetSample, which either builds the screens or sends this
            // request again with another pair.
            getSample(whichCountryLanguage);
        }

        return parentView;
    }

    /**
     * Keeps the context only when it is a FragmentActivity. The later casts to StartupActivity
     * assume it is that subclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = ((FragmentActivity) context);
        }
    }

    /**
     * Recolours the toolbar images each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refresh Image Colors
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
    }

    /**
     * Stops each helper that exists before the fields are cleared, since their callbacks read
     * those fields. The statics are also cleared because they outlive this instance.
     */
    @Override
    public void onDestroyView() {
        if (serviceApiHelperPaymentInfo != null){
            serviceApiHelperPaymentInfo.stopCall();
        }
        if (serviceApiHelperVerifyAddress != null) {
            serviceApiHelperVerifyAddress.stopCall();
        }
        if (serviceApiHelperPurchaseCredits != null) {
            serviceApiHelperPurchaseCredits.stopCall();
        }
        if (serviceApiHelperSampleHistory != null) {
            serviceApiHelperSampleHistory.stopCall();
        }
        if (serviceApiHelperSendSample != null) {
            serviceApiHelperSendSample.stopCall();
        }
        if (serviceApiHelperGetSample != null) {
            serviceApiHelperGetSample.stopCall();
        }
        ((StartupActivity)activity).clearViewInRightMenu();
        // From here on, both shared statics and instance fields are set to null. A callback or
        // listener that still runs after this point finds null values.
        countries = null;
        states = null;
        jsonArrayComparator = null;
        displaySampleTitle = null;
        displaySampleUrl = null;
        sampleViews = null;
        members = null;
        invitationItem = null;
        isNewProspectDeviceContact = null;
        selectedCountryAbbr = null;
        selectedLanguageAbbr = null;
        samplesJSON = null;
        font = null;
        fontBold = null;
        sentL = null;
        languages = null;
        prospectNameFields = null;
        telephoneStrings = null;
        emailStrings = null;
        countriesList = null;
        languagesList = null;
        purchaseInfoMap = null;
        sendInfoMap = null;
        samples = null;
        countrySample = null;
        tempCountrySample = null;
        sampleCountries = null;
        sampleLanguages = null;
        containerView = null;
        fieldInFocus = null;
        tvTitle = null;
        txtRightAction = null;
        rightActionParentView = null;
        sendOrOfferV = null;
        samplingV = null;
        sendSampleV = null;
        purchaseCreditsV = null;
        creditCardInfoV = null;
        purchaseConfirmV = null;
        chooseSampleV = null;
        selectProspectPage1V = null;
        selectProspectPage2V = null;
        confirmProspectV = null;
        selectedCardBillingState = null;
        selectedLanguage = null;
        selectedCountry = null;
        defaultCountryCopy = null;
        defaultLanguageCopy = null;
        tempSelectedLanguage = null;
        tempSelectedCountry = null;
        last4Digits = null;
        paymentToken = null;
        selectedExpMonth = null;
        sendMsgResponseStr = null;
        webPage = null;
        webPageSubAction = null;
        startApp = null;
        serviceApiHelperVerifyAddress = null;
        serviceApiHelperPaymentInfo = null;
        serviceApiHelperPurchaseCredits = null;
        serviceApiHelperSampleHistory = null;
        serviceApiHelperSendSample = null;
        serviceApiHelperGetSample = null;
        addressPerson = null;
        sendRecentListAdapter = null;
        sendPurchaseCreditsListAdapter = null;
        sendChooseSampleListAdapter = null;
        samplesSendOrOfferListAdapter = null;
        samplesSamplingListAdapter = null;
        adapterCountry = null;
        adapterLanguage = null;
        activity = null;
        views = null;
        parentView = null;
        samplesCountries = null;
        defaultLanguageAbbr = null;
        defaultCountryAbbr = null;
        sampleSKU = null;
        memberId = null;
        sampleCountry = null;
        sampleLanguage = null;
        sendInfoJSON = null;
        containerView = null;
        nextView = null;
        backView = null;
        super.onDestroyView();
    }

    /**
     * Reads the night mode from the current resources rather than from newConfig, and recolours
     * only for the YES or NO values, skipping UNDEFINED.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Refresh colors when the night mode is known
        if (currentNightMode == Configuration.UI_MODE_NIGHT_NO || currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Resets startingPage so that going back does not jump forward again. From position 0 the
     * cursor becomes -1, and displayViewsWithOrder then removes the fragment.
     */
    @Override
    public void onBackPressed() {
        startingPage = 0;
        currentViewPos--;
        displayViewsWithOrder();
    }

    /**
     * Opens the detail fragment for a sent sample and passes it the States object as a string, or
     * an empty string when there is none. The action that comes back is routed to the prospect
     * view, updateSample or cancelSample.
     */
    @Override
    public void onSentSampleViewEdit(SentSample item) {

        // Get samples states if it's available
        String sampleStatesString = "";
        // A samplesJSON of null throws here and is caught, leaving the states string empty.
        try {
            if (samplesJSON.has("States")){
                sampleStatesString = samplesJSON.getJSONObject("States").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SamplesSentDetailFragment fragment = SamplesSentDetailFragment.newInstance(item,sampleStatesString);
        fragment.setListener(new SamplesSentDetailFragment.SamplesSentDetailFragmentListener() {
            @Override
            public void onActionSelected(SentSample item, double credits, SamplesSentDetailFragment.SentSampleAction action) {
                if (action.equals(SamplesSentDetailFragment.SentSampleAction.VIEW_SAMPLE_PROSPECT)){
                    if (activity instanceof StartupActivity){
                        // The prospect id is parsed as an int, and this runs only when the
                        // activity is a StartupActivity.
                        int memberId = Integer.parseInt(item.getProspectMemberId());
                        ((StartupActivity) activity).showMemberDetail(memberId, false);
                    }

                }else if (action.equals(SamplesSentDetailFragment.SentSampleAction.UPDATED_SAMPLE)){
                    updateSample(item);

                }else if (action.equals(SamplesSentDetailFragment.SentSampleAction.CANCELLED_SAMPLE)){
                    cancelSample(item, credits);
                }
            }
        });
        // Added on top of this fragment, so this screen stays in place underneath while the detail
        // is shown.
        FragmentUtil.add(activity,fragment,true);
    }

    /**
     * An updated sample only needs its row replaced in the recent list.
     */
    private void updateSample(SentSample item){
        updateSentSample(item);
    }

    /**
     * Runs only when a recent list exists. A credits value of -1 means the detail fragment has no
     * new balance, so the stored one is kept.
     */
    private void cancelSample(SentSample item, double credits){
        if (sendRecentListAdapter != null) {
            try {
                // Update that sample in the recent sample list
                updateSentSample(item);

                // Update the new credits
                if (credits != -1){
                    // Only the fragment's copy of the balance changes here. The catalogue's
                    // SendSample Credits value still holds the old number.
                    this.credits = credits;
                }

                // Update the sample sent screen to reflect the new credits
                if (sendSampleV != null && containerView != null) {

                    // Found through containerView, so the label updates only while the send-sample
                    // screen is attached. For example, 7.5 formats as 7.5, 3.0 as 3, and 2.456 as
                    // 2.46.
                    TextView creditsTV = (TextView) containerView.findViewById(R.id.sendSampleCredits);
                    String creditsStr = new DecimalFormat("#.##").format(this.credits);
                    creditsTV.setText(creditsStr);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the first item whose history id equals the edited one and replaces it. Without a match
     * the list stays the same, but the adapter is still given the list again.
     */
    private void updateSentSample(SentSample item){
        int index = 0;
        // Expects sentSamples to be non-null. Rows can only be tapped once it has been filled.
        for (index = 0; index < sentSamples.size(); index++) {
            if (sentSamples.get(index).getSampleHistoryId().equals(item.getSampleHistoryId())) {
                sentSamples.set(index, item);
                break;
            }
        }
        if (sendRecentListAdapter != null){
            sendRecentListAdapter.setData(sentSamples);
        }
    }

    // Handle Dark Mode
    private void handleDarkMode(){

        // Change colors
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar)); // Refresh Image Colors
        // Alpha is applied again to both the main view and the menu panel because they are
        // separate view trees.
        StartupActivity.setAlphaToImages((ViewGroup) parentView); // Set some alpha to images
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView); // Set some alpha to images
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        // Only adapters that already exist are refreshed so their rows pick up the new colours.
        // Adapters never built are skipped.
        if (adapterCountry != null){
            adapterCountry.setEnableColorFilterDarkMode(true);
        }
        if (adapterLanguage != null){
            adapterLanguage.setEnableColorFilterDarkMode(true);
        }
        if (sendRecentListAdapter != null){
            sendRecentListAdapter.notifyDataSetChanged();
        }
        if (sendChooseSampleListAdapter != null){
            sendChooseSampleListAdapter.notifyDataSetChanged();
        }
        if (samplesSendOrOfferListAdapter != null){
            samplesSendOrOfferListAdapter.notifyDataSetChanged();
        }
        if (samplesSamplingListAdapter != null) {
            samplesSamplingListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the server's mismatch message followed by the country name for selectedCountryAbbr.
     * For example, the prefix plus Canada when the code is CA and countries maps Canada to CA.
     */
    public static void showAlertForMismatchCountries(FragmentActivity activity){
        try
        {
            // When countries is null or holds no match, the name is empty and the alert shows only
            // the prefix followed by a space.
            String country = getKeyFromValue(countries, selectedCountryAbbr);
            Lib.ShowSimpleAlertDialog(activity, countryShippingMustMatchProduct + " " + country);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reverse lookup, scanning the entries one by one. When several keys share the value, the one
     * reached first in HashMap order is returned. A null or empty map or code, or no match, gives
     * an empty string.
     */
    public static String getKeyFromValue(HashMap<String,String> map, String selectedCountryAbbr) {

        if (map != null && map.size() > 0 && selectedCountryAbbr != null && !selectedCountryAbbr.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getValue().equals(selectedCountryAbbr)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Fetches the send history and renders it into the given screen root. forceRefresh is passed
     * on to the helper, and both failure callbacks end in onFailure.
     */
    private void sampleHistory(final View parent, boolean forceRefresh) {

        // New REST API Sample History
        RequestObject requestObject = new RequestObject(SampleHistoryMessage.create(), 92);
        // Stored in a field so that onDestroyView can stop this call.
        serviceApiHelperSampleHistory = ServiceApiHelper.getInstance(activity);
        serviceApiHelperSampleHistory.enqueue(requestObject, forceRefresh, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject responseObject) {
                onSampleHistory(responseObject, parent);
            }


            @Override
            public void onMsgFailure(String msg) {
                onFailure(msg);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    /**
     * Posts the collected sendInfoMap. The helper's own error alerts are turned off for this call,
     * and failures still go to onFailure, which shows its own alert.
     */
    private void sendSample(HashMap<String, String> hashMap) {

        // New REST API Send Sample
        RequestObject requestObject = new RequestObject(SampleSendMessage.create(hashMap), 91);
        serviceApiHelperSendSample = ServiceApiHelper.getInstance(activity);
        // Disable error alerts
        serviceApiHelperSendSample.enableErrorAlerts(false);
        serviceApiHelperSendSample.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject responseObject) {
                onSendSample(responseObject);
            }


            @Override
            public void onMsgFailure(String msg) {
                onFailure(msg);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    /**
     * Stores the stage first so that later retries and country changes reuse it. The callback
     * passes the stage it was given on to onGetSample.
     */
    private void getSample(int whichCountryLanguage){

        // The forced refresh on the next call lets a retry with a new pair reach the server
        // instead of reusing an earlier response.
        this.whichCountryLanguage = whichCountryLanguage;
        // New REST API Get Samples
        RequestObject requestObject = new RequestObject(SamplesMessage.create(selectedCountryAbbr,selectedLanguageAbbr), 89);
        // Shares this field with getSampleInfo, so onDestroyView stops whichever of the two ran
        // last.
        serviceApiHelperGetSample = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetSample.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject responseObject) {
                onGetSample(responseObject, whichCountryLanguage);
            }

            @Override
            public void onMsgFailure(String msg) {
                onFailure(msg);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    /**
     * Alert variant of getSample. It sends the SKU and member id with the pair, and its result
     * goes to onGetSampleInfo, which has a shorter fallback chain.
     */
    private void getSampleInfo(int whichCountryLanguage){

        // New REST API Get Sample Info
        RequestObject requestObject = new RequestObject(SamplesAlertSendSampleMessage.create(sampleSKU,memberId,selectedCountryAbbr,selectedLanguageAbbr), 107);
        serviceApiHelperGetSample = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetSample.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject responseObject) {
                onGetSampleInfo(responseObject,whichCountryLanguage);
            }

            @Override
            public void onMsgFailure(String msg) {
                onFailure(msg);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    /**
     * Sorts History by Sequence, converts each entry with Gson, and replaces sentSamples
     * completely. An existing adapter is reused and given the new list.
     */
    private void onSampleHistory(JSONObject responseObject, View parent) {
        try {

            // History
            if (responseObject.has("History")) {
                // Without a History key the list and adapter stay as they were, and only
                // RecentLabel, if present, is applied.
                ArrayList<JSONObject> history = Lib.copyToJsonArrayList(responseObject.getJSONArray("History"));
                Collections.sort(history, jsonArrayComparator);

                // Convert json object to item object
                sentSamples = new ArrayList<>();
                for (JSONObject json: history){
                    SentSample item = new Gson().fromJson(json.toString(),SentSample.class);
                    sentSamples.add(item);
                }

                RecyclerView rvSendSampleRecent = (RecyclerView) parent.findViewById(R.id.rv_send_sample_recent);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable verticalDivider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (verticalDivider != null){
                    dividerItemDecoration.setDrawable(verticalDivider);
                }
                rvSendSampleRecent.setHasFixedSize(true);
                rvSendSampleRecent.setLayoutManager(new LinearLayoutManager(activity));
                rvSendSampleRecent.addItemDecoration(dividerItemDecoration);

                // Setting this fragment as the listener when the adapter is created is what routes
                // row taps to onSentSampleViewEdit.
                if (sendRecentListAdapter == null){
                    sendRecentListAdapter = new SamplesSendRecentListAdapter(sentSamples);
                    sendRecentListAdapter.setListener(this);
                }else {
                    sendRecentListAdapter.setData(sentSamples);
                }
                rvSendSampleRecent.setAdapter(sendRecentListAdapter);
            }

            if (responseObject.has("RecentLabel")) {
                TextView recentsTV = (TextView) parent.findViewById(R.id.sendSampleRecentsTV);
                String recentLabel = responseObject.getString("RecentLabel");
                recentsTV.setText(recentLabel);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A Status of 1 means success: an alert is shown, and closing it pops back to
     * MainViewFragment. Any other status, including a missing one read as -1, shows Text when it
     * is not empty.
     */
    private void onSendSample(JSONObject responseObject) {
        try {
            int status = -1;
            if (responseObject.has("Status")) {
                status = responseObject.getInt("Status");
            }
            String text = "";
            if (responseObject.has("Text")) {
                text = responseObject.getString("Text");
            }
            // Removes the progress that onSendReady started before the request was sent.
            Lib.RemoveProgress();
            if (status == 1) {
                String okLabel = LocStringUtil.getString(activity, R.string.OK_LBL_TAG);
                if (text == null) {
                    text = "";
                }
                // Closing the alert removes fragments until MainViewFragment is reached, which
                // ends the whole sample flow.
                Lib.ShowAlertDialog(activity, null, text, okLabel, null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Go back to main view
                        FragmentUtil.removeUntilClassName(activity, "MainViewFragment");
                    }
                });
            } else {
                if (!text.isEmpty()) {
                    Lib.ShowSimpleAlertDialog(activity, text);
                }
            }
            // Checked after the status, so NoCreditsUrl opens in a browser intent whether or not
            // the send succeeded.
            if (responseObject.has("NoCreditsUrl")) {

                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(responseObject.getString("NoCreditsUrl")));
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the catalogue, settles the country and language pair with the fallback chain below,
     * and builds views. Screens are built only once a usable pair is found.
     */
    private void onGetSample(final JSONObject responseObject,int whichCountryLanguage) {

        // New maps so that a SKU or prospect data from an earlier catalogue is not carried over
        // into this one.
        purchaseInfoMap = new HashMap<>();
        sendInfoMap = new HashMap<>();

        try {
            // A response without Samples or Views throws here and ends in the catch, which only
            // logs.
            samplesJSON = responseObject.getJSONObject("Samples");
            sampleViews = samplesJSON.getJSONObject("Views");
            // Check for display samples
            if (sampleViews.has("SendOrOffer")) {
                // SendOrOffer can be an object or an array. Either form can mean that no samples
                // are available, and then a single text screen replaces the flow.
                if (sampleViews.get("SendOrOffer") instanceof JSONObject) {
                    JSONObject sendOrOffer = sampleViews.getJSONObject("SendOrOffer");
                    // Show page that indicates that no samples are available
                    if (sendOrOffer.has("DisplayOnlyText")) {

                        // An empty views list means the next navigation from the text screen
                        // closes the fragment.
                        views = new ArrayList<>();
                        showComingSoonView(sendOrOffer.getString("DisplayOnlyText"));
                        return;
                    }

                } else if (sampleViews.get("SendOrOffer") instanceof JSONArray) {
                    JSONArray sendOrOffer = sampleViews.getJSONArray("SendOrOffer");
                    // Show page that indicates that no samples are available
                    if (sendOrOffer.length() > 0) {
                        // In the array form, a first entry with both Title and Desc is treated as
                        // a text-only notice, and its Desc is shown.
                        JSONObject jsonSample = sendOrOffer.getJSONObject(0);
                        if (jsonSample.has("Title") && jsonSample.has("Desc")) {
                            views = new ArrayList<>();
                            showComingSoonView(jsonSample.getString("Desc"));
                            return;
                        }
                    }
                }
            }

            // Static, so the static mismatch alert can use it. It keeps its earlier value when
            // this response lacks the key.
            if (samplesJSON.has("CountryShippingMustMatchProductMsg")) {
                countryShippingMustMatchProduct = samplesJSON.getString("CountryShippingMustMatchProductMsg");
            }
            // NoCredits greater than 0 marks a customer who sends without credits. That hides the
            // credit labels and purchase button and skips the no-credits dialog.
            if (samplesJSON.has("NoCredits")) {
                isNoCreditsCustomer =  (samplesJSON.getInt("NoCredits") > 0);
            }
            if (samplesJSON.has("Countries")) {
                sampleCountries = samplesJSON.getJSONArray("Countries");
            }
            if (samplesJSON.has("Languages")) {
                sampleLanguages = samplesJSON.getJSONArray("Languages");
            }
            if (samplesJSON.has("SamplesCountries")) {
                samplesCountries = samplesJSON.getJSONObject("SamplesCountries");
            }
            // Reset to US and en when the keys are absent, so defaults from an earlier response do
            // not remain.
            if (samplesJSON.has("DefaultCountry")) {
                defaultCountryAbbr = samplesJSON.getString("DefaultCountry");
            }else{
                defaultCountryAbbr = "US";
            }
            if (samplesJSON.has("DefaultLanguage")) {
                defaultLanguageAbbr = samplesJSON.getString("DefaultLanguage");
            }else{
                defaultLanguageAbbr = "en";
            }

            // Credits default to 0 when SendSample or its Credits key is missing. With a
            // NoCreditMsg present that blocks the choose-sample screen.
            if (sampleViews.has("SendSample") && (sampleViews.getJSONObject("SendSample").has("Credits"))) {
                credits = sampleViews.getJSONObject("SendSample").getDouble("Credits");
            }else{
                credits = 0;
            }
            if (sampleViews.has("ChooseSample") && (sampleViews.getJSONObject("ChooseSample").has("Samples"))) {

                // The country and language pair is settled in up to three steps. If Samples holds
                // the selected pair, it is kept. Otherwise the server's default pair is used, if
                // Samples holds it. Otherwise the request is sent again with the next pair in the
                // chain. CUSTOM_COUNTRY_LANGUAGE moves to the server default, and
                // DEFAULT_COUNTRY_LANGUAGE (or US_COUNTRY_LANGUAGE with another pair) moves to US
                // and en, marked US_COUNTRY_LANGUAGE; a miss on US and en itself ends in an error.
                // Screens are built only once a pair is found, which is why the refetch branches
                // below return early.
                samples = sampleViews.getJSONObject("ChooseSample").getJSONObject("Samples");

                // Check if there are custom country or language else go to default
                if (samples.has(selectedCountryAbbr) && samples.getJSONObject(selectedCountryAbbr).has(selectedLanguageAbbr)) {
                    // Selected country and language are available
                } else if (samples.has(defaultCountryAbbr) && samples.getJSONObject(defaultCountryAbbr).has(defaultLanguageAbbr)) {
                    // Only the selected pair changes here, while the stage is kept, so a later
                    // country apply from the menu still retries from the same stage.
                    selectedCountryAbbr = defaultCountryAbbr;
                    selectedLanguageAbbr = defaultLanguageAbbr;
                } else {
                    if (whichCountryLanguage == CUSTOM_COUNTRY_LANGUAGE){
                        selectedCountryAbbr = defaultCountryAbbr;
                        selectedLanguageAbbr = defaultLanguageAbbr;
                        whichCountryLanguage = DEFAULT_COUNTRY_LANGUAGE;
                    }else if (whichCountryLanguage == DEFAULT_COUNTRY_LANGUAGE || !"US".equals(selectedCountryAbbr) || !"en".equals(selectedLanguageAbbr)) {
                        selectedCountryAbbr = "US";
                        selectedLanguageAbbr = "en";
                        whichCountryLanguage = US_COUNTRY_LANGUAGE;
                    }else {
                        onFailure(null);
                        return;
                    }
                    getSample(whichCountryLanguage);
                    return;
                }
            } else {
                // With no ChooseSample Samples at all, the same stage steps apply, because no pair
                // can be checked in this response.
                if (whichCountryLanguage == CUSTOM_COUNTRY_LANGUAGE){
                    selectedCountryAbbr = defaultCountryAbbr;
                    selectedLanguageAbbr = defaultLanguageAbbr;
                    whichCountryLanguage = DEFAULT_COUNTRY_LANGUAGE;
                }else if (whichCountryLanguage == DEFAULT_COUNTRY_LANGUAGE || !"US".equals(selectedCountryAbbr) || !"en".equals(selectedLanguageAbbr)){
                    selectedCountryAbbr = "US";
                    selectedLanguageAbbr = "en";
                    whichCountryLanguage = US_COUNTRY_LANGUAGE;
                }else {
                    onFailure(null);
                    return;
                }
                getSample(whichCountryLanguage);
                return;
            }

            // For example, when Sampling exists the list is Sampling, SendOrOffer, ChooseSample,
            // SelectProspectPage1. When none of the three keys exists the list stays empty, and
            // displayViewsWithOrder closes the fragment at once.
            views = new ArrayList<>();
            if (sampleViews.has("Sampling")) {
                views.add("Sampling");
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            } else if (sampleViews.has("SendSample")) {
                views.add("SendSample");
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            } else if (sampleViews.has("SendOrOffer")) {
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            }
            // startingPage is not set here, so the normal flow opens at currentViewPos.
            displayViewsWithOrder();

            // Remove progress
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alert variant of onGetSample. It unwraps a deeper response, keeps SendInfo, falls back only
     * once from DEFAULT to US, and sets startingPage so that the flow can open directly on the
     * send step.
     */
    private void onGetSampleInfo(final JSONObject responseObject, int whichCountryLanguage){

        // New maps so that no stale SKU or prospect fields reach this alert send.
        purchaseInfoMap = new HashMap<>();
        sendInfoMap = new HashMap<>();

        try {
            // When any level of the nested path is missing, samplesJSON and sampleViews keep their
            // previous values, and the rest of the method reads those.
            if (responseObject.has("Samples") &&
                    responseObject.getJSONObject("Samples").has("pridaLorApi") && responseObject.getJSONObject("Samples").getJSONObject("pridaLorApi").has("Response") &&
                    responseObject.getJSONObject("Samples").getJSONObject("pridaLorApi").getJSONObject("Response").has("Samples"))
            {
                samplesJSON = responseObject.getJSONObject("Samples").getJSONObject("pridaLorApi").getJSONObject("Response").getJSONObject("Samples");
                if (samplesJSON.has("Views")){
                    sampleViews = samplesJSON.getJSONObject("Views");
                }
                // Stored in the static, where displayViewsWithOrder reads it again for the
                // SelectProspectPage1 step.
                if (responseObject.has("SendInfo")){
                    sendInfoJSON = responseObject.getJSONObject("SendInfo");
                }

            }

            // Check for display samples
            if (sampleViews.has("SendOrOffer")) {
                if (sampleViews.get("SendOrOffer") instanceof JSONObject) {
                    JSONObject sendOrOffer = sampleViews.getJSONObject("SendOrOffer");
                    // Show page that indicates that no samples are available
                    if (sendOrOffer.has("DisplayOnlyText")) {

                        views = new ArrayList<>();
                        showComingSoonView(sendOrOffer.getString("DisplayOnlyText"));
                        return;
                    }

                } else if (sampleViews.get("SendOrOffer") instanceof JSONArray) {
                    JSONArray sendOrOffer = sampleViews.getJSONArray("SendOrOffer");
                    // Show page that indicates that no samples are available
                    if (sendOrOffer.length() > 0) {
                        JSONObject jsonSample = sendOrOffer.getJSONObject(0);
                        if (jsonSample.has("Title") && jsonSample.has("Desc")) {
                            views = new ArrayList<>();
                            showComingSoonView(jsonSample.getString("Desc"));
                            return;
                        }
                    }
                }
            }

            if (samplesJSON.has("CountryShippingMustMatchProductMsg")) {
                countryShippingMustMatchProduct = samplesJSON.getString("CountryShippingMustMatchProductMsg");
            }
            if (samplesJSON.has("NoCredits")) {
                isNoCreditsCustomer =  (samplesJSON.getInt("NoCredits") > 0);
            }
            if (samplesJSON.has("Countries")) {
                sampleCountries = samplesJSON.getJSONArray("Countries");
            }
            if (samplesJSON.has("Languages")) {
                sampleLanguages = samplesJSON.getJSONArray("Languages");
            }
            if (samplesJSON.has("SamplesCountries")) {
                samplesCountries = samplesJSON.getJSONObject("SamplesCountries");
            }
            if (samplesJSON.has("DefaultCountry")) {
                defaultCountryAbbr = samplesJSON.getString("DefaultCountry");
            }else{
                defaultCountryAbbr = "US";
            }
            if (samplesJSON.has("DefaultLanguage")) {
                defaultLanguageAbbr = samplesJSON.getString("DefaultLanguage");
            }else{
                defaultLanguageAbbr = "en";
            }

            // Same credit rule as onGetSample: 0 when SendSample or its Credits key is missing.
            if (sampleViews.has("SendSample") && (sampleViews.getJSONObject("SendSample").has("Credits"))) {
                credits = sampleViews.getJSONObject("SendSample").getDouble("Credits");
            }else{
                credits = 0;
            }
            if (sampleViews.has("ChooseSample") && (sampleViews.getJSONObject("ChooseSample").has("Samples"))) {

                // Rows for the alert pair. If neither the pair nor the server default is present,
                // the single fallback below applies.
                samples = sampleViews.getJSONObject("ChooseSample").getJSONObject("Samples");

                // Check if there are custom country or language else go to default
                if (samples.has(selectedCountryAbbr) && samples.getJSONObject(selectedCountryAbbr).has(selectedLanguageAbbr)) {
                    // Selected country and language are available
                } else if (samples.has(defaultCountryAbbr) && samples.getJSONObject(defaultCountryAbbr).has(defaultLanguageAbbr)) {
                    // The server default replaces the alert's pair when only the default has rows.
                    selectedCountryAbbr = defaultCountryAbbr;
                    selectedLanguageAbbr = defaultLanguageAbbr;
                } else {
                    // Alert requests start at DEFAULT, so the only retry is US and en. From the US
                    // stage, or any other stage, a miss ends in onFailure.
                    if (whichCountryLanguage == DEFAULT_COUNTRY_LANGUAGE){
                        selectedCountryAbbr = "US";
                        selectedLanguageAbbr = "en";
                        whichCountryLanguage = US_COUNTRY_LANGUAGE;
                    }else {
                        onFailure(null);
                        return;
                    }
                    // The retry goes through getSampleInfo again, so the SKU and member id are
                    // sent with US and en.
                    getSampleInfo(whichCountryLanguage);
                    return;
                }
            } else {
                if (whichCountryLanguage == DEFAULT_COUNTRY_LANGUAGE){
                    selectedCountryAbbr = "US";
                    selectedLanguageAbbr = "en";
                    whichCountryLanguage = US_COUNTRY_LANGUAGE;
                }else {
                    onFailure(null);
                    return;
                }
                getSampleInfo(whichCountryLanguage);
                return;
            }

            // Same screen lists as onGetSample, plus a starting page that points at the last
            // entry.
            views = new ArrayList<>();
            if (sampleViews.has("Sampling")) {
                // Index 3 is SelectProspectPage1 in a four-entry list, and index 2 below is the
                // same screen in the three-entry list. With enough credits, an alert opens
                // straight on the send form.
                startingPage = 3;
                views.add("Sampling");
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            } else if (sampleViews.has("SendSample")) {
                startingPage = 3;
                views.add("SendSample");
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            } else if (sampleViews.has("SendOrOffer")) {
                startingPage = 2;
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            }
            // displayViewsWithOrder jumps to startingPage only when credits allow it, otherwise it
            // starts at position 0.
            displayViewsWithOrder();

            // Remove progress
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Error
    private void onFailure(String msg)
    {
        // Ends both kinds of progress, the toolbar one from onProgress and Lib.ShowProgress,
        // before reporting. A null msg comes from HTTP failures and from the fallback chain
        // running out.
        try
        {
            // Remove progress
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));

            Lib.RemoveProgress();
            // When the app is not visible no dialog is shown, and the inherited pendingPop flag is
            // set instead.
            if (NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(activity, msg, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Central navigation step. It decides whether credits allow going on, applies startingPage,
     * and renders views[currentViewPos]. Going past either end clears the shared statics and
     * removes the fragment.
     */
    private void displayViewsWithOrder() {
        int size = views.size();
        // Credits are treated as missing only when the balance is 0 or less, ChooseSample carries
        // a NoCreditMsg, and the customer is not a no-credits customer. A missing ChooseSample
        // also counts as no credits.
        boolean hasCredits = true;
        JSONObject chooseSample = null;

        try {
            chooseSample = sampleViews.getJSONObject("ChooseSample");
            if (((credits <= 0)) && (chooseSample.has("NoCreditMsg")) && (!isNoCreditsCustomer)) {
                hasCredits = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasCredits = false;
        }

        // Example: an alert with a SendSample list and 5 credits jumps to position 3, the send
        // step. With 0 credits and a NoCreditMsg the jump is skipped and the flow stays where it
        // is.
        if (startingPage != 0 && (hasCredits || isNoCreditsCustomer)) { // check to see if we have a credit sample else stay on choose sample view to check noCreditsMsg
            currentViewPos = startingPage;
        }

        // Position -1 after back from the first screen, or size after the last, lands in the else
        // branch and closes the fragment.
        if (currentViewPos >= 0 && currentViewPos < size) {
            String viewName = views.get(currentViewPos);

            TextView tvNext = (TextView) parentView.findViewById(R.id.tv_next_label);
            // Listeners are installed again on every call so that back and next always act on the
            // current cursor.
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentViewPos++;
                    displayViewsWithOrder();
                }
            });

            // In alert mode without credits, the dialog is shown once on arrival at position 0,
            // before that screen is drawn.
            if (isAlertSample && (currentViewPos == 0) && !hasCredits && !isNoCreditsCustomer && !alreadyShownNoCreditsDialog ){
                showNoCreditsDialog(chooseSample);
                alreadyShownNoCreditsDialog = true;
            }

            switch (viewName) {
                case "SendSample":
                    try {

                        showSendSampleView(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "Sampling":
                    try {

                        showSamplingView();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "ChooseSample":
                    try {
                        // Without credits, the dialog is shown and the cursor steps back. The
                        // screen already on display stays, and the next tap checks the credits
                        // again.
                        if (!hasCredits && !isNoCreditsCustomer){
                            showNoCreditsDialog(chooseSample);
                            currentViewPos--;
                        }else {
                            showChooseSamplesView();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;

                case "SelectProspectPage1":

                    // This step opens the send flow as an overlay, then steps the cursor back so
                    // that the choose-sample screen under it is the current position again.
                    try {
                        // If alert sample jump directly to send page
                        if (isAlertSample){
                            // In alert mode the choose-sample screen is built first so that a
                            // screen sits under the overlay. Building it clears SampleSKU, which
                            // showSendView then restores from the SampleSKU in sendInfoJSON when
                            // present.
                            showChooseSamplesView();
                        }
                        showSendView(sendInfoJSON);
                        currentViewPos--;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                break;

                case "SendOrOffer":
                    try {

                        showSendOrOfferView();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }else {
            // Leaving the flow at either end clears the statics that other screens could still be
            // holding, then removes the fragment only if it is on top.
            invitationItem = null;
            members = null;
            isNewProspectDeviceContact = null;
            if (FragmentUtil.amITop(activity,this)){
                FragmentUtil.remove(activity);
            }
        }
    }

    /**
     * Reads the message and both button labels from ChooseSample. A missing label throws and no
     * dialog is shown. The OK button opens the purchase path.
     */
    private void showNoCreditsDialog(JSONObject chooseSample){
        try
        {
            // Show Alert for Credits
            final String noCreditMsg = chooseSample.getString("NoCreditMsg");
            final String okLabel = chooseSample.getString("NoCreditOKLabel");
            final String cancelLabel = chooseSample.getString("NoCreditCancelLabel");

            Lib.ShowAlertDialog(activity, null, noCreditMsg, okLabel, cancelLabel, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Lib.ShowAlertDialog stores the dialog in the tag of the clicked view, and
                    // each button handler dismisses it through that tag.
                    Dialog dialog = (Dialog) view.getTag();
                    dialog.cancel();

                    // Show Payment Info View
                    showPurchaseCreditsView();
                }
            }, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Dialog dialog = (Dialog) view.getTag();
                    dialog.cancel();
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Swaps a 5 dp negative bottom margin between the two toolbars, so only one of them overlaps
     * the content, depending on whether the navigation bar is shown.
     */
    public void showNavToolbar(boolean show){
        View navToolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        RelativeLayout toolbar = (RelativeLayout) parentView.findViewById(R.id.toolbar);
        LinearLayout top_toolbar = (LinearLayout) parentView.findViewById(R.id.top_toolbar);
        ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        ViewGroup.MarginLayoutParams topToolbarParams = (ViewGroup.MarginLayoutParams) top_toolbar.getLayoutParams();

        if (show){
            toolbarParams.bottomMargin = 0;
            topToolbarParams.bottomMargin = -Lib.converDpToPixel(activity, 5);
            navToolbar.setVisibility(View.VISIBLE);
        }else{
            toolbarParams.bottomMargin = -Lib.converDpToPixel(activity, 5);
            topToolbarParams.bottomMargin = 0;
            navToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Always makes the title visible, even when the text is empty.
     */
    public void setTitleToolbar(String title){
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
    }

    /**
     * INVISIBLE keeps the button's space in the layout. A null or empty text keeps the label that
     * was set before.
     */
    public void showNextButton(boolean show, String text){
        try {
            if (show){
                nextView.setVisibility(View.VISIBLE);
            }else {
                nextView.setVisibility(View.INVISIBLE);
            }
            if (text != null && text.length() > 0){
                TextView tvNext = (TextView) parentView.findViewById(R.id.tv_next_label);
                tvNext.setText(text);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same visibility rules as showNextButton, applied to the back control and its label.
     */
    public void showBackButton(boolean show, String text){
        try {
            if (show){
                backView.setVisibility(View.VISIBLE);
            }else {
                backView.setVisibility(View.INVISIBLE);
            }
            if (text != null && text.length() > 0){
                TextView tvBack = (TextView) parentView.findViewById(R.id.tv_back_label);
                tvBack.setText(text);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Text-only screen for a catalogue without samples. The caller has already emptied views, so
     * back moves the cursor out of range and closes the fragment.
     */
    void showComingSoonView(String text){
        try {
            containerView.removeAllViews();
            showNavToolbar(true);
            showNextButton(false, null);
            showBackButton(true, null);
            View view = LayoutInflater.from(activity).inflate(R.layout.view_samples_coming_soon, null);

            containerView.addView(view);

            StartupActivity.setFontForContainer((ViewGroup) view); // set font to view
            StartupActivity.setAlphaToImages((ViewGroup) view); // set some alpha to images
            parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);

            TextView tvComingSoon = (TextView) view.findViewById(R.id.tv_coming_soon);
            tvComingSoon.setText(text);

            // The back listener is installed here because this path never reaches
            // displayViewsWithOrder.
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // Ends the toolbar progress itself, since onGetSample and onGetSampleInfo return
            // before their own onReady.
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The array form of SendOrOffer is the list of rows itself. The object form holds the rows
     * under Views, together with Title and SubTitle. Rows are sorted by Sequence before the
     * adapter gets them.
     */
    void showSendOrOfferView(){
        try {
            containerView.removeAllViews();

            JSONObject sendOrOfferJSON = null;
            JSONArray sendOrOfferJSONArray = null;
            ArrayList<JSONObject> sendOrOffer = null;

            if (sampleViews.has("SendOrOffer")) {
                if (sampleViews.get("SendOrOffer") instanceof JSONArray){
                    sendOrOfferJSONArray = sampleViews.getJSONArray("SendOrOffer");
                }else {
                    sendOrOfferJSON = sampleViews.getJSONObject("SendOrOffer");
                }
            }
            // When both forms are present only one of them is set, because the array check above
            // wins.
            if (sendOrOfferJSONArray != null){
                sendOrOffer = Lib.copyToJsonArrayList(sendOrOfferJSONArray);
            }
            if (sendOrOfferJSON != null){
                sendOrOffer = Lib.copyToJsonArrayList(sendOrOfferJSON.getJSONArray("Views"));
            }
            Collections.sort(sendOrOffer, jsonArrayComparator);

            showNavToolbar(false);
            showNextButton(false, null);
            if (sendOrOfferJSON != null && sendOrOfferJSON.has("Title")) {
                setTitleToolbar(sendOrOfferJSON.getString("Title"));
            }else {
                setTitleToolbar("");
            }
            sendOrOfferV = LayoutInflater.from(activity).inflate(R.layout.view_samples_send_or_offer, null);
            containerView.addView(sendOrOfferV);

            StartupActivity.setFontForContainer((ViewGroup) sendOrOfferV); // set font to view
            StartupActivity.setAlphaToImages((ViewGroup) sendOrOfferV); // set some alpha to images

            showNavToolbar(true);
            showNextButton(false, null);
            showBackButton(true, null);

            // Credits Label
            TextView tvCreditsLabel = (TextView) sendOrOfferV.findViewById(R.id.samples_sendoroffer_credits_tv);
            // The credit line appears only for the object form and for customers with credits. For
            // example, 4 credits with the SubTitle " credits left" shows "4 credits left".
            if (!isNoCreditsCustomer && sendOrOfferJSON != null) {
                String subTitle = "";
                if (sendOrOfferJSON.has("SubTitle")){
                    subTitle = sendOrOfferJSON.getString("SubTitle");
                }
                String creditsStr = new DecimalFormat("#.##").format(credits);
                tvCreditsLabel.setText(String.format(Locale.getDefault(), "%s%s", creditsStr, subTitle));
            } else {
                tvCreditsLabel.setVisibility(View.GONE);
            }

            parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);

            // Send or Offer List
            RecyclerView rvSendOrOffer = (RecyclerView) sendOrOfferV.findViewById(R.id.rv_samples_send_or_offer);
            rvSendOrOffer.setHasFixedSize(true);
            rvSendOrOffer.setLayoutManager(new LinearLayoutManager(activity));
            // The send row advances the cursor to ChooseSample. The offer row leaves the sequence
            // and opens the media grid.
            samplesSendOrOfferListAdapter = new SamplesSendOrOfferListAdapter(sendOrOffer, font, fontSize2, new SamplesSendOrOfferListAdapter.OnSamplesSendOrOfferListener() {
                @Override
                public void onSendSampleSelected() {
                    currentViewPos++;
                    displayViewsWithOrder();
                }

                @Override
                public void onOfferSampleSelected(String url, String syncFilename, String offerTitle) {
                    showOfferSampleView(url, offerTitle);
                }
            });
            rvSendOrOffer.setAdapter(samplesSendOrOfferListAdapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Merges Sents into sentSamples, builds the credits header and the two action buttons, and
     * shows the recent list. The history is fetched only when there is no local list.
     */
    void showSendSampleView(boolean forceRefresh){
        try {
            containerView.removeAllViews();

            JSONObject sendSampleJSON = sampleViews.getJSONObject("SendSample");

            // When Sents is missing or fails to parse, sentSamples is set to null, and the history
            // request further down fills the list.
            try {
                ArrayList<JSONObject> sent = Lib.copyToJsonArrayList(sendSampleJSON.getJSONArray("Sents"));
                Collections.sort(sent, jsonArrayComparator);

                // The first visit converts every entry. Later visits add only items the list does
                // not already contain, as decided by SentSample.equals.
                if (sentSamples == null) {
                    sentSamples = new ArrayList<>();
                    for (JSONObject json : sent) {
                        SentSample item = new Gson().fromJson(json.toString(), SentSample.class);
                        sentSamples.add(item);
                    }
                } else {
                    for (JSONObject json : sent) {
                        SentSample item = new Gson().fromJson(json.toString(), SentSample.class);
                        if (!sentSamples.contains(item)) {
                            sentSamples.add(item);
                            // Sorts by numeric history id with the larger id first. For example,
                            // ids 12 and 9 give 9 - 12 = -3, so 12 sorts first. A non-numeric id
                            // makes the pair compare as equal.
                            Collections.sort(sentSamples, new Comparator<SentSample>() {
                                @Override
                                public int compare(SentSample t0, SentSample t1) {
                                    int score1 = 0;
                                    int score2 = 0;
                                    try {
                                        score1 = Integer.valueOf(t1.getSampleHistoryId());
                                        score2 = Integer.valueOf(t0.getSampleHistoryId());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return 0;
                                    }
                                    return score1 - score2;
                                }
                            });
                        }
                    }
                }
            } catch (Exception e){
                sentSamples = null;
            }

            showNavToolbar(true);
            showNextButton(false, null);
            showBackButton(false, null);

            sendSampleV = LayoutInflater.from(activity).inflate(R.layout.view_samples_send_sample, null);
            containerView.addView(sendSampleV);

            StartupActivity.setFontForContainer((ViewGroup) sendSampleV); // set font to view
            StartupActivity.setAlphaToImages((ViewGroup) sendSampleV); // set some alpha to images

            TextView creditsTV = (TextView) sendSampleV.findViewById(R.id.sendSampleCredits);

            parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);
            setTitleToolbar(LocStringUtil.getString(activity, R.string.SAMPLE_LBL_TAG));

            View llTitle = sendSampleV.findViewById(R.id.ll_title);
            // Customers without credits see neither the balance heading nor, further down, the
            // purchase button.
            if (!isNoCreditsCustomer) {

                creditsTV.setTextSize(fontSize2);
                String creditsStr = new DecimalFormat("#.##").format(credits);
                String creditsLabel = sendSampleJSON.getString("CreditsLabel");
                creditsTV.setText(creditsStr);
                TextView creditsLabelTV = (TextView) sendSampleV.findViewById(R.id.sendSampleCreditsLabel);
                creditsLabelTV.setText(creditsLabel);
                llTitle.setVisibility(View.VISIBLE);
            } else {
                llTitle.setVisibility(View.GONE);
            }

            // Load the button images
            ImageView purchaseImageView = (ImageView) sendSampleV.findViewById(R.id.sendSamplePurchaseIV);
            // Server images are loaded from their URL and tinted with the brand colour. The local
            // fallback drawables are loaded without a tint.
            if (sendSampleJSON.has("PurchaseButtonImage")) {

                Lib.loadImage(purchaseImageView,sendSampleJSON.getString("PurchaseButtonImage"));
                ImageViewCompat.setImageTintList(purchaseImageView, ColorStateList.valueOf(Branding.appDefaultColorDark));
            } else {
                Picasso.get().load(R.drawable.samples_view_icon_purchase).into(purchaseImageView);
            }

            ImageView sendImageView = (ImageView) sendSampleV.findViewById(R.id.sendSampleSendIV);
            if (sendSampleJSON.has("SendButtonImage")) {

                Lib.loadImage(sendImageView,sendSampleJSON.getString("SendButtonImage"));
                ImageViewCompat.setImageTintList(sendImageView, ColorStateList.valueOf(Branding.appDefaultColorDark));
            } else {
                Picasso.get().load(R.drawable.samples_view_icon_send_sample).into(sendImageView);
            }

            TextView purchaseTV = (TextView) sendSampleV.findViewById(R.id.sendSamplePurchaseTV);
            // These labels arrive with escaped line breaks that jsonNewLineToNewLine turns into
            // real ones. A missing key throws and the rest of the screen is not built.
            String purchaseLabel = Lib.jsonNewLineToNewLine(sendSampleJSON.getString("PurchaseButtonLabel"));
            purchaseTV.setText(purchaseLabel);

            TextView sendTV = (TextView) sendSampleV.findViewById(R.id.sendSampleSendTV);
            String sendLabel = Lib.jsonNewLineToNewLine(sendSampleJSON.getString("SendButtonLabel"));
            sendTV.setText(sendLabel);

            TextView recentsTV = (TextView) sendSampleV.findViewById(R.id.sendSampleRecentsTV);
            String recentLabel = sendSampleJSON.getString("RecentLabel");
            recentsTV.setText(recentLabel);

            RelativeLayout purchaseRL = (RelativeLayout) sendSampleV.findViewById(R.id.sendSamplePurchaseRL);
            if (!isNoCreditsCustomer){
                purchaseRL.setVisibility(View.VISIBLE);
                purchaseRL.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        showPurchaseCreditsView();
                    }
                });
            }else {
                purchaseRL.setVisibility(View.GONE);
            }

            RelativeLayout sendRL = (RelativeLayout) sendSampleV.findViewById(R.id.sendSampleSendRL);
            // Advances the cursor to the next entry in views, which is SendOrOffer in both lists
            // that contain SendSample.
            sendRL.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    currentViewPos++;
                    displayViewsWithOrder();
                }
            });

            // Create and set Recent Adapter
            if (sentSamples != null){
                // A new RecyclerView comes with each inflated screen, so adding the divider here
                // puts only one decoration on it.
                RecyclerView rvSendSampleRecent = (RecyclerView) sendSampleV.findViewById(R.id.rv_send_sample_recent);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable verticalDivider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (verticalDivider != null){
                    dividerItemDecoration.setDrawable(verticalDivider);
                }
                rvSendSampleRecent.setHasFixedSize(true);
                rvSendSampleRecent.setLayoutManager(new LinearLayoutManager(activity));
                rvSendSampleRecent.addItemDecoration(dividerItemDecoration);

                if (sendRecentListAdapter == null){
                    sendRecentListAdapter = new SamplesSendRecentListAdapter(sentSamples);
                    sendRecentListAdapter.setListener(this);
                }else {
                    sendRecentListAdapter.setData(sentSamples);
                }

                rvSendSampleRecent.setAdapter(sendRecentListAdapter);
            }else {
                // Without local data the history request fills this screen's list when its
                // response arrives.
                sampleHistory(sendSampleV, forceRefresh);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any earlier pick, then builds the sample list. When the catalogue has Countries and
     * Languages it also sets up the country and language menu, saves the pair, and loads states
     * for the country.
     */
    void showChooseSamplesView(){
        try {
            containerView.removeAllViews();

            JSONObject chooseSampleJSON = sampleViews.getJSONObject("ChooseSample");

            displaySampleTitle = null;
            displaySampleUrl = null;
            // Removing the SKU stops a sample picked before from being sent unless a row is picked
            // again.
            sendInfoMap.remove("SampleSKU");

            showNavToolbar(true);
            showNextButton(false, null);

            // Country & Language
            View rightActionLayout = parentView.findViewById(R.id.ll_right_action);
            ImageViewCompat.setImageTintList((ImageView) parentView.findViewById(R.id.iv_right_action), ColorStateList.valueOf(Branding.appDefaultColorDark));

            // Choose Sample Options View
            chooseSampleV = LayoutInflater.from(activity).inflate(R.layout.view_samples_choose_sample, null);
            containerView.addView(chooseSampleV);

            StartupActivity.setFontForContainer((ViewGroup) chooseSampleV); // set font to view
            StartupActivity.setAlphaToImages((ViewGroup) chooseSampleV); // set some alpha to images

            if (sampleCountries != null && sampleLanguages != null) {

                try
                {
                    samples = chooseSampleJSON.getJSONObject("Samples");
                    // Snapshot for clearSelectedCountryAndLanguage. The pair is also saved, so
                    // onCreateView starts from it next time.
                    defaultCountryCopy = selectedCountryAbbr.trim();
                    defaultLanguageCopy = selectedLanguageAbbr.trim();
                    Globals.setSelectedCountrySample(activity, selectedCountryAbbr);
                    Globals.setSelectedLanguageSample(activity, selectedLanguageAbbr);
                    countrySample = samples.getJSONObject(selectedCountryAbbr);
                    // Rows come from samples[country][language]. Any missing level leaves an empty
                    // list instead of aborting the screen.
                    sentL = Lib.copyToJsonArrayList(countrySample.getJSONArray(selectedLanguageAbbr));
                    Collections.sort(sentL, jsonArrayComparator);
                } catch (Exception e)
                {
                    sentL = new ArrayList<>();
                }

                // Country & Language
                countries = getHashMap(sampleCountries);
                // Rebuilt on every visit from the current catalogue arrays.
                languages = getHashMap(sampleLanguages);
                JSONObject statesJSON = samplesJSON.getJSONObject("States");
                 // The States entry for a country can be a plain string. Only an object with a
                 // States array produces a map, otherwise the map is empty.
                 if (statesJSON.has(selectedCountryAbbr) && !(statesJSON.get(selectedCountryAbbr) instanceof String)){
                    JSONArray statesJS = samplesJSON.getJSONObject("States").getJSONObject(selectedCountryAbbr).getJSONArray("States");
                    Lib.copyToJsonArrayList(statesJS);
                    states = getHashMap(statesJS);
                } else {
                     states = new HashMap<>();
                 }

                // With samplesCountries the country names come from its keys. Otherwise every name
                // in countries is listed. The list is then sorted alphabetically.
                if (samplesCountries != null){
                    countriesList = getCountriesFromSaplesCountries();
                }else {
                    countriesList = getKeysFromHashMap(countries);
                }
                Collections.sort(countriesList);
                // Display names of the applied pair, copied into the temp fields so that an
                // unapplied menu choice starts equal to them.
                selectedCountry = getKeyFromValue(countries, selectedCountryAbbr);

                if (samplesCountries != null){
                    languagesList = getLanguagesFromSaplesCountries(selectedCountryAbbr);
                }else {
                    languagesList = getLanguagesForCountry(countrySample);
                }
                selectedLanguage = getKeyFromValue(languages, selectedLanguageAbbr);
                tempSelectedCountry = selectedCountry;
                tempSelectedLanguage = selectedLanguage;

                LinearLayout llCountry = (LinearLayout) rightActionParentView.findViewById(R.id.ll_country);
                LinearLayout llLanguage = (LinearLayout) rightActionParentView.findViewById(R.id.ll_language);
                RelativeLayout rlSelectedCountry = (RelativeLayout) rightActionParentView.findViewById(R.id.rl_selected_country);
                RelativeLayout rlSelectedLanguage = (RelativeLayout) rightActionParentView.findViewById(R.id.rl_selected_language);
                View ivSelectedCountry = rightActionParentView.findViewById(R.id.iv_selected_country);
                View ivSelectedLanguage = rightActionParentView.findViewById(R.id.iv_selected_language);
                RecyclerView rvCountry = (RecyclerView) rightActionParentView.findViewById(R.id.rv_country);
                RecyclerView rvLanguage = (RecyclerView) rightActionParentView.findViewById(R.id.rv_language);
                final TextView tvSelectedCountry = (TextView) rightActionParentView.findViewById(R.id.tv_selected_country);
                final TextView tvSelectedLanguage = (TextView) rightActionParentView.findViewById(R.id.tv_selected_language);

                rvCountry.setVisibility(View.GONE);
                rvLanguage.setVisibility(View.GONE);

                rightActionLayout.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        openCountryLanguageMenu();
                    }
                });

                // The menu entry appears only when there is something to choose. For example, one
                // country with three languages hides the country row and shows the language row.
                if (languagesList.size() > 1 || countriesList.size() > 1) {
                    rightActionLayout.setVisibility(View.VISIBLE);
                    if (countriesList.size() > 1){
                        llCountry.setVisibility(View.VISIBLE);
                        tvSelectedCountry.setText(selectedCountry);
                    }else {
                        llCountry.setVisibility(View.GONE);
                    }
                    if (languagesList.size() > 1){
                        tvSelectedLanguage.setText(selectedLanguage);
                    }else {
                        llLanguage.setVisibility(View.GONE);
                    }

                    // All three branches produce the same "country | language" header.
                    if (languagesList.size() > 1 && countriesList.size() > 1){
                        txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                    }else if (languagesList.size() > 1){
                        txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                    }else if (countriesList.size() > 1){
                        txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                    }

                }else {
                    rightActionLayout.setVisibility(View.GONE);
                }

                if (countriesList != null && countriesList.size() > 1){
                    // Create and assign an adapter to the recycler view
                    DividerItemDecoration itemDecorationCountry = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                    Drawable divider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
                    if (divider != null){
                        itemDecorationCountry.setDrawable(divider);
                    }
                    rvCountry.setHasFixedSize(true);
                    rvCountry.setLayoutManager(new LinearLayoutManager(activity));
                    // Position of the applied country in the sorted list, or -1 when it is absent,
                    // in which case no row is marked selected.
                    int posCountry = countriesList.indexOf(selectedCountry);
                    adapterCountry = new SelectableListAdapter(countriesList, null, null, posCountry);
                    adapterCountry.setLeftMargin(Lib.converDpToPixel(activity, 70));
                    adapterCountry.setEnableColorFilterDarkMode(true);
                    // Picking a country rebuilds the language list for it. The current language
                    // name is kept if offered, otherwise the first entry is taken, or an empty
                    // string when there is none. Then the country list is collapsed.
                    adapterCountry.setListener(new SelectableListAdapter.OnItemClickListener()
                    {
                        @Override
                        public void onItemClicked(int pos, int action)
                        {
                            try
                            {
                                adapterCountry.setSelectedPos(pos);
                                tempSelectedCountry = countriesList.get(pos);
                                TextView tvSelectedCountry = (TextView) rightActionParentView.findViewById(R.id.tv_selected_country);
                                TextView tvSelectedLanguage = (TextView) rightActionParentView.findViewById(R.id.tv_selected_language);

                                String countryAbbr = null;
                                if (countries != null){
                                    countryAbbr = countries.get(tempSelectedCountry);
                                }

                                if (countryAbbr != null) {

                                    // The language source matches the one used to build the
                                    // screen: samplesCountries when present, else the keys of that
                                    // country's object in samples.
                                    if (samplesCountries != null){
                                        languagesList = getLanguagesFromSaplesCountries(countryAbbr);
                                    }else {
                                        tempCountrySample = samples.getJSONObject(countryAbbr);
                                        languagesList = getLanguagesForCountry(tempCountrySample);
                                    }

                                    if (languagesList.contains(tempSelectedLanguage)) {
                                        tempSelectedLanguage = tempSelectedLanguage;
                                    } else {
                                        String osIdStr = getKeyFromValue(languages, tempSelectedLanguage);

                                        if (languagesList.contains(osIdStr)) {
                                            tempSelectedLanguage = osIdStr;
                                        } else {
                                            if (languagesList.size() > 0) {
                                                tempSelectedLanguage = languagesList.get(0);
                                            } else {
                                                tempSelectedLanguage = "";
                                            }
                                        }
                                    }

                                    int posLanguage = languagesList.indexOf(tempSelectedLanguage);

                                    // The language adapter exists only when the first country
                                    // offered more than one language, so the check is needed here.
                                    if (adapterLanguage != null) {
                                        adapterLanguage.setItems(languagesList, null, null);
                                        adapterLanguage.setEnableColorFilterDarkMode(true);
                                        adapterLanguage.setSelectedPos(posLanguage);
                                    }

                                    if (tempSelectedCountry != null) {
                                        tvSelectedCountry.setText(tempSelectedCountry);
                                    }

                                    if (tempSelectedLanguage != null) {
                                        tvSelectedLanguage.setText(tempSelectedLanguage);
                                    }
                                }
                                // Clicking the header toggles the expanded list, which closes it
                                // after a pick.
                                rlSelectedCountry.performClick();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    rvCountry.addItemDecoration(itemDecorationCountry);
                    rvCountry.setAdapter(adapterCountry);

                    // Disables the scroll for the recycler view
                    ViewCompat.setNestedScrollingEnabled(rvCountry, false);
                }

                // Built only for more than one language. Picking a language updates the temp name
                // and the header labels, then collapses the list. Nothing is applied until the
                // menu's action runs.
                if (languagesList != null && languagesList.size() > 1){

                    // Create and assign an adapter to the recycler view
                    DividerItemDecoration itemDecorationLanguage = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                    Drawable divider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
                    if (divider != null){
                        itemDecorationLanguage.setDrawable(divider);
                    }
                    rvLanguage.setLayoutManager(new LinearLayoutManager(activity));
                    // Index of the applied language name. A name not in the list gives -1 and no
                    // row is marked.
                    int posLanguage = languagesList.indexOf(selectedLanguage);
                    adapterLanguage = new SelectableListAdapter(languagesList, null, null, posLanguage);
                    adapterLanguage.setLeftMargin(Lib.converDpToPixel(activity, 70));
                    adapterLanguage.setListener(new SelectableListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClicked(int pos, int action) {
                            adapterLanguage.setSelectedPos(pos);
                            tempSelectedLanguage = languagesList.get(pos);

                            TextView tvSelectedCountry = (TextView) rightActionParentView.findViewById(R.id.tv_selected_country);
                            TextView tvSelectedLanguage = (TextView) rightActionParentView.findViewById(R.id.tv_selected_language);
                            if (tempSelectedCountry != null) {
                                tvSelectedCountry.setText(tempSelectedCountry);
                            }

                            if (tempSelectedLanguage != null) {
                                tvSelectedLanguage.setText(tempSelectedLanguage);
                            }
                            rlSelectedLanguage.performClick();

                        }
                    });
                    rvLanguage.addItemDecoration(itemDecorationLanguage);
                    rvLanguage.setAdapter(adapterLanguage);

                    // Disables the scroll for the recycler view
                    ViewCompat.setNestedScrollingEnabled(rvLanguage, false);
                }

                // Each header toggles its list and turns its arrow. Without an adapter the header
                // does nothing, so a single-entry list never opens.
                rlSelectedCountry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adapterCountry != null) {
                            isSelectedCountryListExpanded = !isSelectedCountryListExpanded;
                            if (isSelectedCountryListExpanded) {
                                animateExpand(ivSelectedCountry);
                            } else {
                                animateCollapse(ivSelectedCountry);
                            }
                            rvCountry.setVisibility(isSelectedCountryListExpanded ? View.VISIBLE : View.GONE);
                            rvCountry.scheduleLayoutAnimation();
                            rvCountry.invalidate();
                        }
                    }
                });

                rlSelectedLanguage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adapterLanguage != null) {
                            isSelectedLanguageListExpanded = !isSelectedLanguageListExpanded;
                            if (isSelectedLanguageListExpanded) {
                                animateExpand(ivSelectedLanguage);
                            } else {
                                animateCollapse(ivSelectedLanguage);
                            }
                            rvLanguage.setVisibility(isSelectedLanguageListExpanded ? View.VISIBLE : View.GONE);
                            rvLanguage.scheduleLayoutAnimation();
                            rvLanguage.invalidate();
                        }
                    }
                });

            }else {
                // Without country and language data the menu is hidden, and the rows come from a
                // flat Samples array under ChooseSample.
                rightActionLayout.setVisibility(View.GONE);
                try
                {
                    ArrayList<JSONObject> sentList = Lib.copyToJsonArrayList(chooseSampleJSON.getJSONArray("Samples"));
                    Collections.sort(sentList, jsonArrayComparator);
                    sentL = sentList;
                } catch (Exception e)
                {
                    sentL = new ArrayList<>();
                }
            }

            // Back is shown here because this screen sits in the middle of the sequence.
            showBackButton(true,null);
            TextView title = (TextView) chooseSampleV.findViewById(R.id.sendSampleChooseSampleTitleTV);
            title.setText(chooseSampleJSON.getString("Title"));

            RecyclerView rvSendSample = (RecyclerView) chooseSampleV.findViewById(R.id.rv_samples_choose_sample);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable divider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
            // A plain divider only when there is more than one row, otherwise the transparent one
            // from the line above is kept.
            if (sentL.size() > 1){
                divider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
            }
            if (divider != null){
                dividerItemDecoration.setDrawable(divider);
            }
            rvSendSample.setHasFixedSize(true);
            rvSendSample.setLayoutManager(new LinearLayoutManager(activity));
            rvSendSample.addItemDecoration(dividerItemDecoration);
            // Picking a sample records its title, URL and SKU, then advances to
            // SelectProspectPage1, which opens the send overlay.
            sendChooseSampleListAdapter = new SamplesSendChooseSampleListAdapter(activity, sentL, font, new SamplesSendChooseSampleListAdapter.SamplesSendChooseSampleListAdapterListener() {
                @Override
                public void onSampleSelected(String SKU, String displayTitle, String displayUrl) {

                    displaySampleTitle = displayTitle;
                    displaySampleUrl = displayUrl;
                    sendInfoMap.put("SampleSKU", SKU);
                    currentViewPos++;
                    displayViewsWithOrder();
                }
            });
            rvSendSample.setAdapter(sendChooseSampleListAdapter);
             sendInfoMap.remove("SampleSKU");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTransferView() {
    }


    /**
     * Opens the media grid over this fragment. When it closes, every screen reference is dropped
     * and the sequence starts again at position 0.
     */
    void showOfferSampleView(String sendOrOfferUrl, String sample){

        parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);
        MediaGridFragment fragment = MediaGridFragment.newInstance(sendOrOfferUrl, null, sample, LocStringUtil.getString(activity, R.string.OFFER_SAMPLE_LBL_TAG), null, true);
        fragment.setListener(new MediaGridFragment.MediaGridViewListener() {
            @Override
            public void onClosedView() {
                // Ending at position 0 with the screens cleared puts the user back on the first
                // screen, drawn fresh.
                containerView.removeAllViews();
                confirmProspectV = null;
                selectProspectPage2V = null;
                selectProspectPage1V = null;
                chooseSampleV = null;
                sendSampleV = null;
                sendOrOfferV = null;
                currentViewPos = 0;
                displayViewsWithOrder();
                Lib.RemoveProgress();
            }
        });

        FragmentUtil.add(activity, fragment, true);
    }

    /**
     * Describes the three send pages, prospect entry, address and confirmation, and hands them to
     * Lib.showSendView. onSendReady then turns the result into sendInfoMap and posts it.
     */
    void showSendView(JSONObject sampleInfo){

        JSONObject jsonPage1V = null;
        JSONObject jsonPage2V = null;
        JSONObject jsonConfirmProspectV = null;
        // Page index 0 by default. Prefilled send info starts the overlay on the third page, the
        // confirmation page.
        int startPage = 0;
        try
        {
            // Page 1
            jsonPage1V = new JSONObject();
            // Both prospect pages carry the selected country so that they can work with the
            // sample's country.
            jsonPage1V.put("memberTemplateViewType", Types.SendType.NONE.getValue());
            jsonPage1V.put("SampleSelectedCountry", selectedCountryAbbr);

            // Page 2
            jsonPage2V = new JSONObject();
            jsonPage2V.put("SelectProspectPage2", sampleViews.getJSONObject("SelectProspectPage2"));
            jsonPage2V.put("SampleSelectedCountry", selectedCountryAbbr);

            // Confirm Prospect
            jsonConfirmProspectV = new JSONObject();
            jsonConfirmProspectV.put("ConfirmProspect", sampleViews.getJSONObject("ConfirmProspect"));
            // The consent flag is added only when SHOW_PROSPECT_CONSENT is exactly 1.
            if (samplesJSON != null && samplesJSON.has("SHOW_PROSPECT_CONSENT") && samplesJSON.getInt("SHOW_PROSPECT_CONSENT") == 1){
                jsonConfirmProspectV.put("showProspectConsent", true);
            }
            // Prefilled send info supplies the title, URL and SKU, so an alert send needs no row
            // to be picked.
            if (sampleInfo != null){
                jsonConfirmProspectV.put("sendInfo", sampleInfo);
                startPage = 2;
                if (sampleInfo.has("SampleTitle")){
                    displaySampleTitle = sampleInfo.getString("SampleTitle");
                }
                if (sampleInfo.has("SampleUrl")){
                    displaySampleUrl = sampleInfo.getString("SampleUrl");
                }
                if (sampleInfo.has("SampleSKU")){
                    sendInfoMap.put("SampleSKU", sampleInfo.getString("SampleSKU"));
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        ArrayList<SendViews> sendViews = new ArrayList<>();

        SendViews sendViews1 = new SendViews("prospect_entry_view", jsonPage1V);
        sendViews.add(sendViews1);

        SendViews sendViews2 = new SendViews("prospect_confirmation_address_entry_view", jsonPage2V);
        sendViews.add(sendViews2);

        SendViews sendViews3 = new SendViews("prospect_address_sample_confirmation_view", jsonConfirmProspectV);
        sendViews.add(sendViews3);

        // Shown as an overlay titled with the send-sample label. The listener runs once the pages
        // have produced a send map.
        Lib.showSendView(activity, LocStringUtil.getString(activity, R.string.SEND_SAMPLE_LBL_TAG),sendViews, true, true, startPage, new SendFragment.SendViewListener()
        {
            @Override
            public void onSendReady(HashMap<String, Object> sendMap, Fragment fragment)
            {
                // The progress shown here is removed in onSendSample or onFailure.
                Lib.ShowProgress(activity);
                // Prospect and address keys are removed first so that values from an earlier
                // attempt cannot mix with this one. SampleSKU is kept.
                sendInfoMap.remove("MemberId");
                sendInfoMap.remove("FirstName");
                sendInfoMap.remove("LastName");
                sendInfoMap.remove("Phone");
                sendInfoMap.remove("Email");

                sendInfoMap.remove("AddressStreet1");
                sendInfoMap.remove("AddressStreet2");
                sendInfoMap.remove("AddressCity");
                sendInfoMap.remove("AddressState");
                sendInfoMap.remove("AddressZipCode");
                sendInfoMap.remove("AddressCountry");

                // The send map can carry an InvitationItem. Without one, only the SKU and any keys
                // left in the map are sent.
                InvitationItem invitationItem = null;
                if (sendMap.containsKey("invitationItem")){
                    invitationItem = (InvitationItem) sendMap.get("invitationItem");
                }

                if (invitationItem != null){
                    sendInfoMap.put("FirstName", invitationItem.firstName);
                    sendInfoMap.put("LastName", invitationItem.lastName);
                    sendInfoMap.put("Phone", invitationItem.telephone);
                    sendInfoMap.put("Email", invitationItem.email);

                    // A member id is sent only for prospects. The item's own id wins, then the
                    // memberId entry of the map, and -1 means there is none.
                    if (invitationItem.isProspect){
                        int  memberId = -1;
                        if (invitationItem.memberId != -1){
                            memberId = invitationItem.memberId;
                        }else if (sendMap.containsKey("memberId")){
                            memberId = (int) sendMap.get("memberId");
                            if (memberId == -1){
                                memberId = -1;
                            }
                        }

                        if (memberId != -1){
                            sendInfoMap.put("MemberId", Integer.toString(memberId));
                        }
                    }

                    // Address fields are copied only when the item has an address.
                    if (invitationItem.address != null){
                        sendInfoMap.put("AddressStreet1", invitationItem.address.getAddressStreet1());
                        sendInfoMap.put("AddressStreet2", invitationItem.address.getAddressStreet2());
                        sendInfoMap.put("AddressCity", invitationItem.address.getAddressCity());
                        sendInfoMap.put("AddressState", invitationItem.address.getAddressState());
                        sendInfoMap.put("AddressZipCode", invitationItem.address.getAddressZip());
                        sendInfoMap.put("AddressCountry", invitationItem.address.getAddressCountry());
                    }
                }

                // The request needs a SKU. Without one, the generic error message is shown instead
                // of sending.
                if (sendInfoMap != null && sendInfoMap.containsKey("SampleSKU")){
                    sendSample(sendInfoMap);
                }else {
                    onFailure(LocStringUtil.getString(activity, R.string.ERROR_MSG));
                }

            }
        });
    }

    /**
     * When CreditPurchaseText is present, buying happens outside this screen through a dialog.
     * Otherwise the send-sample screen is removed and the in-app credit list is shown.
     */
    void showPurchaseCreditsView() {

        try {

            JSONObject purchaseCredits = sampleViews.getJSONObject("PurchaseCredits");
            if (purchaseCredits != null && purchaseCredits.has("CreditPurchaseText")){
                onHasCreditPurchase(purchaseCredits);
            }else {
                // Remove the parent view
                if (sendSampleV != null){
                    // Only the send-sample view is removed. When coming from another screen its
                    // view stays in the container under the credit list.
                    containerView.removeView(sendSampleV);
                    sendSampleV = null;
                }
                onShowPurchaseCredits(purchaseCredits);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns Sampling into an array of its views sorted by Sequence, each with its own Views sorted
     * too, and keeps the original object under Sampling2. Later calls first restore Sampling2, so
     * every call starts from the original object.
     */
    @Deprecated
    void showSamplingView() {

        try {

            containerView.removeAllViews();

            // Restore the original Sampling structure saved on a previous call
            if (sampleViews.has("Sampling2")){
                // After the first call Sampling holds an array, and getJSONObject below would fail
                // on it without this restore step.
                sampleViews.remove("Sampling");
                sampleViews.put("Sampling",sampleViews.get("Sampling2"));
            }

            JSONObject samplingJSON = sampleViews.getJSONObject("Sampling");

            // Sort the views
            ArrayList<JSONObject> tmpViews = Lib.copyToJsonArrayList(samplingJSON.getJSONArray("Views"));
            Collections.sort(tmpViews, jsonArrayComparator);

            // Sent samples
            ArrayList<JSONObject> tmpSents = null;
            // Sents fills sentSamples only when no list exists yet. Without Sents the history is
            // fetched with a forced refresh.
            if (samplingJSON.has("Sents")){
                tmpSents = Lib.copyToJsonArrayList(samplingJSON.getJSONArray("Sents"));
                Collections.sort(tmpSents, jsonArrayComparator);
                if (sentSamples == null) {
                    sentSamples = new ArrayList<>();
                    for (JSONObject json : tmpSents) {
                        SentSample item = new Gson().fromJson(json.toString(), SentSample.class);
                        sentSamples.add(item);
                    }
                }
            }

            // Sort each sub-views
            ArrayList<JSONObject> tmpSubViews;

            // Starts as a copy of the sorted list. Each pass removes the original object and
            // appends its rebuilt copy, so the order is kept. For example, A, B becomes B, A' and
            // then A', B'.
            ArrayList<JSONObject> finalViews = (ArrayList<JSONObject>) tmpViews.clone();

            for (JSONObject jsonObj : tmpViews) {

                // A copy made by reparsing the text, so the original objects keep their unsorted
                // Views.
                JSONObject finalObj = new JSONObject(String.valueOf(jsonObj));
                tmpSubViews = Lib.copyToJsonArrayList(jsonObj.getJSONArray("Views"));

                Collections.sort(tmpSubViews, jsonArrayComparator);
                finalObj.remove("Views");
                finalObj.put("Views", new JSONArray(tmpSubViews));

                finalViews.remove(jsonObj);
                finalViews.add(finalObj);
            }

            // The order matters: the original is saved under Sampling2 before Sampling is replaced
            // by the sorted array.
            sampleViews.put("Sampling2",sampleViews.get("Sampling"));
            sampleViews.remove("Sampling");
            sampleViews.put("Sampling",new JSONArray(finalViews));

            ArrayList<JSONObject> samplingViews = Lib.copyToJsonArrayList(sampleViews.getJSONArray("Sampling"));

            showNavToolbar(true);
            showNextButton(false, null);
            showBackButton(true, null);

            samplingV = LayoutInflater.from(activity).inflate(R.layout.view_samples_sampling, null);
            containerView.addView(samplingV);

            StartupActivity.setFontForContainer((ViewGroup) samplingV); // set font to view
            StartupActivity.setAlphaToImages((ViewGroup) samplingV); // set some alpha to images

            parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);
            setTitleToolbar(samplingJSON.getString("Title"));

            // Credits Label
            TextView tvCreditsLabel = (TextView) samplingV.findViewById(R.id.samples_sampling_credits_tv);
            // The credit count followed by SubTitle, for example 4 followed by " credits".
            String creditsStr = new DecimalFormat("#.##").format(credits);
            tvCreditsLabel.setText(String.format(Locale.getDefault(), "%s%s",creditsStr,samplingJSON.getString("SubTitle")));

            // History Title
            TextView tvHistoryTitle = (TextView) samplingV.findViewById(R.id.samples_sampling_history_tv);
            tvHistoryTitle.setText(samplingJSON.getString("HistoryTitle"));

            // Sampling List
            RecyclerView rvSampling = (RecyclerView) samplingV.findViewById(R.id.rv_samples_sampling);
            rvSampling.setHasFixedSize(true);
            rvSampling.setLayoutManager(new LinearLayoutManager(activity));
            // Send-or-offer advances the cursor, purchase opens the credits path, and transfer
            // calls showTransferView.
            samplesSamplingListAdapter = new SamplesSamplingListAdapter(samplingViews, font, new SamplesSamplingListAdapter.OnSamplesSamplingListener() {
                @Override
                public void onSendOrOffer() {
                    currentViewPos++;
                    displayViewsWithOrder();
                }

                @Override
                public void onTransferCredits() {
                    showTransferView();
                }

                @Override
                public void onPurchaseCredits() {
                    showPurchaseCreditsView();
                }
            });

            rvSampling.setAdapter(samplesSamplingListAdapter);

            if (tmpSents != null) {

                RecyclerView rvSendSampleRecent = (RecyclerView) samplingV.findViewById(R.id.rv_send_sample_recent);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable verticalDivider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (verticalDivider != null) {
                    dividerItemDecoration.setDrawable(verticalDivider);
                }
                rvSendSampleRecent.setHasFixedSize(true);
                rvSendSampleRecent.setLayoutManager(new LinearLayoutManager(activity));
                rvSendSampleRecent.addItemDecoration(dividerItemDecoration);

                if (sendRecentListAdapter == null) {
                    sendRecentListAdapter = new SamplesSendRecentListAdapter(sentSamples);
                    sendRecentListAdapter.setListener(this);
                } else {
                    sendRecentListAdapter.setData(sentSamples);
                }
                rvSendSampleRecent.setAdapter(sendRecentListAdapter);
            }else {
                sampleHistory(samplingV, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Card form. It replaces the credit list, resets the payment fields, offers a saved card when
     * a PaymentToken exists, and fills labels and drop-downs from CreditCardInfo.
     */
    private void showCreditCardInfoV() {
        try
        {
            // Remove the parent view
            useExistingCard = false;
            if (purchaseCreditsV != null){
                containerView.removeView(purchaseCreditsV);
                purchaseCreditsV = null;
            }

            // Reset on each visit so that nothing from an earlier attempt carries over.
            paymentToken = "";
            selectedExpMonth = "";
            selectedCardBillingState = "";
            JSONObject creditCardInfoJSON = sampleViews.getJSONObject("CreditCardInfo");
            // Billing states always come from the US entry, sorted by Sequence. The state
            // drop-down maps its positions into this sorted list.
            ArrayList<JSONObject> statesJSONOrdered = Lib.copyToJsonArrayList(samplesJSON.getJSONObject("States").getJSONObject("US").getJSONArray("States"));

            // Sort the json array
            Collections.sort(statesJSONOrdered, jsonArrayComparator);

            showNavToolbar(true);
            showNextButton(true, LocStringUtil.getString(activity, R.string.NEXT_LBL_TAG));

            creditCardInfoV = LayoutInflater.from(activity).inflate(R.layout.view_samples_credit_card_info, null);
            containerView.addView(creditCardInfoV);

            StartupActivity.setFontForContainer((ViewGroup) creditCardInfoV); // set font to view
            StartupActivity.setAlphaToImages((ViewGroup) creditCardInfoV); // set some alpha to images

            // Already have a paymentToken show the radio buttons
            final LinearLayout llChooseExistingOrNewCard = (LinearLayout) creditCardInfoV.findViewById(R.id.ll_choose_existing_or_new_card);
            final LinearLayout llNewCard = (LinearLayout) creditCardInfoV.findViewById(R.id.ll_new_card);
            RadioButton rbExistingCard = (RadioButton) creditCardInfoV.findViewById(R.id.rb_existing_card);
            RadioButton rbNewCard = (RadioButton) creditCardInfoV.findViewById(R.id.rb_new_card);
            TextView tvTitlePaymentInfo = (TextView) creditCardInfoV.findViewById(R.id.txt_title_payment_info);
            TextView tvTitleNewCad = (TextView) creditCardInfoV.findViewById(R.id.txt_title_new_credit_card);
            TextView txtCCWhats_cvc = (TextView) creditCardInfoV.findViewById(R.id.txt_cc_whats_cvc);
            AutoCompleteTextView atxtCCExpMonth = (AutoCompleteTextView) creditCardInfoV.findViewById(R.id.atxt_cc_exp_month);
            AutoCompleteTextView atxtCCExpYear = (AutoCompleteTextView) creditCardInfoV.findViewById(R.id.atxt_cc_exp_year);
            AutoCompleteTextView atxtCCBState = (AutoCompleteTextView) creditCardInfoV.findViewById(R.id.atxt_cc_b_state);
            EditText etCCNumber = (EditText) creditCardInfoV.findViewById(R.id.et_cc_number);
            EditText etCCCVC = (EditText) creditCardInfoV.findViewById(R.id.et_cc_cvc);
            EditText etCCHolder = (EditText) creditCardInfoV.findViewById(R.id.et_cc_holder);
            EditText etCCBAddress1 = (EditText) creditCardInfoV.findViewById(R.id.et_cc_b_address_s1);
            EditText etCCBAddress2 = (EditText) creditCardInfoV.findViewById(R.id.et_cc_b_address_s2);
            EditText etCCBCity = (EditText) creditCardInfoV.findViewById(R.id.et_cc_b_city);
            EditText etCCBZip = (EditText) creditCardInfoV.findViewById(R.id.et_cc_b_zip_code);
            EditText etCCBCountry = (EditText) creditCardInfoV.findViewById(R.id.et_cc_b_country);
            ImageView creditCardLogos = (ImageView) creditCardInfoV.findViewById(R.id.img_cc_logos);
            View divider = creditCardInfoV.findViewById(R.id.divider);

            // With a saved card, the choice radios are shown with the saved card checked, and the
            // new-card section starts hidden at alpha 0.
            if (creditCardInfoJSON.has("PaymentToken")) {

                llChooseExistingOrNewCard.setVisibility(View.VISIBLE);
                llNewCard.setVisibility(View.GONE);
                llNewCard.setAlpha(0);

                String useExistingLabel = creditCardInfoJSON.getString("UseExistingLabel").replace("\\n", System.getProperty("line.separator"));
                // The last four characters of the label, for example "Visa ending 1234" gives
                // 1234. A label shorter than four characters throws.
                last4Digits = useExistingLabel.substring(useExistingLabel.length() - 4);
                rbExistingCard.setText(useExistingLabel);

                String useNewLabel = creditCardInfoJSON.getString("UseNewLabel");
                rbNewCard.setText(useNewLabel);
                useExistingCard = true;
                rbExistingCard.setChecked(true);
                rbNewCard.setChecked(false);
                paymentToken = creditCardInfoJSON.getString("PaymentToken");

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean checked = ((RadioButton) view).isChecked();
                        switch (view.getId()){
                            case R.id.rb_existing_card:
                                if (checked){
                                    useExistingCard = true;
                                    // Fades the new-card section out over 200 ms and hides it when
                                    // done. Choosing the new card sets it visible at the start of
                                    // a fade-in.
                                    llNewCard.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            llNewCard.clearAnimation();
                                            llNewCard.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                break;

                            case R.id.rb_new_card:
                                if (checked){
                                    useExistingCard = false;
                                    llNewCard.animate().alpha(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            super.onAnimationStart(animation);
                                            llNewCard.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            llNewCard.clearAnimation();
                                        }
                                    });
                                }
                                break;
                        }
                    }
                };
                rbExistingCard.setOnClickListener(listener);
                rbNewCard.setOnClickListener(listener);

            } else {
                // Without a saved card only the new-card section is shown, and its title and
                // divider are hidden.
                divider.setVisibility(View.GONE);
                tvTitleNewCad.setVisibility(View.GONE);
                llChooseExistingOrNewCard.setVisibility(View.GONE);
            }
            tvTitlePaymentInfo.setText(creditCardInfoJSON.getString("TitleLabel"));
            tvTitleNewCad.setText(creditCardInfoJSON.getString("NewCreditCardLabel"));
            txtCCWhats_cvc.setText(creditCardInfoJSON.getString("CVCWhatLabel"));
            etCCNumber.setHint(creditCardInfoJSON.getString("CardNumberLabel"));
            etCCCVC.setHint(creditCardInfoJSON.getString("CVCLabel"));
            etCCHolder.setHint(creditCardInfoJSON.getString("NameLabel"));
            etCCBAddress1.setHint(creditCardInfoJSON.getString("Street1Label"));
            etCCBAddress2.setHint(creditCardInfoJSON.getString("Street2Label"));
            etCCBCity.setHint(creditCardInfoJSON.getString("CityLabel"));
            etCCBZip.setHint(creditCardInfoJSON.getString("ZipCodeLabel"));
            etCCBCountry.setHint(creditCardInfoJSON.getString("CountryLabel"));
            // The billing country field is always filled with US, matching the US state list
            // above.
            etCCBCountry.setText("US");

            String creditCardLogosImageURL = creditCardInfoJSON.getString("CreditCardLogos");
            Picasso.get().load(creditCardLogosImageURL).fit().centerInside().into(creditCardLogos);

            // The expiry labels come from app resources rather than from the catalogue.
            String creditCardExpLabel = getString(R.string.EXPIRE_SHORT_LBL_TAG) + " " + getString(R.string.MONTH_LBL_TAG);
            ArrayList<String> expMonth = new ArrayList<>();
            atxtCCExpMonth.setHint(creditCardExpLabel);
            CustomArrayAdapter adapterExpMonth = new CustomArrayAdapter(activity, R.layout.view_simple_drop_down, R.id.text_view_item, expMonth);
            atxtCCExpMonth.setAdapter(adapterExpMonth);
            // Tapping opens the full list at once instead of waiting for typed input.
            atxtCCExpMonth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    atxtCCExpMonth.showDropDown();
                }
            });


            String creditCardExpLabelYear = getString(R.string.EXPIRE_SHORT_LBL_TAG) + " " + getString(R.string.YEAR_LBL_TAG);
            ArrayList<String> expYear = new ArrayList<>();
            atxtCCExpYear.setHint(creditCardExpLabelYear);
            CustomArrayAdapter adapterExpYear = new CustomArrayAdapter(activity, R.layout.view_simple_drop_down, R.id.text_view_item, expYear);
            atxtCCExpYear.setAdapter(adapterExpYear);
            atxtCCExpYear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    atxtCCExpYear.showDropDown();
                }
            });

            String creditCardStateLabel = creditCardInfoJSON.getString("StateLabel");
            ArrayList<String> state = new ArrayList<>();
            atxtCCBState.setHint(creditCardStateLabel);
            CustomArrayAdapter adapterState = new CustomArrayAdapter(activity, R.layout.view_simple_drop_down, R.id.text_view_item, state);
            atxtCCBState.setAdapter(adapterState);
            atxtCCBState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    atxtCCBState.showDropDown();
                }
            });

            // Shows the CVC explanation in a simple alert when the label is tapped.
            String cvcWhat = creditCardInfoJSON.getString("CVCIsLabel");
            txtCCWhats_cvc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lib.ShowSimpleAlertDialog(getContext(), cvcWhat);
                }
            });

            // Set item selected listener
            atxtCCBState.setOnItemClickListener(new OnItemOneClickListener() {
                @Override
                public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try
                    {
                        // Maps the picked position to the state abbreviation, assuming the
                        // drop-down rows follow the sorted state list.
                        JSONObject json = statesJSONOrdered.get(position);
                        selectedCardBillingState = json.getString("Abbr");
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Set item selected listener
            atxtCCExpMonth.setOnItemClickListener(new OnItemOneClickListener() {
                @Override
                public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Month number is position plus 1, zero-padded: position 0 gives 01 and
                        // position 11 gives 12.
                        selectedExpMonth = Integer.toString(position + 1);
                        if (position + 1 < 10) {
                            selectedExpMonth = "0" + selectedExpMonth;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // This order is the path the keyboard toolbar's next button follows, from card number
            // to zip code, then back to the start. The country field is not in it.
            prospectNameFields = new ArrayList<>();

            prospectNameFields.add(etCCNumber);
            prospectNameFields.add(etCCCVC);
            prospectNameFields.add(etCCHolder);
            prospectNameFields.add(etCCBAddress1);
            prospectNameFields.add(etCCBAddress2);
            prospectNameFields.add(etCCBCity);
            prospectNameFields.add(etCCBZip);

            // Keeps fieldInFocus pointing at the last focused field so the toolbar knows where to
            // move from.
            for (EditText editText : prospectNameFields) {
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b) {
                            fieldInFocus = (EditText) view;
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation screen. It replaces the card form, shows the credit package picked at
     * purchaseRowIndex, and shows the card ending with last4Digits.
     */
    private void showPurchaseConfirmV(){
        try
        {
            // Remove the parent view
            if (creditCardInfoV != null){
                // Only the card form is removed. The step before it was already removed by
                // showCreditCardInfoV.
                containerView.removeView(creditCardInfoV);
                creditCardInfoV = null;
            }
            JSONObject sendSamplePurchaseConfirm = sampleViews.getJSONObject("PurchaseConfirm");

            showNavToolbar(true);
            showNextButton(true, LocStringUtil.getString(activity, R.string.PURCHASE_LBL_TAG));

            purchaseConfirmV = LayoutInflater.from(activity).inflate(R.layout.view_samples_purchase_confirm, null);
            containerView.addView(purchaseConfirmV);

            StartupActivity.setFontForContainer((ViewGroup) purchaseConfirmV); // set font to view
            StartupActivity.setAlphaToImages((ViewGroup) purchaseConfirmV); // set some alpha to images

            // Set credit title & part
            JSONObject creditJSON = sendPurchaseCreditsListAdapter.data.get(purchaseRowIndex);

            TextView sendSamplePurchaseConfirmPurchaseTitle1TV = (TextView) purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmTitleTV);
            sendSamplePurchaseConfirmPurchaseTitle1TV.setTypeface(font);
            sendSamplePurchaseConfirmPurchaseTitle1TV.setTextSize(fontSize2);
            sendSamplePurchaseConfirmPurchaseTitle1TV.setText(sendSamplePurchaseConfirm.getString("Title"));

            TextView sendSamplePurchaseConfirmPurchaseTitle2TV = (TextView) purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmTitle2TV);
            sendSamplePurchaseConfirmPurchaseTitle2TV.setTypeface(font);
            sendSamplePurchaseConfirmPurchaseTitle2TV.setTextSize(fontSize2);
            sendSamplePurchaseConfirmPurchaseTitle2TV.setText(sendSamplePurchaseConfirm.getString("SubTitle"));

            TextView sendSamplePurchaseConfirmPurchaseTV = (TextView) purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmPurchaseTV);
            sendSamplePurchaseConfirmPurchaseTV.setTextSize(fontSize2);
            String desc1str = creditJSON.getString("Desc1");
            // Desc2 and Desc3 follow Desc1 with single spaces in between, for example 10 then "
            // Credits $5".
            String desc2Str = " " + creditJSON.getString("Desc2") + " " + creditJSON.getString("Desc3");

            // The first part, Desc1, is styled with the bold font at 1.5 times the size, and the
            // rest with the regular font.
            SpannableString spannableStringDesc = new SpannableString(String.format("%s%s",desc1str,desc2Str));
            spannableStringDesc.setSpan(new TypefaceSpan(Branding.appFontBold), 0, desc1str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringDesc.setSpan(new RelativeSizeSpan(1.5f), 0, desc1str.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringDesc.setSpan(new TypefaceSpan(Branding.appFont), desc1str.length(), spannableStringDesc.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sendSamplePurchaseConfirmPurchaseTV.setText(spannableStringDesc);

            TextView sendSamplePurchaseConfirmCCInfoTV = (TextView) purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmCCInfoTV);
            // The card line is the server's phrase followed by the last four digits, styled bold
            // at 1.25 times the size.
            String descCCStr = sendSamplePurchaseConfirm.getString("CreditCardConfirmSubString") +" "+ last4Digits;
            SpannableString spannableStringCC = new SpannableString(descCCStr);
            spannableStringCC.setSpan(new TypefaceSpan(Branding.appFontBold), 0, descCCStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringCC.setSpan(new RelativeSizeSpan(1.25f), 0, descCCStr.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringCC.setSpan(new TypefaceSpan(Branding.appFont), desc1str.length(), spannableStringCC.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sendSamplePurchaseConfirmCCInfoTV.setText(spannableStringCC);

            // Hide the image views
            ImageView sendSamplePurchaseConfirmPurchaseIV = (ImageView) purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmPurchaseIV);
            sendSamplePurchaseConfirmPurchaseIV.setVisibility(View.INVISIBLE);

            ImageView sendSamplePurchaseConfirmCCInfoIV = (ImageView) purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmCCInfoIV);
            sendSamplePurchaseConfirmCCInfoIV.setVisibility(View.INVISIBLE);

            setTitleToolbar(LocStringUtil.getString(activity, R.string.SEND_SAMPLE_LBL_TAG));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //////////////////////////////////
    /// Country language handling ///
    ////////////////////////////////

    private void openCountryLanguageMenu() {

        // Before opening, a choice made in the panel but never applied is undone on screen: the
        // labels, header and marked rows go back to the applied names, and the language list is
        // rebuilt for the applied country.
        if (adapterCountry != null && (!tempSelectedCountry.equals(selectedCountry) || !tempSelectedLanguage.equals(selectedLanguage))) {
            TextView tvSelectedCountry = (TextView) rightActionParentView.findViewById(R.id.tv_selected_country);
            TextView tvSelectedLanguage = (TextView) rightActionParentView.findViewById(R.id.tv_selected_language);

            // Update country and language
            String txtRightActionValue = "";
            if (selectedCountry != null) {
                tvSelectedCountry.setText(selectedCountry);
                txtRightActionValue = selectedCountry;
            }
            if (selectedLanguage != null) {
                tvSelectedLanguage.setText(selectedLanguage);
                txtRightActionValue += " | " + selectedLanguage;
            }
            txtRightAction.setText(txtRightActionValue);

            int posCountry = countriesList.indexOf(selectedCountry);
            adapterCountry.setSelectedPos(posCountry);

            // countries maps display names to codes, so a null here means the applied name is
            // unknown, and the language list is left alone.
            String keyCountry = countries != null ? countries.get(selectedCountry) : null;
            if (keyCountry != null) {

                if (samplesCountries != null){
                    languagesList = getLanguagesFromSaplesCountries(selectedCountryAbbr);
                }else {
                    languagesList = getLanguagesForCountry(countrySample);
                }

                // The adapter is updated only when languages exist and the adapter was created,
                // which happens for more than one language.
                if (languagesList != null && languagesList.size() > 0 && adapterLanguage != null) {
                    int posLanguage = languagesList.indexOf(selectedLanguage);
                    adapterLanguage.setItems(languagesList, null, null);
                    adapterLanguage.setSelectedPos(posLanguage);
                }
            }
        }

        // The menu's action closes the panel and applies the temp choice. Closing without the
        // action keeps the applied pair.
        View.OnClickListener rightAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCountryLanguageMenu();

                applySelectedCountryAndLanguage();
            }
        };

        ((StartupActivity) activity).setViewInRightMenu(rightActionParentView, rightAction, null);
        ((StartupActivity) activity).hideClearButton(true); // Hide clear button
        ((StartupActivity) activity).openRightMenu(); // Open menu

    }

    /**
     * Waits for the close animation before collapsing both lists and their arrows, so the panel
     * opens collapsed next time.
     */
    private void closeCountryLanguageMenu() {

        ((StartupActivity) activity).closeRightMenu(new StartupActivity.OnAnimationListener() {
            @Override
            public void onAnimationEnded() {

                RecyclerView rvCountry = (RecyclerView) rightActionParentView.findViewById(R.id.rv_country);
                RecyclerView rvLanguage = (RecyclerView) rightActionParentView.findViewById(R.id.rv_language);
                View ivSelectedCountry = rightActionParentView.findViewById(R.id.iv_selected_country);
                View ivSelectedLanguage = rightActionParentView.findViewById(R.id.iv_selected_language);
                rvCountry.setVisibility(View.GONE);
                rvLanguage.setVisibility(View.GONE);
                isSelectedCountryListExpanded = false;
                isSelectedLanguageListExpanded = false;
                animateCollapse(ivSelectedLanguage);
                animateCollapse(ivSelectedCountry);
            }
        });
    }

    /**
     * Copies the temp names into the applied ones and maps them to codes. With samplesCountries it
     * fetches a new catalogue. Otherwise it rebuilds the sample list, states and saved pair from
     * the catalogue already loaded.
     */
    private void applySelectedCountryAndLanguage() {
        try {

            TextView tvSelectedCountry = (TextView) rightActionParentView.findViewById(R.id.tv_selected_country);
            TextView tvSelectedLanguage = (TextView) rightActionParentView.findViewById(R.id.tv_selected_language);
            LinearLayout llCountry = (LinearLayout) rightActionParentView.findViewById(R.id.ll_country);
            LinearLayout llLanguage = (LinearLayout) rightActionParentView.findViewById(R.id.ll_language);

            selectedCountry = tempSelectedCountry;
            selectedLanguage = tempSelectedLanguage;

            // A name missing from either map gives a null code. optJSONObject then gives null, and
            // the local rebuild below throws into the catch.
            selectedCountryAbbr = countries.get(selectedCountry);
            selectedLanguageAbbr = languages.get(selectedLanguage);

            countrySample = samples.optJSONObject(selectedCountryAbbr);
            // Header rules match showChooseSamplesView: a single country or language hides its
            // row.
            if (languagesList.size() > 1 || countriesList.size() > 1) {
                if (countriesList.size() > 1) {
                    tvSelectedCountry.setText(selectedCountry);
                } else {
                    llCountry.setVisibility(View.GONE);
                }
                if (languagesList.size() > 1) {
                    tvSelectedLanguage.setText(selectedLanguage);
                } else {
                    llLanguage.setVisibility(View.GONE);
                }
                if (languagesList.size() > 1 && countriesList.size() > 1){
                    txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                }else if (languagesList.size() > 1){
                    txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                }else if (countriesList.size() > 1){
                    txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                }
            }

            // Reset so that the refetch, or the next navigation, does not jump to the alert's
            // starting page.
            startingPage = 0;

            if (samplesCountries != null){
                // The refetch reuses the current stage, so a pair missing from the new catalogue
                // goes through the same fallback as the first request.
                getSample(whichCountryLanguage);
            }else {
                sentL = Lib.copyToJsonArrayList(countrySample.getJSONArray(selectedLanguageAbbr));
                Collections.sort(sentL, jsonArrayComparator);

                // Country & Language
                JSONObject statesJSON = samplesJSON.getJSONObject("States");
                // Same States rule as the choose-sample screen: only an object entry gives states.
                if (statesJSON.has(selectedCountryAbbr) && !(statesJSON.get(selectedCountryAbbr) instanceof String)){
                    JSONArray statesJS = samplesJSON.getJSONObject("States").getJSONObject(selectedCountryAbbr).getJSONArray("States");
                    Lib.copyToJsonArrayList(statesJS);
                    states = getHashMap(statesJS);
                } else {
                    states = new HashMap<>();
                }

                RecyclerView rvSendSample = (RecyclerView) chooseSampleV.findViewById(R.id.rv_samples_choose_sample);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable divider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (divider != null) {
                    dividerItemDecoration.setDrawable(divider);
                }
                rvSendSample.setHasFixedSize(true);
                rvSendSample.setLayoutManager(new LinearLayoutManager(activity));
                rvSendSample.addItemDecoration(dividerItemDecoration);
                // In this rebuilt list, picking a sample opens the send overlay directly instead
                // of advancing the cursor.
                sendChooseSampleListAdapter = new SamplesSendChooseSampleListAdapter(activity, sentL, font, new SamplesSendChooseSampleListAdapter.SamplesSendChooseSampleListAdapterListener() {
                    @Override
                    public void onSampleSelected(String SKU, String displayTitle, String displayUrl) {
                        displaySampleTitle = displayTitle;
                        displaySampleUrl = displayUrl;
                        sendInfoMap.put("SampleSKU", SKU);
                        showSendView(null);
                    }
                });

                rvSendSample.setAdapter(sendChooseSampleListAdapter);

                // Set default
                Globals.setSelectedCountrySample(activity, selectedCountryAbbr);
                // The pair is saved only on the local path. The refetch path saves it when
                // showChooseSamplesView runs again.
                Globals.setSelectedLanguageSample(activity, selectedLanguageAbbr);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes back to the pair in the snapshot taken when the choose-sample screen was last built,
     * either by refetching or by rebuilding lists, states and rows locally.
     */
    private void clearSelectedCountryAndLanguage() {
        try {

            TextView tvSelectedCountry = (TextView) rightActionParentView.findViewById(R.id.tv_selected_country);
            TextView tvSelectedLanguage = (TextView) rightActionParentView.findViewById(R.id.tv_selected_language);
            LinearLayout llCountry = (LinearLayout) rightActionParentView.findViewById(R.id.ll_country);
            LinearLayout llLanguage = (LinearLayout) rightActionParentView.findViewById(R.id.ll_language);

            if (samplesCountries != null){
                // Refetches only when both the country and the language differ from the snapshot.
                if (!selectedCountryAbbr.equals(defaultCountryCopy) && !selectedLanguageAbbr.equals(defaultLanguageCopy)) {
                    selectedCountryAbbr = defaultCountryCopy;
                    selectedLanguageAbbr = defaultLanguageCopy;
                    getSample(whichCountryLanguage);
                }
            }else {


                // The local path resets the names, reloads the snapshot country, and lists every
                // country again, not only those of samplesCountries.
                selectedCountry = "";
                selectedLanguage = "";

                selectedCountryAbbr = defaultCountryCopy;
                countrySample = samples.getJSONObject(selectedCountryAbbr);

                // Country & Language
                countriesList = getKeysFromHashMap(countries);
                Collections.sort(countriesList);
                selectedCountry = getKeyFromValue(countries, selectedCountryAbbr);

                languagesList = getLanguagesForCountry(countrySample);
                // The language name is looked up from the snapshot code, and the rows below use
                // that same code.
                selectedLanguage = getKeyFromValue(languages, defaultLanguageCopy);

                JSONObject statesJSON = samplesJSON.getJSONObject("States");
                if (statesJSON.has(selectedCountryAbbr) && !(statesJSON.get(selectedCountryAbbr) instanceof String)) {
                    JSONArray statesJS = samplesJSON.getJSONObject("States").getJSONObject(selectedCountryAbbr).getJSONArray("States");
                    Lib.copyToJsonArrayList(statesJS);
                    states = getHashMap(statesJS);
                } else {
                    states = new HashMap<>();
                }

                // Positions of the restored names, or -1 when absent, used to mark the rows in
                // both adapters.
                int posCountry = countriesList.indexOf(selectedCountry);
                int posLanguage = languagesList.indexOf(selectedLanguage);

                if (adapterCountry != null) {
                    adapterCountry.setItems(countriesList, null, null);
                    adapterCountry.setSelectedPos(posCountry);
                }

                if (adapterLanguage != null) {
                    adapterLanguage.setItems(languagesList, null, null);
                    adapterLanguage.setSelectedPos(posLanguage);
                }

                if (languagesList.size() > 1 || countriesList.size() > 1) {
                    if (countriesList.size() > 1) {
                        tvSelectedCountry.setText(selectedCountry);
                    } else {
                        llCountry.setVisibility(View.GONE);
                    }
                    if (languagesList.size() > 1) {
                        tvSelectedLanguage.setText(selectedLanguage);
                    } else {
                        llLanguage.setVisibility(View.GONE);
                    }
                    if (languagesList.size() > 1 && countriesList.size() > 1){
                        txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                    }else if (languagesList.size() > 1){
                        txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                    }else if (countriesList.size() > 1){
                        txtRightAction.setText(String.format("%s | %s", selectedCountry, selectedLanguage));
                    }
                }

                // Rows for the snapshot pair. A language missing from that country throws into the
                // catch.
                sentL = Lib.copyToJsonArrayList(countrySample.getJSONArray(defaultLanguageCopy));
                Collections.sort(sentL, jsonArrayComparator);

                RecyclerView rvSendSample = (RecyclerView) chooseSampleV.findViewById(R.id.rv_samples_choose_sample);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable divider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (divider != null) {
                    dividerItemDecoration.setDrawable(divider);
                }
                rvSendSample.setHasFixedSize(true);
                rvSendSample.setLayoutManager(new LinearLayoutManager(activity));
                rvSendSample.addItemDecoration(dividerItemDecoration);
                sendChooseSampleListAdapter = new SamplesSendChooseSampleListAdapter(activity, sentL, font, new SamplesSendChooseSampleListAdapter.SamplesSendChooseSampleListAdapterListener() {
                    @Override
                    public void onSampleSelected(String SKU, String displayTitle, String displayUrl) {

                        displaySampleTitle = displayTitle;
                        displaySampleUrl = displayUrl;
                        sendInfoMap.put("SampleSKU", SKU);
                        showSendView(null);
                    }
                });

                rvSendSample.setAdapter(sendChooseSampleListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the arrow from 360 to 180 degrees around its centre over 200 ms. setFillAfter keeps
     * the end angle, so the arrow stays flipped.
     */
    private void animateExpand(View ivArrow) {
        RotateAnimation rotate = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        ivArrow.startAnimation(rotate);
    }

    /**
     * Reverse turn from 180 back to 360 degrees, again held at the end.
     */
    private void animateCollapse(View ivArrow) {
        RotateAnimation rotate = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        ivArrow.startAnimation(rotate);
    }

    /**
     * Moves focus to the field after fieldInFocus and wraps at the end. With seven fields and
     * focus on the zip code, the counter reaches 7 and focus goes back to the card number. If the
     * focused field is not in the list, nothing happens.
     */
    private void keyboardToolbarEntryNextCB() {
        EditText nextFocusField = fieldInFocus;
        int i = 0;
        for (EditText field : prospectNameFields) {
            if (field == fieldInFocus) {
                i++;
                // The counter has already been advanced past the focused field, so this tests
                // whether a next field exists.
                if (i < prospectNameFields.size()) {
                    nextFocusField = prospectNameFields.get(i);
                    nextFocusField.requestFocus();
                    fieldInFocus = nextFocusField;
                } else {
                    nextFocusField = prospectNameFields.get(0);
                    nextFocusField.requestFocus();
                    fieldInFocus = nextFocusField;
                }
                break;
            }
            i++;
        }
    }

    ////////////////////////////
    // Purchase Credits Stuff
    ////////////////////////////
    private void onHasCreditPurchase(JSONObject purchaseCredits)
    {
        // A goto button is offered only when the server gives both office menu values or a
        // start-app value. Otherwise the dialog has just a close button.
        try
        {
            String msg = purchaseCredits.getString("CreditPurchaseText");
            webPage = null;
            webPageSubAction = null;
            startApp = null;
            String gotoTxt = "";
            String closeTxt = "";
            if (purchaseCredits.has("CreditPurchaseGotoButtonText"))
            {
                gotoTxt = purchaseCredits.getString("CreditPurchaseGotoButtonText");
            }

            if (purchaseCredits.has("CreditPurchaseCloseButtonText"))
            {
                closeTxt = purchaseCredits.getString("CreditPurchaseCloseButtonText");
            }

            // The targets are read here and held in fields for the button handler that runs later.
            if ((purchaseCredits.has("CreditPurchaseOfficeMenuValue")
                    && purchaseCredits.has("CreditPurchaseOfficeMenuSubactionValue"))
                    || purchaseCredits.has("CreditPurchaseOfficeMenuStartAppValue"))
            {
                if (purchaseCredits.has("CreditPurchaseOfficeMenuValue"))
                {
                    webPage = purchaseCredits.getString("CreditPurchaseOfficeMenuValue");
                }

                if (purchaseCredits.has("CreditPurchaseOfficeMenuSubactionValue"))
                {
                    webPageSubAction = purchaseCredits.getString("CreditPurchaseOfficeMenuSubactionValue");
                }

                if (purchaseCredits.has("CreditPurchaseOfficeMenuStartAppValue"))
                {
                    startApp = purchaseCredits.getString("CreditPurchaseOfficeMenuStartAppValue");
                }

                Lib.ShowAlertDialog(getContext(), null, msg, gotoTxt, closeTxt, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Dialog tempDialog = (Dialog) view.getTag();
                        tempDialog.cancel();
                        // Priority when goto is pressed: the subaction URL opens in a browser and
                        // this fragment is removed, then the web page opens, then the start-app
                        // entry.
                        if (webPageSubAction != null && !webPageSubAction.isEmpty())
                        {
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webPageSubAction));
                                startActivity(intent);

                                FragmentUtil.remove(activity);

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        } else if (webPage != null && !webPage.isEmpty())
                        {
                            getWebPage(webPage);
                        }else if (startApp != null && !startApp.isEmpty()){
                            ((StartupActivity)activity).menuCB("startapp", startApp,null,"",null);
                        }
                    }
                }, null);
            } else
            {
                // Close-only dialog that shows the message and dismisses itself through the view
                // tag.
                Lib.ShowAlertDialog(getContext(), null, msg, closeTxt, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Dialog tempDialog = (Dialog) view.getTag();
                        tempDialog.cancel();
                    }
                });
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the fragment is detached or the activity is not a StartupActivity.
     */
    private void getWebPage(String webPage){
        if (activity != null && activity instanceof StartupActivity){
            ((StartupActivity)activity).getWebPage(webPage,true,true, null);
        }
    }


    /**
     * Lists the credit packages sorted by Sequence. Tapping one stores its Id in purchaseInfoMap
     * and moves on to the card form.
     */
    private void onShowPurchaseCredits(JSONObject purchaseCredits){
        try {

            ArrayList<JSONObject> tmpCredits;

            try{
                // Sort the credits
                tmpCredits = Lib.copyToJsonArrayList(purchaseCredits.getJSONArray("Credits"));
                // A missing or malformed Credits array gives an empty list instead of aborting the
                // screen.
                Collections.sort(tmpCredits, jsonArrayComparator);
            }catch (Exception e){
                tmpCredits = new ArrayList<>();
            }

            showNavToolbar(true);
            showNextButton(false, null);

            purchaseCreditsV = LayoutInflater.from(activity).inflate(R.layout.view_samples_purchase_credits, null);
            containerView.addView(purchaseCreditsV);

            StartupActivity.setFontForContainer((ViewGroup) purchaseCreditsV); // set font to view
            StartupActivity.setAlphaToImages((ViewGroup) purchaseCreditsV); // set some alpha to images

            TextView sendSamplePurchaseCreditsTitle1TV = (TextView)purchaseCreditsV.findViewById(R.id.sendSamplePurchaseCreditsTitle1TV);
            sendSamplePurchaseCreditsTitle1TV.setTypeface(font);
            sendSamplePurchaseCreditsTitle1TV.setTextSize(fontSize2);
            sendSamplePurchaseCreditsTitle1TV.setText(purchaseCredits.getString("Title"));

            TextView sendSamplePurchaseCreditsTitle2TV = (TextView)purchaseCreditsV.findViewById(R.id.sendSamplePurchaseCreditsTitle2TV);
            sendSamplePurchaseCreditsTitle2TV.setTypeface(font);
            sendSamplePurchaseCreditsTitle2TV.setTextSize(fontSize2);
            sendSamplePurchaseCreditsTitle2TV.setText(purchaseCredits.getString("Title2"));

            ListView creditsLV = (ListView)purchaseCreditsV.findViewById(R.id.samples_sendsample_purchasecredits_lv);
            // The adapter receives this fragment as well as the data. Later code reads the package
            // rows through the adapter's data field.
            sendPurchaseCreditsListAdapter = new SamplesSendPurchaseCreditsListAdapter(activity, this, tmpCredits);
            creditsLV.setAdapter(sendPurchaseCreditsListAdapter);

            // Set the click listener for each item
            creditsLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

                    try
                    {
                        // The index is stored for showPurchaseConfirmV, which reads the same row
                        // again later.
                        purchaseRowIndex = index;
                        JSONObject selJs = sendPurchaseCreditsListAdapter.data.get(index);
                        purchaseInfoMap.put("PurchaseCreditId", selJs.getString("Id"));

                        showCreditCardInfoV();

                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            sendPurchaseCreditsListAdapter.notifyDataSetChanged();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Helper functions
    private ArrayList<String> getLanguagesForCountry(JSONObject samples){

        // Lists a country's languages as display names. The keys of the country object are
        // language codes, each mapped through languages, with an empty entry for an unknown code.
        // The result is sorted. A null or keyless object gives an empty list.
        ArrayList<String> languages = new ArrayList<>();

        try
        {
            JSONArray keys = samples.names();
            for (int i = 0; i < keys.length(); i++) {
                String k = (String) keys.get(i);
                String lName = getKeyFromValue(this.languages, k);
                languages.add(lName);
            }
            Collections.sort(languages); // sort the languages

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return languages;
    }

    /**
     * Builds a map from name to abbreviation from objects with name or Name and abbr or Abbr keys.
     * An empty name falls back to the abbreviation, and a later duplicate name replaces an earlier
     * one. For example, Name Canada and Abbr CA gives Canada to CA.
     */
    public static HashMap<String, String> getHashMap(JSONArray jsonArray){
        HashMap<String, String> hashMap = null;
        try{
            hashMap = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                String name = null;
                if (jsonObj.has("name")){
                    name = jsonObj.getString("name");
                }else if (jsonObj.has("Name")){
                    name = jsonObj.getString("Name");
                }

                String abbr = null;
                if (jsonObj.has("abbr")){
                    abbr = jsonObj.getString("abbr");
                }else if (jsonObj.has("Abbr")){
                    abbr = jsonObj.getString("Abbr");
                }

                // An object with neither key stores a null key and a null value.
                if (name == null || name.isEmpty()){
                    name = abbr;
                }
                hashMap.put(name, abbr);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // A null array or a failure partway returns the map as it was built so far, never null.
        return hashMap;
    }

    /**
     * Copies the map's keys into a new list. A null map gives a null list instead of an empty one.
     */
    private ArrayList<String> getKeysFromHashMap(HashMap<String,String>hashMap){
        ArrayList<String> list;
        try{
            list = new ArrayList<>(hashMap.keySet());
        }catch (Exception e){
            list = null;
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Lists the country codes that are keys of samplesCountries as display names from the static
     * countries map. An unknown code becomes an empty entry.
     */
    private ArrayList<String> getCountriesFromSaplesCountries() {
        ArrayList<String> countries = new ArrayList<>();
        try
        {
            ArrayList<String> tempCountries = new ArrayList<>();
            Iterator<String> iterator = samplesCountries.keys();
            while (iterator.hasNext()){
                tempCountries.add(iterator.next());
            }

            for (String c: tempCountries){
                String  country = getKeyFromValue(SamplesFragment.countries,c);
                countries.add(country);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return countries;
    }

    /**
     * Reads the array of language codes for the given country from samplesCountries and maps each
     * to its display name. A country missing from it gives an empty list.
     */
    private ArrayList<String> getLanguagesFromSaplesCountries(String selectedCountryAbbr) {

        ArrayList<String> languages = new ArrayList<>();
        try
        {
            JSONArray tempLanguages = samplesCountries.getJSONArray(selectedCountryAbbr);
            for (int i = 0; i < tempLanguages.length(); i++) {
                String language = tempLanguages.getString(i);
                String  languageName = getKeyFromValue(this.languages,language);
                languages.add(languageName);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return languages;
    }

}
