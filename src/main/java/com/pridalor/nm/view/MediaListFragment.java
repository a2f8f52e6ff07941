/*
 * Shows a vertical list of media entries of one type, loaded from the server and narrowed by a
 * country and language pair that the user picks in a side menu, with a text search on top.
 * onResume sends the first request through sendMessage and getMedias, and the response goes to
 * onGetMediaList. That method calls parseMedias, rebuilds the country and language name lists and
 * their adapters, and refreshes the menu header. It then either fills the list through
 * parseMediasList and setDataToAdapter, or asks again with a better default pair. Menu picks stay
 * in the temp fields until applySelectedCountryAndLanguage commits them. Search runs through
 * applyFilter, which copies matches from mediaList into filteredMediaList, the list the adapter
 * shows.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.MediaList;
import com.pridalor.nm.model.message.MediasListMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.MediaListAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MediaListAdapterListener so that a tap on a row reaches onClick, which opens a
 * MediaGridFragment for that row's type and title.
 */
public class MediaListFragment extends ExtFragment implements MediaListAdapter.MediaListAdapterListener {
    // Host activity
    private FragmentActivity activity;

    // ------------------------------------------------------------------------------
    //  region Internal Variables
    // ------------------------------------------------------------------------------
    private View countryAndLanguageView;
    /**
     * Clear icon in the search bar. The TextWatcher shows it only while the field holds text, and
     * tapping it cancels the search.
     */
    private ImageView drawableClose;
    /**
     * Search field. Its IME search action runs performSearch, and its text is read again by
     * applyFilter on every filter pass.
     */
    private CustomEditText etSearch;
    /**
     * Rows for filteredMediaList, set up in onCreateView with a vertical LinearLayoutManager.
     */
    private RecyclerView recyclerView;
    /**
     * Receives filteredMediaList through setDataToAdapter, so it shows either the full sorted list
     * or the current search matches.
     */
    private MediaListAdapter adapter;
    /**
     * Both start as null and are created only when there is more than one country or language to
     * choose from. The menu header click handlers test them for null, so a header with no adapter
     * does not expand.
     */
    private SelectableListAdapter adapterCountry, adapterLanguage;
    /**
     * The title view and the right-hand toolbar label. The label shows the committed pair as
     * "country | language".
     */
    private TextView tvTitle, txtRightAction;

    /**
     * Display names, not codes, sorted alphabetically. countriesList is rebuilt on each response,
     * and languagesList is also rebuilt whenever a country is picked or the menu opens.
     */
    private ArrayList<String> countriesList = new ArrayList<>(), languagesList = new ArrayList<>();

    /**
     * The selected pair is the committed one shown in the toolbar. The temp pair holds what the
     * user taps inside the open menu until applySelectedCountryAndLanguage copies it over. All
     * four hold display names, not codes.
     */
    private String selectedLanguage = "", selectedCountry = "", tempSelectedLanguage = "", tempSelectedCountry = "";

    // Request.
    private ServiceApiHelper serviceApiHelperMediasMessage;

    /**
     * Set to true in onCreateView and cleared on the first onResume, so each newly created view
     * sends exactly one initial request from onResume.
     */
    private boolean firstOnResume;

    /**
     * medias maps country code to language code to an array of items. mediasCountries maps country
     * code to display name. availableMediasCountries maps country code to an array of the language
     * codes offered there.
     */
    private JSONObject medias, mediasCountries, availableMediasCountries;
    /**
     * Array of objects, each with a "language" code and one or more name fields ("Local", "text",
     * "English"), read by the two language lookup helpers.
     */
    private JSONArray mediasLanguages;
    /**
     * mediaList is the full sorted list for the current pair and serves as the base for search.
     * filteredMediaList is what the adapter shows, either a copy of mediaList or the subset that
     * matches the search terms.
     */
    private ArrayList<MediaList> mediaList, filteredMediaList;
    /**
     * mediasDefaultCountry and mediasDefaultLanguage are the codes of the pair being requested or
     * shown. The two Server fields keep the server's suggested pair for
     * getBestDefaultCountryAndLanguage. leftIcon is copied into every parsed item.
     */
    private String mediasDefaultCountry, mediasDefaultLanguage, mediasDefaultCountryServer,
            mediasDefaultLanguageServer, leftIcon = "";

    /**
     * keyboardWasOpen makes the next back press only clear the flag. isSearching spans
     * performSearch to cancelSearch. The two Expanded flags track the state of the menu lists.
     * requestedWithDefaultCountryAndLanguage marks the last allowed retry in onGetMediaList.
     */
    private boolean keyboardWasOpen = false, keyboardIsOpen = false, isSelectedCountryListExpanded = false,
            isSelectedLanguageListExpanded = false, isSearching = false, requestedWithDefaultCountryAndLanguage = false;

    // View treeObserver
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;

    // ------------------------------------------------------------------------------
    //  region Overrides
    // ------------------------------------------------------------------------------

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Super runs first, before parentView is replaced below with this fragment's own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        // parentView is the field the rest of the class reads views from. It is set to null again
        // in onDestroyView.
        parentView = inflater.inflate(R.layout.fragment_list_media_list, container, false);
        // Inflated without a parent because this view is later handed whole to the host's right
        // menu in openCountryLanguageMenu.
        countryAndLanguageView = inflater.inflate(R.layout.view_country_and_language, null);

        // Progress
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

        // Fonts and image alpha are applied to both views, since the country and language view is
        // not part of parentView's hierarchy.
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) countryAndLanguageView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) countryAndLanguageView);

        final View toolbar = parentView.findViewById(R.id.header);
        txtRightAction = parentView.findViewById(R.id.tv_right_action);
        final ImageView ivRightAction = parentView.findViewById(R.id.iv_right_action);
        final ImageView btnMenu = parentView.findViewById(R.id.hamburgerImageId);
        final ImageView ButtonHelp = parentView.findViewById(R.id.ButtonHelp);
        tvTitle = parentView.findViewById(R.id.tv_media_title);

        final View subToolbar = parentView.findViewById(R.id.cl_sub_toolbar);
        etSearch = parentView.findViewById(R.id.et_search_list);
        final ImageView imgIconSearch = parentView.findViewById(R.id.img_icon_search);
        drawableClose = parentView.findViewById(R.id.img_icon_search_check);

        /* Colors */
        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        // Title and right label use the light variant of the accent colour. handleDarkMode sets
        // both again after a theme change.
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        ImageViewCompat.setImageTintList(ivRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(btnMenu, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(ButtonHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));

        subToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        etSearch.setTextColor(Color.BLACK);
        ImageViewCompat.setImageTintList(imgIconSearch, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

        // Resolved before the adapter setup below, which needs the RecyclerView.
        recyclerView = parentView.findViewById(R.id.rv_media_grid);
        final Button btnLeft = parentView.findViewById(R.id.btn_left);
        final Button btnRight = parentView.findViewById(R.id.btn_right);

        // Reset here so that a view re-created on the same fragment instance sends its initial
        // request again on the next onResume.
        firstOnResume = true;

        // filteredMediaList stays null until parseMedias creates it on the first response.
        filteredMediaList = null;

        // Set Help
        View touchBtn = parentView.findViewById(R.id.ButtonTouchHelp);
        // Uses activity, which onAttach must already have set. Help ids are laid out in pages: the
        // tag starts at the HELP_MEDIA_GRID value and the next line adds the type times the page
        // offset.
        touchBtn.setTag(activity.getResources().getInteger(R.integer.HELP_MEDIA_GRID));
        // For example, a type of "2" gives base + 2 × offset. getTypeAsInt uses Integer.parseInt,
        // so a type that is not numeric throws NumberFormatException here.
        touchBtn.setTag((Integer) touchBtn.getTag() + (getTypeAsInt() * getResources().getInteger(R.integer.HELP_PAGE_INDEX_OFFSET)));
        // Must run after the tag is set, because the help button reads its page from that tag.
        setHelpButton(parentView);

        final TextView emptyTV = parentView.findViewById(R.id.emptyListTV);
        // Empty-list label size is fixed at 18 dp, in COMPLEX_UNIT_DIP units, whatever the layout
        // says.
        emptyTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

        // Title
        tvTitle.setText(getTitle());

        // The left and right buttons of the search toolbar cancel the search and run it, the same
        // two paths that the clear icon and the IME action use.
        btnLeft.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                keyboardToolbarSearchCloseCB();
            }
        });

        btnRight.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                keyboardToolbarSearchSearchCB();
            }
        });

        // Adapter
        adapter = new MediaListAdapter(activity);
        // Row heights vary with the media text, so fixed size is turned off.
        recyclerView.setHasFixedSize(false);
        // The listener must be set before rows exist, since row taps are passed to onClick.
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Handles only the keyboard's search key. Returning false for other actions lets the
        // system handle them as usual.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Cleared before searching so that the next back press cancels the search rather
                // than being used up by the keyboard flag.
                keyboardWasOpen = false;
                performSearch();
                handled = true;
            }
            return handled;
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Clear icon visibility follows text length after each edit. For example, deleting
                // the last character hides it.
                if (etSearch.length() > 0) {
                    drawableClose.setVisibility(View.VISIBLE);
                } else {
                    drawableClose.setVisibility(View.GONE);
                }
            }
        });

        drawableClose.setOnClickListener(v -> {
            keyboardToolbarSearchCloseCB();
        });

        // Set Keyboard Observer
        treeObserver = () -> {
            // Guard for layout passes that arrive after onDestroyView has set parentView to null.
            if (null != parentView) {
                Rect r = new Rect();
                parentView.getWindowVisibleDisplayFrame(r);
                // Keyboard detection by height. For example, with a root of 2000 px and a visible
                // frame from 0 to 1200, heightDiff is 800, which is over 500, so the keyboard
                // counts as open.
                int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 500) { // if more than 500 pixels, its probably a keyboard...
                    // Acts only on the closed-to-open change. Repeated layout passes while the
                    // keyboard stays up change nothing.
                    if (!keyboardIsOpen) {
                        shouldHideBottomToolbar(true, this);
                        LinearLayout rl_search_toolbar = parentView.findViewById(R.id.rl_search_toolbar);
                        if (rl_search_toolbar != null) {
                            rl_search_toolbar.setVisibility(View.VISIBLE);
                        }
                        // Both flags are set together. keyboardWasOpen is later cleared by search
                        // actions or by back, while keyboardIsOpen follows the real layout.
                        keyboardIsOpen = true;
                        keyboardWasOpen = true;
                    }
                } else if (keyboardIsOpen) {
                    LinearLayout rl_search_toolbar = parentView.findViewById(R.id.rl_search_toolbar);
                    if (rl_search_toolbar != null) {
                        rl_search_toolbar.setVisibility(View.GONE);
                    }
                    // The bottom toolbar is shown again only after the search toolbar is hidden,
                    // reversing the opening order.
                    shouldHideBottomToolbar(false, this);
                    keyboardIsOpen = false;
                    keyboardWasOpen = false;
                }
            }
        };
        // Kept in a field so onDestroyView can remove this exact listener before it sets
        // parentView to null.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        // The first-time help is keyed by MediaGridFragment's simple name plus this fragment's
        // type, and it is anchored on the help touch button.
        HelpViewFirstTimeUtil.showHelpView(activity, MediaGridFragment.class.getSimpleName(), getType(), parentView.findViewById(R.id.ButtonTouchHelp));

        return parentView;
    }

    /**
     * Save screen state
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Super runs first, so the clear call below also removes whatever super put in the bundle.
        super.onSaveInstanceState(outState);
        try {
            // Stores the title under "VideoListType" in the private "Preferences" file. Any
            // failure is only printed.
            SharedPreferences.Editor editor = this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
            editor.putString("VideoListType", getTitle());
            editor.apply();
            // Leaves the bundle empty, so nothing from this fragment is restored from saved state.
            outState.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removal needs both parentView and treeObserver, so it must come before both are set to
        // null below.
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
        // Clear right menu.
        ((StartupActivity) activity).clearViewInRightMenu();

        // Stops a request that may still be pending. Its callbacks reach parentView and activity,
        // which are set to null just below.
        if (serviceApiHelperMediasMessage != null) {
            serviceApiHelperMediasMessage.stopCall();
        }

        // Releases every list, JSON object, view and the activity. mediasDefaultCountry and
        // mediasDefaultLanguage become null, which getDefaultCountryAndLanguage checks when the
        // view is created again.
        this.countriesList = null;
        this.languagesList = null;
        this.medias = null;
        this.mediasCountries = null;
        this.mediasLanguages = null;
        this.availableMediasCountries = null;
        this.mediasDefaultCountry = null;
        this.mediasDefaultLanguage = null;
        this.mediasDefaultCountryServer = null;
        this.mediasDefaultLanguageServer = null;
        this.selectedLanguage = null;
        this.selectedCountry = null;
        this.tempSelectedLanguage = null;
        this.tempSelectedCountry = null;
        this.serviceApiHelperMediasMessage = null;
        this.activity = null;
        this.adapterCountry = null;
        this.adapterLanguage = null;
        this.drawableClose = null;
        this.etSearch = null;
        this.countryAndLanguageView = null;
        this.recyclerView = null;
        this.adapter = null;
        this.tvTitle = null;
        this.txtRightAction = null;
        this.treeObserver = null;
        this.parentView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Colours the toolbar images on each resume, not only at creation.
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));

        // The stored language marker is refreshed when it is null, empty or different from the
        // current device language.
        if (Globals.storedLanMediasList == null || Globals.storedLanMediasList.isEmpty() || !Globals.storedLanMediasList.equals(Lib.getLanguage())) {
            Globals.setStoredLanMediasList(activity, Lib.getLanguage());
        }

        // Only perform the first request on the first resume.
        if (firstOnResume) {
            // Cleared before the request so a later resume does not send it again.
            firstOnResume = false;
            // Picks the saved pair or US/en. It must come before sendMessage, which reads the two
            // default fields.
            getDefaultCountryAndLanguage();
            // Empty search string and a visible progress bar. The response arrives in
            // onGetMediaList.
            sendMessage(getType(), "", mediasDefaultCountry, mediasDefaultLanguage, true);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // activity is set only for a FragmentActivity host. Every later use of the field, and the
        // casts to StartupActivity, rely on this.
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Reads the night bits from the fragment's current resources rather than from newConfig.
        final int uiMode = getResources().getConfiguration().uiMode;
        switch (uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            // Both the light and the dark branch run the same recolouring. A night value that is
            // undefined skips it.
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                handleDarkMode();
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                handleDarkMode();
                break;
        }

        // Super runs after the recolouring.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Go to previous page
     */
    @Override
    public void onBackPressed() {
        // Back press order: first it only clears the keyboard flag, then it cancels an active
        // search, and only after that does it pop this fragment, and only when the fragment is on
        // top.
        if (keyboardWasOpen) {
            keyboardWasOpen = false;
        } else if (isSearching) {
            cancelSearch();
        } else if (FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }

    @Override
    public void onClick(@Nullable String type, @Nullable String title) {
        // Title and type come from the tapped row. The other two arguments are null, and the
        // fragment is added with the flag true.
        MediaGridFragment fragment = MediaGridFragment.newInstance(title, null, type, null);
        FragmentUtil.add(activity, fragment, true);
    }

    /**
     * New instance of Fragment
     *
     * @param type  Media list type
     * @param title Media list title
     * @return Media list fragment
     */
    public static MediaListFragment newInstance(String type, String title) {
        // init must run before the fragment is attached, because setArguments is not allowed once
        // the fragment's state is saved.
        MediaListFragment f = new MediaListFragment();
        f.init(type, title);
        return f;
    }

    /**
     * Dark Mode Condition
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        // Each adapter is touched only if it exists. The two country and language adapters are
        // switched to their dark-mode colour filter on either theme.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (adapterCountry != null) {
            adapterCountry.setEnableColorFilterDarkMode(true);
        }
        if (adapterLanguage != null) {
            adapterLanguage.setEnableColorFilterDarkMode(true);
        }
    }

    // endregion

    // ------------------------------------------------------------------------------
    //  region Fragment arguments
    // ------------------------------------------------------------------------------

    /**
     * Pass the parameters of a fragment type and title
     *
     * @param type  Media list type
     * @param title Media list title
     */
    public void init(String type, String title) {
        // getType, getTypeAsInt and getTitle read these two keys, each with its own default.
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        arguments.putString("title", title);
        setArguments(arguments);
        // Clears the cached data so that nothing from an earlier init is kept.
        initVars();
    }

    /**
     * Reset variables to null
     */
    private void initVars() {
        this.mediaList = null;
        this.filteredMediaList = null;
        this.mediasCountries = null;
        this.mediasLanguages = null;
        this.mediasDefaultCountry = null;
        this.mediasDefaultLanguage = null;
    }

    /**
     * Get media list type
     *
     * @return Media list type as string
     */
    public String getType() {
        // Returns "" when there are no arguments or no type. getMedias turns that into typeId -1.
        return getArguments() != null ? getArguments().getString("type", "") : "";
    }

    /**
     * Get media list type
     *
     * @return Media list type as int
     */
    private int getTypeAsInt() {
        // The default "0" gives 0. A type that is not numeric throws NumberFormatException.
        return getArguments() != null ? Integer.parseInt(getArguments().getString("type", "0")) : 0;
    }

    /**
     * Get title of MediaListFragment
     *
     * @return Title String
     */
    public String getTitle() {
        String title = (getArguments() != null ? getArguments().getString("title", "") : "");
        // Removes each "-\n" pair. For example, "Top Med-\nia" becomes "Top Media", while other
        // line breaks are kept.
        return title.replaceAll("-\n", "");
    }

    // endregion


    // ------------------------------------------------------------------------------
    //  region Send Messages
    // ------------------------------------------------------------------------------

    /**
     * Public method to get media list
     *
     * @param type            Media list type
     * @param searchString    Search term
     * @param country         Country code
     * @param language        Language code
     * @param showProgressbar true/false
     */
    public void sendMessage(String type, String searchString, String country, String language, boolean showProgressbar) {
        // Public entry point used by onResume, by the retries in onGetMediaList and by
        // applySelectedCountryAndLanguage. It passes everything straight to getMedias.
        getMedias(type, searchString, country, language, showProgressbar);
    }

    /**
     * Get medias call
     *
     * @param type            Media list type
     * @param searchString    Search term
     * @param country         Country code
     * @param language        Language code
     * @param showProgressbar true/false
     */
    private void getMedias(String type, String searchString, String country, String language, boolean showProgressbar) {
        // A null or empty type gives -1. Any other value is parsed as an integer, so text that is
        // not numeric throws.
        int typeId = type == null || type.isEmpty() ? -1 : Integer.parseInt(type);
        // The message body carries the type, search term and the country and language codes.
        String sendMessage = MediasListMessage.create(type, searchString, country, language);
        RequestObject requestObject = new RequestObject(sendMessage, 112, typeId);


        // Stored in the field so onDestroyView can stop the call.
        serviceApiHelperMediasMessage = ServiceApiHelper.getInstance(activity);
        // The helper's own error alerts are turned off, because onFailedGetMediaList shows its own
        // alert.
        serviceApiHelperMediasMessage.enableErrorAlerts(false);
        serviceApiHelperMediasMessage.enqueue(requestObject, showProgressbar, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject msg) {
                // The response is handled first. Then the search is closed, which clears the
                // search box and re-filters only if a search was active.
                onGetMediaList(msg);
                keyboardToolbarSearchCloseCB();
            }

            @Override
            public void onMsgFailure(String errorMessage) {
                // A server error message goes to the alert. An HTTP failure passes null, which
                // selects the generic "content not available" text.
                onFailedGetMediaList(errorMessage);
            }

            @Override
            public void onHttpFailure() {
                onFailedGetMediaList(null);
            }
        });
    }
    // endregion


    // ------------------------------------------------------------------------------
    //  region onFailedGetMediaList
    // ------------------------------------------------------------------------------

    /**
     * Method being called after a failed attempt at getting the media list
     */
    public void onFailedGetMediaList(String errorMessage) {
        // Any exception is ignored. For example, if parentView is already null after
        // onDestroyView, the lookup throws and nothing is shown.
        try {
            // Ends the progress state started in onCreateView before the empty view and the alert
            // are shown.
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));
            // Show no content label
            parentView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);

            // Display Error Alert Message
            if (errorMessage != null && !errorMessage.isEmpty()) {
                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG), errorMessage, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
            } else {
                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG), LocStringUtil.getString(activity, R.string.CONTENT_NOT_AVAILABLE_LBL_TAG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
            }
        } catch (Exception ignored) {
        }
    }

    // endregion


    // ------------------------------------------------------------------------------
    //  region Search
    // ------------------------------------------------------------------------------

    /**
     * Search method after the action
     */
    private void keyboardToolbarSearchSearchCB() {
        // Same path as the IME search action: the keyboard flag is cleared, then performSearch
        // runs.
        keyboardWasOpen = false;
        performSearch();
    }

    /**
     * Cancel the search action
     */
    private void keyboardToolbarSearchCloseCB() {
        // Clearing the keyboard flag first means the next back press is not used up by it.
        keyboardWasOpen = false;
        cancelSearch();
    }

    /**
     * Perform search action
     */
    private void performSearch() {
        // Set before filtering so that onBackPressed and cancelSearch see an active search.
        isSearching = true;
        final EditText etSearchList = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearchList);
        applyFilter();
    }

    /**
     * Undo search action
     */
    private void cancelSearch() {
        // Hides the keyboard and empties the field. Focus then moves to parentView so the field no
        // longer holds it.
        EditText etSearchList = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearchList);
        etSearchList.setText("");
        parentView.requestFocus();
        // With the field now empty, applyFilter restores the full mediaList. When no search was
        // active, nothing is re-filtered. The flag is cleared only afterwards.
        if (isSearching) {
            applyFilter();
        }
        isSearching = false;
    }

    /**
     * Apply the filter to the media fragment
     */
    private void applyFilter() {
        try {
            // The filter text is trimmed and upper-cased, and item text is upper-cased too, so
            // matching ignores case.
            String filterString = ((EditText) parentView.findViewById(R.id.et_search_list)).getText().toString().trim().toUpperCase();
            View empty_view = parentView.findViewById(R.id.empty_view);
            // The empty view is hidden at the start of each pass and shown again only if the
            // result is empty.
            empty_view.setVisibility(View.GONE);

            // Terms are split on whitespace. For example, " rock  news " gives ["ROCK", "NEWS"].
            String[] filters = filterString.split("\\s+");
            if (filterString.length() > 0) {
                filteredMediaList = new ArrayList<>();
                if (mediaList != null) {
                    // An item is kept if its text contains any one term. With the terms above,
                    // "Rock Hits" matches and "Jazz" does not. The break stops an item being added
                    // twice.
                    for (MediaList item : mediaList) {
                        for (String filter : filters) {
                            if (item.getText().toUpperCase().contains(filter)) {
                                filteredMediaList.add(item);
                                break;
                            }
                        }
                    }
                }
            } else {
                // Empty filter text restores filteredMediaList as a full copy of mediaList.
                filteredMediaList.clear();
                filteredMediaList.addAll(mediaList);
            }

            // The adapter is updated before the emptiness check, so an empty result shows both the
            // empty list and the empty view.
            setDataToAdapter();

            if (filteredMediaList.size() == 0) {
                empty_view.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion


    // ------------------------------------------------------------------------------
    // region Get default country code and language code.
    // ------------------------------------------------------------------------------

    /**
     * Get the country and language of the selected default country and language
     */
    private void getDefaultCountryAndLanguage() {
        // Both values are stored per media type, so each type remembers its own pair.
        String savedCountry = Globals.getSelectedCountryMediaListByType(activity, getType());
        String savedLanguage = Globals.getSelectedLanguageMediaListByType(activity, getType());

        // The saved pair is used only when both halves exist and no pair is loaded yet. For
        // example, after init with "FR"/"fr" saved, it gives FR/fr. Any other case gives US/en.
        if (savedCountry != null && savedLanguage != null && mediasDefaultCountry == null && mediasDefaultLanguage == null) {
            mediasDefaultCountry = savedCountry;
            mediasDefaultLanguage = savedLanguage;
        } else {
            mediasDefaultCountry = "US";
            mediasDefaultLanguage = "en";
        }
    }

    /**
     * Get the best default country and language
     */
    private void getBestDefaultCountryAndLanguage() {
        // Picks the first pair that availableMediasCountries actually offers: the device pair,
        // then the server default, then US/en.
        try {
            String key1 = null;
            String key2 = null;

            // Applying UX/Product logic, we need to apply the information in the following order:
            if (availableMediasCountries != null) {
                // The device pair qualifies only if its country is a key in
                // availableMediasCountries and its language is in that country's array.
                if (!Lib.getCountry().isEmpty() && !Lib.getLanguage().isEmpty() && isKeyInCountryList(Lib.getCountry(), availableMediasCountries) && isKeyInLanguageListFromCountryList(Lib.getLanguage(), availableMediasCountries.getJSONArray(Lib.getCountry()))) {
                    key1 = Lib.getCountry(); // 1) Phone device’s country code and language code
                    key2 = Lib.getLanguage();
                }
                // The server pair is tried only when the device pair failed, and it needs the same
                // two checks.
                if (key1 == null && mediasDefaultCountryServer != null && !mediasDefaultCountryServer.isEmpty() && mediasDefaultLanguageServer != null && !mediasDefaultLanguageServer.isEmpty() && isKeyInCountryList(mediasDefaultCountryServer, availableMediasCountries) && isKeyInLanguageListFromCountryList(mediasDefaultLanguageServer, availableMediasCountries.getJSONArray(mediasDefaultCountryServer))) {
                    key1 = mediasDefaultCountryServer; // 2) Apply server medias default country and language code
                    key2 = mediasDefaultLanguageServer;
                }
            }
            // Also reached when availableMediasCountries is null, in which case neither earlier
            // check runs.
            if (key1 == null && key2 == null) { // 3) Anything else : defaults to US country and English language
                key1 = "US";
                key2 = "en";
            }
            mediasDefaultCountry = key1;
            mediasDefaultLanguage = key2;
            // Persists whichever pair was picked, so the next getDefaultCountryAndLanguage for
            // this type can start from it.
            saveDefaultCountryAndLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save default country and language to preferences
     */
    private void saveDefaultCountryAndLanguage() {
        Globals.setSelectedCountryMediaListByType(activity, getType(), mediasDefaultCountry);
        Globals.setSelectedLanguageMediaListByType(activity, getType(), mediasDefaultLanguage);
    }

    // endregion


    // ------------------------------------------------------------------------------
    //  region Media Parser
    // ------------------------------------------------------------------------------

    /**
     * Parse JSON response
     *
     * @param message JSON response
     */
    private void parseMedias(JSONObject message) {
        try {
            // Fresh lists are made before anything is read, so parseMediasList can clear and fill
            // filteredMediaList.
            filteredMediaList = new ArrayList<>();
            mediaList = new ArrayList<>();

            // Medias
            if (message.has("MediaList")) {
                // Each block runs only when its key is present. Missing keys keep the values from
                // the previous response.
                medias = message.getJSONObject("MediaList");
            }
            if (message.has("LeftIcon")) {
                leftIcon = message.getString("LeftIcon");
            }

            // Available Countries
            if (message.has("MediaListCountries")) {
                availableMediasCountries = message.getJSONObject("MediaListCountries");
            }

            // Country names
            if (message.has("Countries")) {
                mediasCountries = message.getJSONObject("Countries");
            }

            // Languages
            if (message.has("Languages")) {
                mediasLanguages = message.getJSONArray("Languages");
            }

            // Server medias default values
            if (message.has("DefaultCountry")) {
                mediasDefaultCountryServer = message.getString("DefaultCountry");
            }
            if (message.has("DefaultLanguage")) {
                mediasDefaultLanguageServer = message.getString("DefaultLanguage");
            }
        } catch (Exception e) {
            // A parse failure sets filteredMediaList to null. The fields already read keep their
            // new values.
            filteredMediaList = null;
            e.printStackTrace();
        }
    }

    /**
     * Method being called after a successful attempt at getting the media list
     *
     * @param message JSON response
     */
    private void onGetMediaList(final JSONObject message) {
        try {
            // Fills the JSON fields that the name lists, the adapters and the retry checks below
            // depend on.
            parseMedias(message);

            try {
                // Country display names. Entries equal to "" or " " are removed next, and
                // ArrayList.remove drops only the first match of each.
                countriesList = getCountryNameList();
                countriesList.remove("");
                countriesList.remove(" ");

                if (mediasDefaultCountry != null) {
                    // The display name of the default country code. messageTemplateKeyToValue
                    // returns "" when the code has no name, and both the committed and temp fields
                    // take that value.
                    tempSelectedCountry = selectedCountry = messageTemplateKeyToValue(mediasCountries, mediasDefaultCountry);
                    // The language list depends on the country, so it is built from the default
                    // country code.
                    languagesList = getLanguageNameList(mediasDefaultCountry);
                }
                if (mediasDefaultLanguage != null) {
                    // Language display name for the default code, or the code itself when no entry
                    // matches.
                    tempSelectedLanguage = selectedLanguage = languageTemplateKeyToValue(mediasLanguages, mediasDefaultLanguage);
                }

                // The country adapter is built once, on the first response that offers more than
                // one country. Later responses with several countries refresh its items, and
                // otherwise it is emptied.
                if (adapterCountry == null && countriesList != null && countriesList.size() > 1) {
                    // Inflate countries and languages view
                    RecyclerView rv = countryAndLanguageView.findViewById(R.id.rv_country);

                    DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                    final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
                    if (drawable != null) {
                        divider.setDrawable(drawable);
                    }
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(activity));

                    // indexOf gives -1 when the committed country name is not in the list.
                    int defaultSelection = countriesList.indexOf(selectedCountry);
                    adapterCountry = new SelectableListAdapter(countriesList, null, null, defaultSelection);
                    // Indents menu rows by 70 dp, converted to pixels for this device.
                    adapterCountry.setLeftMargin(Lib.converDpToPixel(activity, 70));
                    // Tap on a country row. It updates only the temp pair and the menu headers.
                    // The toolbar and list change when the menu is closed.
                    adapterCountry.setListener((pos, id) -> {
                        try {
                            // Save the selected country temporarily
                            tempSelectedCountry = countriesList.get(pos);
                            TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
                            TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);

                            // Maps the display name back to its code. When mediasCountries has no
                            // matching value, the name itself is used, matching
                            // getCountryNameList, which lists a bare code when it has no name.
                            String countryISOName = null;
                            if (mediasCountries != null) {
                                countryISOName = messageTemplateValueToKey(mediasCountries, tempSelectedCountry);
                            }
                            if ((countryISOName == null || countryISOName.isEmpty()) && !tempSelectedCountry.isEmpty()) {
                                countryISOName = tempSelectedCountry;
                            }

                            if (countryISOName != null && !countryISOName.isEmpty()) {
                                // Refresh languages list
                                languagesList = getLanguageNameList(countryISOName);
                                if (languagesList.size() > 0) {
                                    // The current temp language is kept if still offered.
                                    // Otherwise, it is read as a code and mapped to its name.
                                    // Otherwise, the first name of the sorted list is used.
                                    if (languagesList.contains(tempSelectedLanguage)) {
                                        tempSelectedLanguage = tempSelectedLanguage;
                                    } else if (languagesList.contains(languageTemplateKeyToValue(mediasLanguages, tempSelectedLanguage))) {
                                        tempSelectedLanguage = languageTemplateKeyToValue(mediasLanguages, tempSelectedLanguage);
                                    } else {
                                        if (languagesList.size() > 0) {
                                            tempSelectedLanguage = languagesList.get(0);
                                        } else {
                                            tempSelectedLanguage = "";
                                        }
                                    }
                                    // Position of the chosen language in the rebuilt list, used to
                                    // preselect it.
                                    int defaultSelection2 = languagesList.indexOf(tempSelectedLanguage);

                                    // An existing language adapter is refreshed in place.
                                    // Otherwise, createLanguageAdapter builds one, but only if
                                    // more than one language is offered.
                                    if (adapterLanguage != null) {
                                        adapterLanguage.setItems(languagesList, null, null);
                                        adapterLanguage.setSelectedPos(defaultSelection2);
                                        LinearLayout ll_language = countryAndLanguageView.findViewById(R.id.ll_language);
                                        if (languagesList.size() > 1) {
                                            ll_language.setVisibility(View.VISIBLE);
                                        } else {
                                            ll_language.setVisibility(View.GONE);
                                        }
                                    } else {
                                        createLanguageAdapter();
                                    }

                                    if (tempSelectedCountry != null) {
                                        tvSelectedCountry.setText(tempSelectedCountry);
                                    }
                                    if (tempSelectedLanguage != null) {
                                        tvSelectedLanguage.setText(tempSelectedLanguage);
                                    }
                                    // Marks the tapped row after the language list has been
                                    // rebuilt.
                                    adapterCountry.setSelectedPos(pos);

                                    LinearLayout ll_language = countryAndLanguageView.findViewById(R.id.ll_language);
                                    if (languagesList.size() > 1) {
                                        ll_language.setVisibility(View.VISIBLE);
                                    } else {
                                        ll_language.setVisibility(View.GONE);
                                    }
                                } else {
                                    ((LinearLayout) countryAndLanguageView.findViewById(R.id.ll_language)).setVisibility(View.GONE);
                                }
                            }
                            ((RelativeLayout) countryAndLanguageView.findViewById(R.id.rl_selected_country)).performClick();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    });
                    // The divider is added once, together with the adapter, because this branch
                    // runs only while adapterCountry is null.
                    rv.addItemDecoration(divider);

                    rv.setAdapter(adapterCountry);

                } else if (countriesList != null && countriesList.size() > 1) {
                    adapterCountry.setItems(countriesList, null, null);
                    int defaultSelection = countriesList.indexOf(selectedCountry);
                    adapterCountry.setSelectedPos(defaultSelection);
                } else {
                    if (adapterCountry != null) {
                        adapterCountry.setItems(new ArrayList<>(), null, null);
                    }
                }

                // Runs on every response so the language section matches the languagesList just
                // rebuilt.
                createLanguageAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Writes the committed names into the menu headers and toolbar label, and sets which
            // menu sections show.
            showOrHideCountryLanguageMenu(parentView);

            // Need to check if the country name and language name contain the retrieved data from the received JSONObject
            if (medias != null && availableMediasCountries != null) {
                // Retry rule for each response. If the cached media holds the current country and
                // language codes, the list is shown. If not, a new request is sent with the best
                // default pair. Only a miss after the US/en fallback, or after the same pair was
                // chosen again, ends in the failure path, so neither pair is re-requested endlessly.
                if (medias.has(mediasDefaultCountry) && medias.getJSONObject(mediasDefaultCountry).has(mediasDefaultLanguage)) {
                    // Only proceed while actually executing the default country name and language.
                    parseMediasList();
                    // Shows the parsed, sorted list. onReady then ends the progress state.
                    setDataToAdapter();
                    onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));
                } else if (requestedWithDefaultCountryAndLanguage) {
                    // A miss after the last allowed retry goes to the failure view.
                    onFailedGetMediaList(null);
                } else {
                    // The pair just requested is kept so the next check can tell whether the best
                    // default only repeats it.
                    String previousCountry = mediasDefaultCountry;
                    String previousLanguage = mediasDefaultLanguage;
                    getBestDefaultCountryAndLanguage();
                    // The flag is set when the best default fell all the way back to US/en or
                    // repeats the pair just requested. A later response that still lacks it then
                    // goes to onFailedGetMediaList instead of requesting again.
                    if ((mediasDefaultCountry.equals("US") && mediasDefaultLanguage.equals("en"))
                            || (mediasDefaultCountry.equals(previousCountry) && mediasDefaultLanguage.equals(previousLanguage))) {
                        requestedWithDefaultCountryAndLanguage = true;
                    }
                    // For example, with "DE"/"de" missing and the device pair "FR"/"fr" available,
                    // FR/fr is requested with the flag still false. If that misses too, FR/fr
                    // repeats the previous pair, so the flag is set, and one more miss ends in
                    // failure.
                    sendMessage(getType(), "", mediasDefaultCountry, mediasDefaultLanguage, true);
                }
            } else {
                // Reached when the response lacked medias or the available countries. Here only a
                // fall-back to US/en sets the flag, with no check for a repeated pair.
                if (requestedWithDefaultCountryAndLanguage) {
                    onFailedGetMediaList(null);
                } else {
                    // Get a better default country and language
                    getBestDefaultCountryAndLanguage();
                    if (mediasDefaultCountry.equals("US") && mediasDefaultLanguage.equals("en")) {
                        requestedWithDefaultCountryAndLanguage = true;
                    }
                    sendMessage(getType(), "", mediasDefaultCountry, mediasDefaultLanguage, true);
                }
            }
        } catch (Exception e) {
            // Any exception in the steps above clears the shown list and goes to the failure view.
            e.printStackTrace();
            filteredMediaList = null;
            onFailedGetMediaList(null);
        }
    }

    /**
     * Create the language adapter or refresh its items
     */
    private void createLanguageAdapter() {
        try {
            // Built only when there is more than one language and no adapter exists yet. The
            // second branch refreshes an existing adapter, even for one item.
            if (adapterLanguage == null && languagesList != null && languagesList.size() > 1) {
                RecyclerView rv = countryAndLanguageView.findViewById(R.id.rv_language);

                DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
                if (drawable != null) {
                    divider.setDrawable(drawable);
                }
                rv.setHasFixedSize(true);
                rv.setLayoutManager(new LinearLayoutManager(activity));

                // The committed language picks the first row to select. It is -1 if absent.
                int defaultSelection = languagesList.indexOf(selectedLanguage);
                adapterLanguage = new SelectableListAdapter(languagesList, null, null, defaultSelection);
                adapterLanguage.setLeftMargin(Lib.converDpToPixel(activity, 70));
                // Tap on a language row. It marks the row, stores the temp language and updates
                // both headers. The header click then collapses the list.
                adapterLanguage.setListener((pos, id) -> {
                    try {
                        adapterLanguage.setSelectedPos(pos);
                        // Save the selected language temporarily
                        tempSelectedLanguage = languagesList.get(pos);
                        TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
                        TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
                        if (tempSelectedCountry != null) {
                            tvSelectedCountry.setText(tempSelectedCountry);
                        }
                        if (tempSelectedLanguage != null) {
                            tvSelectedLanguage.setText(tempSelectedLanguage);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    ((RelativeLayout) countryAndLanguageView.findViewById(R.id.rl_selected_language)).performClick();
                });
                rv.addItemDecoration(divider);

                rv.setAdapter(adapterLanguage);
                ((LinearLayout) countryAndLanguageView.findViewById(R.id.ll_language)).setVisibility(View.VISIBLE);
            } else if (adapterLanguage != null && languagesList != null && languagesList.size() > 0) {
                adapterLanguage.setItems(languagesList, null, null);
                // Refreshes use the temp language rather than the committed one, so a pick made in
                // the open menu stays selected.
                int defaultSelection = languagesList.indexOf(tempSelectedLanguage);
                adapterLanguage.setSelectedPos(defaultSelection);
                ((LinearLayout) countryAndLanguageView.findViewById(R.id.ll_language)).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) countryAndLanguageView.findViewById(R.id.ll_language)).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion


    // ------------------------------------------------------------------------------
    //  region Apply All items from received JSON to Adapter
    // ------------------------------------------------------------------------------

    /**
     * Set media list to adapter
     */
    private void setDataToAdapter() {
        // Every path that changes filteredMediaList calls this afterwards so the rows are
        // refreshed.
        adapter.setMediasList(filteredMediaList);
    }

    /**
     * Parse Media List
     */
    private void parseMediasList() {
        // Callers check first that medias holds the current pair. An empty or null medias leaves
        // both lists unchanged.
        if (medias != null && medias.length() > 0) {
            filteredMediaList.clear();
            try {
                // Items for the current country and language codes. A missing pair throws, and the
                // exception is caught below.
                JSONArray medias2 = medias.getJSONObject(mediasDefaultCountry).getJSONArray(mediasDefaultLanguage);
                for (int i = 0; i < medias2.length(); i++) {
                    JSONObject jsonObject = medias2.getJSONObject(i);
                    // Missing fields default to "" for text and action and 0 for sequence. Each
                    // item also gets leftIcon from the response.
                    String text = jsonObject.has("text") ? jsonObject.getString("text") : "";
                    String action = jsonObject.has("action") ? jsonObject.getString("action") : "";
                    int sequence = jsonObject.has("sequence") ? jsonObject.getInt("sequence") : 0;
                    MediaList item = new MediaList(text, action, sequence, leftIcon);
                    filteredMediaList.add(item);
                }
                sortMediaList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when parsing stopped partway, so mediaList always matches what
            // filteredMediaList holds. It serves as the full list for search.
            mediaList = new ArrayList<>();
            mediaList.addAll(filteredMediaList);
        }
    }

    /**
     * Sort by sequence
     */
    private void sortMediaList() {
        // Sorts by ascending sequence with null items last. For example, sequences 3, 1, 2 give 1,
        // 2, 3, and Collections.sort is stable, so equal sequences keep server order.
        Collections.sort(filteredMediaList, (a, b) -> {
            if (a == null && b == null) {
                return 0;
            }
            if (a == null) {
                return 1;
            }

            if (b == null) {
                return -1;
            }

            return a.getSequence() - b.getSequence();
        });
    }

    // endregion


    // ------------------------------------------------------------------------------
    //  region Show media country and language in the menu
    // ------------------------------------------------------------------------------

    /**
     * Show Country and language in the menu if necessary
     *
     * @param view Current view
     */
    private void showOrHideCountryLanguageMenu(View view) {
        // A section counts only when it offers more than one entry, because a single choice leaves
        // nothing to pick.
        boolean country = (countriesList != null && countriesList.size() > 1);
        boolean language = (languagesList != null && languagesList.size() > 1);

        final LinearLayout llRightAction = view.findViewById(R.id.ll_right_action);
        final LinearLayout llCountry = countryAndLanguageView.findViewById(R.id.ll_country);
        final LinearLayout llLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
        final RelativeLayout rlSelectedCountry = countryAndLanguageView.findViewById(R.id.rl_selected_country);
        final RelativeLayout rlSelectedLanguage = countryAndLanguageView.findViewById(R.id.rl_selected_language);
        final View ivSelectedCountry = countryAndLanguageView.findViewById(R.id.iv_selected_country);
        final View ivSelectedLanguage = countryAndLanguageView.findViewById(R.id.iv_selected_language);
        final RecyclerView rvCountry = countryAndLanguageView.findViewById(R.id.rv_country);
        final RecyclerView rvLanguage = countryAndLanguageView.findViewById(R.id.rv_language);

        // Both lists start collapsed each time the menu is rebuilt.
        rvCountry.setVisibility(View.GONE);
        rvLanguage.setVisibility(View.GONE);

        final TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
        final TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
        final TextView txtRightAction = parentView.findViewById(R.id.tv_right_action);

        String countryLanguage = "";
        if (mediasDefaultCountry != null) {

            // The toolbar label is built as "country | language". For example, "France |
            // Français". An unknown country code leaves the country part as "".
            countryLanguage = selectedCountry = messageTemplateKeyToValue(mediasCountries, mediasDefaultCountry);
            tvSelectedCountry.setText(selectedCountry);
        }
        if (mediasDefaultLanguage != null) {
            selectedLanguage = languageTemplateKeyToValue(mediasLanguages, mediasDefaultLanguage);
            countryLanguage += " | " + selectedLanguage;
            tvSelectedLanguage.setText(selectedLanguage);
        }
        txtRightAction.setText(countryLanguage);

        // The listeners are set again on each response and replace the earlier ones.
        llRightAction.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                openCountryLanguageMenu();
            }
        });
        // Each header toggles its own list and arrow, and only when its adapter exists.
        rlSelectedCountry.setOnClickListener(v -> {
            if (adapterCountry != null) {
                isSelectedCountryListExpanded = !isSelectedCountryListExpanded;
                if (isSelectedCountryListExpanded) {
                    animateExpand(ivSelectedCountry);
                } else {
                    animateCollapse(ivSelectedCountry);
                }
                rvCountry.setVisibility(isSelectedCountryListExpanded ? View.VISIBLE : View.GONE);
                // Starts the RecyclerView's layout animation, if one is set, as the list appears.
                rvCountry.scheduleLayoutAnimation();
                rvCountry.invalidate();
            }
        });
        rlSelectedLanguage.setOnClickListener(v -> {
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
        });

        // With no section, the toolbar action is hidden. With only languages, the country section
        // is hidden. With only countries, the language section is hidden. With both, all three
        // show.
        if (!country && !language) {
            llRightAction.setVisibility(View.GONE);
        } else if (!country) {
            llRightAction.setVisibility(View.VISIBLE);
            llCountry.setVisibility(View.GONE);
        } else if (!language) {
            llRightAction.setVisibility(View.VISIBLE);
            llCountry.setVisibility(View.VISIBLE);
            llLanguage.setVisibility(View.GONE);
        } else {
            llRightAction.setVisibility(View.VISIBLE);
            llCountry.setVisibility(View.VISIBLE);
            llLanguage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Open the country and language menu
     */
    private void openCountryLanguageMenu() {
        // Runs only if a country adapter exists. It resets any temp pick that differs from the
        // committed pair, so the menu opens showing the committed pair.
        if (adapterCountry != null) {
            try {
                // The temp and committed fields must be non-null here, or equals throws, and the
                // catch below then skips the reset.
                if (!tempSelectedCountry.equals(selectedCountry) || !tempSelectedLanguage.equals(selectedLanguage)) {
                    tempSelectedCountry = selectedCountry;
                    tempSelectedLanguage = selectedLanguage;

                    final TextView txtRightAction = parentView.findViewById(R.id.tv_right_action);
                    final TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
                    final TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);

                    String countryLanguage = "";
                    if (selectedCountry != null) {
                        countryLanguage = selectedCountry;
                        tvSelectedCountry.setText(selectedCountry);
                    }
                    if (selectedLanguage != null) {
                        countryLanguage += " | " + selectedLanguage;
                        tvSelectedLanguage.setText(selectedLanguage);
                    }
                    txtRightAction.setText(countryLanguage);

                    // Reselects the committed country row. It is -1 if absent.
                    int defaultSelection = countriesList.indexOf(selectedCountry);
                    adapterCountry.setSelectedPos(defaultSelection);

                    // Name to code, falling back to the name itself when there is no match, as in
                    // the country row listener.
                    String countryISOName = messageTemplateValueToKey(mediasCountries, selectedCountry);
                    if ((countryISOName == null || countryISOName.isEmpty()) && !selectedCountry.isEmpty()) {
                        countryISOName = selectedCountry;
                    }

                    if (countryISOName != null) {
                        languagesList = getLanguageNameList(countryISOName);
                        if (languagesList.size() > 0) {
                            // Only an existing language adapter is refreshed here. This path never
                            // creates one.
                            if (adapterLanguage != null) {
                                int defaultSelection2 = languagesList.indexOf(selectedLanguage);
                                adapterLanguage.setItems(languagesList, null, null);
                                adapterLanguage.setSelectedPos(defaultSelection2);
                                LinearLayout ll_language = countryAndLanguageView.findViewById(R.id.ll_language);
                                if (languagesList.size() > 1) {
                                    ll_language.setVisibility(View.VISIBLE);
                                } else {
                                    ll_language.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            ((LinearLayout) countryAndLanguageView.findViewById(R.id.ll_language)).setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Used as the menu's negative button action: it closes the menu, then commits the temp
        // pair.
        View.OnClickListener negativeBt = view -> {
            closeCountryLanguageMenu();
            applySelectedCountryAndLanguage();
        };

        StartupActivity activity = (StartupActivity) this.activity;
        // The shared country and language view goes into the host's right menu with no third
        // handler. The clear button is hidden before the menu opens.
        activity.setViewInRightMenu(countryAndLanguageView, negativeBt, null);
        activity.hideClearButton(true);
        activity.openRightMenu();

        // Always Hide keyboard if open.
        EditText etSearchList = parentView.findViewById(R.id.et_search_list);
        // Hides the keyboard and clears its flag so the next back press is not used up by it.
        Lib.hideSoftKeyboard(this.activity, etSearchList);
        keyboardWasOpen = false;
    }

    /**
     * Collapse the country and language menu
     */
    private void closeCountryLanguageMenu() {
        ((StartupActivity) activity).closeRightMenu(() -> {
            // The callback given to closeRightMenu collapses both lists, resets the expanded flags
            // and rotates both arrows back, so the next open starts collapsed.
            final RecyclerView rvCountry = countryAndLanguageView.findViewById(R.id.rv_country);
            final RecyclerView rvLanguage = countryAndLanguageView.findViewById(R.id.rv_language);
            final View ivSelectedCountry = countryAndLanguageView.findViewById(R.id.iv_selected_country);
            final View ivSelectedLanguage = countryAndLanguageView.findViewById(R.id.iv_selected_language);
            rvCountry.setVisibility(View.GONE);
            rvLanguage.setVisibility(View.GONE);
            isSelectedCountryListExpanded = false;
            isSelectedLanguageListExpanded = false;
            animateCollapse(ivSelectedLanguage);
            animateCollapse(ivSelectedCountry);
        });
    }

    /**
     * Apply selected country and language
     */
    private void applySelectedCountryAndLanguage() {
        // A changed pair is committed and shown from the cached medias with no new request. An
        // unchanged pair sends a fresh request for the current codes instead.
        if (!tempSelectedCountry.equals(selectedCountry) || !tempSelectedLanguage.equals(selectedLanguage)) {
            final TextView txtRightAction = parentView.findViewById(R.id.tv_right_action);
            final TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
            final TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
            selectedCountry = tempSelectedCountry;
            selectedLanguage = tempSelectedLanguage;

            if (mediasCountries != null) {
                // Name to country code. If mediasCountries has no match, the name itself is used.
                // If mediasCountries is null, the previous code is kept.
                mediasDefaultCountry = messageTemplateValueToKey(mediasCountries, selectedCountry);
                if ((mediasDefaultCountry == null || mediasDefaultCountry.isEmpty()) && !selectedCountry.isEmpty()) {
                    mediasDefaultCountry = selectedCountry;
                }
            }
            if (mediasLanguages != null) {
                // Name to language code, or the name itself if it is not found.
                mediasDefaultLanguage = languageTemplateValueToKey(mediasLanguages, selectedLanguage);
            }
            // Persists the new codes for this media type.
            saveDefaultCountryAndLanguage();

            String countryLanguage = "";
            if (selectedCountry != null) {
                countryLanguage = selectedCountry;
                tvSelectedCountry.setText(selectedCountry);
            }
            if (selectedLanguage != null) {
                countryLanguage += " | " + selectedLanguage;
                tvSelectedLanguage.setText(selectedLanguage);
            }
            txtRightAction.setText(countryLanguage);

            boolean hasItemsForTheMediasDefaultCountryAndLanguage = false;
            try {
                // The pair counts as cached only when medias has the country key and that
                // country's object has the language key.
                if (medias != null && medias.has(mediasDefaultCountry) && medias.getJSONObject(mediasDefaultCountry).has(mediasDefaultLanguage)) {
                    hasItemsForTheMediasDefaultCountryAndLanguage = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When the pair is not cached, filteredMediaList is left as it was and only passed to
            // the adapter again.
            if (hasItemsForTheMediasDefaultCountryAndLanguage) {
                parseMediasList();
            }
            setDataToAdapter();
        } else {
            sendMessage(getType(), "", mediasDefaultCountry, mediasDefaultLanguage, true);
        }
    }

    // endregion


    // ------------------------------------------------------------------------------
    //  region Helpers
    // ------------------------------------------------------------------------------

    /**
     * Look up the display name of a language code
     *
     * @param mediasLanguages Language Array
     * @param templateKey     Key
     * @return language name, or the key if not found
     */
    private String languageTemplateKeyToValue(JSONArray mediasLanguages, String templateKey) {
        // Returns the first entry whose "language" equals the key, using its "Local" name, else
        // "text", else "English". For example, "fr" with Local "Français" gives "Français".
        if (mediasLanguages != null) {
            for (int i = 0; i < mediasLanguages.length(); i++) {
                try {
                    JSONObject jsonObject = mediasLanguages.getJSONObject(i);
                    if (jsonObject.has("language") && jsonObject.getString("language").equals(templateKey)) {
                        if (jsonObject.has("Local")) {
                            return jsonObject.getString("Local");
                        } else if (jsonObject.has("text")) {
                            return jsonObject.getString("text");
                        } else {
                            return jsonObject.getString("English");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // An unknown code, or a null array, returns the key itself.
        return templateKey;
    }

    /**
     * Look up the value stored under a key
     *
     * @param mediasLanguages Lookup Object
     * @param templateKey     Key
     * @return value, or empty string if not found
     */
    private String messageTemplateKeyToValue(JSONObject mediasLanguages, String templateKey) {
        // Returns "" when the object is null or the key is missing, because getString throws and
        // the exception is caught. Callers test for "" to fall back to the code.
        String countryName = "";
        if (mediasLanguages != null) {
            try {
                countryName = mediasLanguages.getString(templateKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return countryName;
    }

    /**
     * Look up the language code of a language display name
     *
     * @param mediasLanguages Media Language Array
     * @param templateValue   Value
     * @return language code, or the value if not found
     */
    private String languageTemplateValueToKey(JSONArray mediasLanguages, String templateValue) {
        if (mediasLanguages != null) {
            for (int i = 0; i < mediasLanguages.length(); i++) {
                try {
                    JSONObject jsonObject = mediasLanguages.getJSONObject(i);
                    // Each entry is checked only against its top-priority name field, the same one
                    // languageTemplateKeyToValue returns. So an entry that has "Local" is not
                    // matched by its "English" name.
                    if (jsonObject.has("Local")) {
                        if (jsonObject.getString("Local").equals(templateValue)) {
                            return jsonObject.getString("language");
                        }
                    } else if (jsonObject.has("text")) {
                        if (jsonObject.getString("text").equals(templateValue)) {
                            return jsonObject.getString("language");
                        }
                    } else if (jsonObject.has("English")) {
                        if (jsonObject.getString("English").equals(templateValue)) {
                            return jsonObject.getString("language");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The input value is returned when nothing matches.
        return templateValue;
    }

    /**
     * Look up the key under which a value is stored
     *
     * @param mediasLanguages Lookup Object
     * @param templateValue   Value
     * @return key, or empty string if not found
     */
    private String messageTemplateValueToKey(JSONObject mediasLanguages, String templateValue) {
        if (mediasLanguages != null) {
            // Linear scan over the keys. The first key met whose value equals the given name is
            // returned. A value that is not a String never equals it.
            for (Iterator<String> key = mediasLanguages.keys(); key.hasNext(); ) {
                String item = key.next();
                try {
                    JSONObject jsonObject = mediasLanguages;
                    if (jsonObject.get(item).equals(templateValue)) {
                        return item;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // "" means no key was found, and callers then use the name itself.
        return "";
    }

    /**
     * Get the list of available countries
     *
     * @return List of available countries
     */
    private ArrayList<String> getCountryNameList() {
        // A local list that shadows the field. The caller assigns the result.
        ArrayList<String> countriesList = new ArrayList<>();
        try {
            // A null availableMediasCountries throws here, the exception is caught, and an empty
            // list is returned.
            for (Iterator<String> key = availableMediasCountries.keys(); key.hasNext(); ) {
                String item = key.next();
                if (!item.equals("")) {
                    // Each country uses its display name when one exists, and otherwise the bare
                    // code.
                    String countryName = messageTemplateKeyToValue(mediasCountries, item);
                    if (!countryName.isEmpty()) {
                        countriesList.add(countryName);
                    } else {
                        countriesList.add(item);
                    }
                }
            }
            // Plain String ordering, which is case-sensitive.
            Collections.sort(countriesList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countriesList;
    }

    /**
     * Get the list of available languages for a country
     *
     * @param country Country code
     * @return Array of available languages
     */
    private ArrayList<String> getLanguageNameList(String country) {
        ArrayList<String> languagesList = new ArrayList<>();
        try {
            JSONArray languagesAvailable = null;
            // A country with no entry in availableMediasCountries yields an empty list.
            if (availableMediasCountries.has(country)) {
                languagesAvailable = availableMediasCountries.getJSONArray(country);
            }
            if (languagesAvailable != null) {
                for (int i = 0; i < languagesAvailable.length(); i++) {
                    String item = languagesAvailable.getString(i);
                    if (!item.equals("")) {
                        // Codes are mapped to names. Since an unknown code maps to itself, only an
                        // empty name is dropped.
                        String languageName = languageTemplateKeyToValue(mediasLanguages, item);
                        if (!languageName.equals("")) {
                            languagesList.add(languageName);
                        }
                    }
                }
                // Sorted, so the "first language" fallback in the country listener is the first
                // name alphabetically.
                Collections.sort(languagesList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return languagesList;
    }

    /**
     * Check if availableCountries contains the checked country
     */
    private boolean isKeyInCountryList(String checkKey, JSONObject availableCountries) {
        // False for a null key, a null object or a missing key.
        return (checkKey != null && availableCountries != null && availableCountries.has(checkKey));
    }

    /**
     * Check if availableLanguages contains the checked language code
     */
    private boolean isKeyInLanguageListFromCountryList(String checkKey, JSONArray availableLanguages) {
        // Linear scan of the language codes. An element that cannot be read as a string is
        // skipped.
        if (checkKey != null && availableLanguages != null) {
            for (int i = 0; i < availableLanguages.length(); i++) {
                try {
                    if (availableLanguages.getString(i).equals(checkKey)) return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Animation for expanding a view
     *
     * @param v View
     */
    private void animateExpand(View v) {
        // Turns the arrow from 360 to 180 degrees about its centre over 200 ms. fillAfter keeps it
        // at 180 so it stays flipped while the list is open.
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        v.startAnimation(rotate);
    }

    /**
     * Animation for collapsing a view
     *
     * @param v View
     */
    private void animateCollapse(View v) {
        // The reverse turn, from 180 back to 360 degrees, with the same duration and pivot, and
        // the end angle kept.
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        v.startAnimation(rotate);
    }
    // endregion
}
