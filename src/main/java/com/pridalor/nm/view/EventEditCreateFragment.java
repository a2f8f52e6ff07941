/*
 * Lets the user create a new event or edit an existing one, and picks the mode by whether an
 * EventItem arrives in the fragment arguments. onCreateView reads the arguments, sets the date
 * format and mode, then calls initView, which binds and brands the form, fills it from the item or
 * from defaults, requests the country list and wires the pickers, the save and back actions and
 * the keyboard toolbar. When the country reply arrives, the country and state fields are filled.
 * sendEvent copies the form into eventItem and enqueues a create or modify request; a successful
 * reply goes to the registered listener and the fragment then removes itself. Back navigation
 * first compares the form with its starting values and offers to save when something changed.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Country;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.CountryMessage;
import com.pridalor.nm.model.message.EventMessage;
import com.pridalor.nm.model.message.EventModifyMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.custom.CustomBottomSheetListView;
import com.pridalor.nm.view.custom.CustomColor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Holds the form views, the picker lists and the request helpers. onDestroyView clears every
 * field, so callbacks that run after the view is gone find nulls.
 */
public class EventEditCreateFragment extends ExtFragment {


    /**
     * Category names shown in the category picker. The next list is read by the same position, so
     * both must come from the arguments with equal length.
     */
    private ArrayList<String> eventCategoriesNonRestricted = new ArrayList<String>();
    /**
     * Per category, true when the global yes/no row should be hidden for that category;
     * onItemClicked reads it at the picked position.
     */
    private ArrayList<Boolean> eventCategoriesHideRows = new ArrayList<Boolean>();

    /**
     * Free-text fields in the order the keyboard toolbar's next button walks through them; the
     * date, category, country and state pickers are left out.
     */
    private ArrayList<EditText> fields;
    private ScrollView evenScrollView;

    /**
     * Display names for the state picker, rebuilt whenever a country is chosen; null until the
     * country reply has been handled.
     */
    private ArrayList<String> stateNames;
    /**
     * Country names for the country picker, built from the countries JSON with defaultCountryAbbr
     * passed to Country.getCountryNameStrings.
     */
    private ArrayList<String> countryNames;
    /**
     * Value of the reply's "Default" key; in create mode it picks the starting country ahead of
     * Lib.getCountry().
     */
    private String defaultCountryAbbr;

    private EditText etTitle, etDate, etDescription, etCategory, etCity, etStreet, etZipCode, etTelephone, etCountry, etState;



    private RadioButton rbYes;
    private TextView tvTitle;
    private View parentGlobal;
    private View toolbar, navBottomToolbar;
    private View saveBtn;
    /**
     * Date the picker opened with; in create mode hasEventChanged compares the date field against
     * it to tell whether the user changed the date.
     */
    private Calendar dateTimeSliderOrigDate;
    /**
     * Optional starting date from the arguments; create mode passes it, or the current time,
     * through Lib.addHour to get the initial date.
     */
    private Calendar selectedDate;

    /**
     * EDIT when an EventItem was passed in, otherwise CREATE; it decides the prefill, the change
     * check and which request sendEvent enqueues.
     */
    private EventEditCreateFragmentType viewType;
    /**
     * Country and state lookup data from the reply's "Country" key. It is null until the countries
     * request succeeds, and every name/abbreviation conversion reads it.
     */
    private JSONObject countries;
    /**
     * Display format of the date field; the picker and sendEvent parse the field back with this
     * same format, so text written any other way would not parse.
     */
    private SimpleDateFormat customDf;
    /**
     * Item being edited, or in create mode the item built by sendEvent just before it is sent.
     */
    private EventItem eventItem = null;
    private FragmentActivity activity;

    /**
     * Picker row to open each bottom sheet on; -1 until a value is known.
     */
    private int categoryIndex = -1;
    private int stateIndex=-1;
    private int countryIndex=-1;

    /**
     * Last keyboard state seen by the layout listener, so toolbar visibility changes only when the
     * state flips and not on every layout pass.
     */
    private boolean keyboardIsOpen = false;

    /**
     * The three helpers are kept so onDestroyView can stop any request still running.
     */
    private ServiceApiHelper serviceApiHelperCreateEvent;
    private ServiceApiHelper serviceApiHelperEditEvent;
    private ServiceApiHelper serviceApiHelperGetCountries;
    private TextView tvSave;
    /**
     * Last free-text field that gained focus; the keyboard toolbar's next and close buttons act on
     * it.
     */
    private EditText fieldInFocus;
    private EventEditCreateFragmentListener listener;


    /**
     * Kept so the same listener instance can be removed in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;

    public EventEditCreateFragment() {
        selectedDate = null;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_event_edit_create, container, false);


        this.onReady(new View[]{
                parentView.findViewById(R.id.toolbar),
                parentView.findViewById(R.id.eventSendsendInvitationFormId)
        });

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        // English users get month-first dates and others day-first; both put a bullet between the
        // date and a 12-hour time such as 6:30 PM.
        if (Lib.isLanguageEN()) {
            customDf = new SimpleDateFormat("M/d/yyyy \u2022 " + "h:mm a", Lib.getLocale());
        } else {
            customDf = new SimpleDateFormat("d/M/yyyy \u2022 " + "h:mm a", Lib.getLocale());
        }


        Bundle bundle = getArguments();

        // When arguments are present they are expected to hold both category arrays; the EventItem
        // is only there for editing.
        if (bundle != null) {

            eventItem = (EventItem) bundle.getSerializable("EventItem");
            eventCategoriesNonRestricted = new ArrayList<String>(Arrays.asList(bundle.getStringArray("EventCategoriesNonRestricted")));
            eventCategoriesHideRows = new ArrayList<>(Lib.convertbooleanArraytoBooleanArray(bundle.getBooleanArray("EventCategoriesHideRows")));
            selectedDate = (Calendar) bundle.getSerializable("SelectedDate");

        }

        // The mode depends only on whether an EventItem was passed.
        viewType = EventEditCreateFragmentType.CREATE;
        if (eventItem != null) {
            viewType = EventEditCreateFragmentType.EDIT;
        }

        // Must run after customDf, eventItem, the category lists and viewType are set, since
        // initView reads all of them.
        initView();

        return parentView;

    }


    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // activity is set only when the host is a FragmentActivity; dialogs, pickers and string
        // lookups throughout the fragment use it.
        if (context instanceof FragmentActivity)
            this.activity = (FragmentActivity) context;

    }

    /**
     * Hides the keyboard, stops the three requests so their callbacks don't touch cleared views,
     * removes the layout listener and then drops every reference before the super call.
     */
    @Override
    public void onDestroyView() {
        if (activity != null) {
            if (activity.getCurrentFocus() != null)
                Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        }

        if (serviceApiHelperGetCountries != null)
            serviceApiHelperGetCountries.stopCall();
        if (serviceApiHelperCreateEvent != null)
            serviceApiHelperCreateEvent.stopCall();
        if (serviceApiHelperEditEvent != null)
            serviceApiHelperEditEvent.stopCall();

        // Must run before parentView is cleared, because the listener is registered on that view's
        // tree observer.
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);

        eventCategoriesNonRestricted = null;
        eventCategoriesHideRows = null;
        fields = null;
        stateNames = null;
        countryNames = null;
        defaultCountryAbbr = null;
        evenScrollView = null;
        tvTitle = null;
        etCategory = null;
        etTitle = null;
        etDescription = null;
        etDate = null;
        etCity = null;
        etState = null;
        etStreet = null;
        etZipCode = null;
        etCountry = null;
        etTelephone = null;
        fieldInFocus = null;
        rbYes = null;
        parentGlobal = null;
        toolbar = null;
        navBottomToolbar = null;
        saveBtn = null;
        dateTimeSliderOrigDate = null;
        selectedDate = null;
        countries = null;
        customDf = null;
        listener = null;
        treeObserver = null;
        activity = null;
        eventItem = null;
        viewType = null;
        serviceApiHelperCreateEvent = null;
        serviceApiHelperEditEvent = null;
        serviceApiHelperGetCountries = null;
        tvSave = null;
        parentView = null;

        super.onDestroyView();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the image colors of the toolbar each time the fragment becomes visible again.
        ViewGroup toolbar = parentView.findViewById(R.id.toolbar);
        StartupActivity.setColorToImages(toolbar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both night and day modes lead to handleDarkMode, so colors are reapplied whenever the
        // night bit is set either way; an undefined mode leaves them unchanged.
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
        // The system back key takes the same unsaved-changes path as the toolbar back view.
        onBackSelected();
    }

    /**
     * Reapplies image tint and alpha after a theme change and recomputes the title color from the
     * branding accent color.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) toolbar);
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
    }

    /**
     * Binds every view, applies branding colors, starts the countries request, fills the form for
     * the current mode and wires the click, focus and layout listeners.
     */
    private void initView() {

        View topToolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView topToolbarHamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
        ImageView topToolbarHelpButton = parentView.findViewById(R.id.ButtonHelp);
        View backView = parentView.findViewById(R.id.view_back);
        Button btnEntryClose = parentView.findViewById(R.id.btn_left);
        Button btnEntryNext = parentView.findViewById(R.id.btn_right);
        TextView tvBackLabel = parentView.findViewById(R.id.tv_back_label);
        ImageView ivBackIcon = parentView.findViewById(R.id.iv_back_icon);
        RadioButton btnNo = parentView.findViewById(R.id.eventGlobalRBNo);
        tvSave = parentView.findViewById(R.id.tv_label);
        toolbar = parentView.findViewById(R.id.toolbar);
        tvTitle = parentView.findViewById(R.id.tv_title);
        evenScrollView = parentView.findViewById(R.id.eventSendeventSendSV);
        saveBtn = parentView.findViewById(R.id.view_action);
        parentGlobal = parentView.findViewById(R.id.eventGlobalLL);
        navBottomToolbar = parentView.findViewById(R.id.rl_navigation_toolbar);


        etTitle = parentView.findViewById(R.id.titleTEId);
        etDate = parentView.findViewById(R.id.dateTEId);
        etDescription = parentView.findViewById(R.id.descTEId);
        etCategory = parentView.findViewById(R.id.categoryETId);
        rbYes = parentView.findViewById(R.id.eventGlobalRBYes);
        etCity = parentView.findViewById(R.id.cityTEId);
        etStreet = parentView.findViewById(R.id.streetTEId);
        etZipCode = parentView.findViewById(R.id.zipCodeTEId);
        etTelephone = parentView.findViewById(R.id.telephoneTEId);
        etCountry = parentView.findViewById(R.id.countryETId);
        etState = parentView.findViewById(R.id.stateETId);

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        topToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(topToolbarHamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(topToolbarHelpButton, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivBackIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvBackLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

        Lib.setNavigationStyles(activity, parentView);
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        tvTitle.setVisibility(View.VISIBLE);
        backView.setVisibility(View.VISIBLE);
        keyboardIsOpen = false;

        tvSave.setText(LocStringUtil.getString(this.activity, R.string.SAVE_LBL_TAG));

        // Asynchronous: the country and state fields stay empty until the reply reaches
        // onShowCountries, and their pickers do nothing before then.
        getCountries();

        if (viewType == EventEditCreateFragmentType.EDIT) {

            tvTitle.setText(LocStringUtil.getString(this.activity, R.string.EVENT_EDIT_LBL_TAG));
            // Finds the stored category in the picker list so its sheet opens on that row.
            categoryIndex = Lib.getIndexFromArray(eventCategoriesNonRestricted, eventItem.category);
            etTitle.setText(eventItem.title);
            // Lowercased so the am/pm marker matches the string that hasEventChanged rebuilds from
            // the same item.
            etDate.setText(customDf.format(eventItem.getDate().getTime()).toLowerCase());
            etDescription.setText(eventItem.description);
            etCategory.setText(eventItem.category);
            if(eventItem.getGlobalType() == Types.EventGlobalType.YES)
                rbYes.setChecked(true);
            else
                btnNo.setChecked(true);
            etStreet.setText(eventItem.street);
            etCity.setText(eventItem.city);
            etZipCode.setText(eventItem.zipCode);
            etTelephone.setText(eventItem.telephone);

        } else {
            tvTitle.setText(LocStringUtil.getString(this.activity, R.string.NEW_EVENT_LBL_TAG));
            // New events open the category sheet on the first row even though the category field
            // starts empty.
            categoryIndex =0;
            btnNo.setChecked(true);
            Calendar eventDate;
            if (selectedDate == null)
                eventDate = Lib.addHour(Calendar.getInstance());
            else
                eventDate = Lib.addHour(selectedDate);
            etDate.setText(customDf.format(eventDate.getTime()));


        }


        // The global row starts hidden only when no category shows it; an empty list also gives
        // contains(false) == false, so no categories hides the row as well.
        if (!eventCategoriesHideRows.contains(false)) {
            parentGlobal.setVisibility(View.GONE);

        }

        etCategory.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {

                CustomBottomSheetListView sheetListView = new CustomBottomSheetListView(activity, null,
                        LocStringUtil.getString(activity, R.string.EVENT_CATEGORY_LBL_TAG),
                        eventCategoriesNonRestricted,
                        null,
                        null,
                        false,
                        true,
                        false,
                        categoryIndex,
                        new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
                            @Override
                            public void onItemClicked(int position) {


                                // Sets the category text and index, then shows or hides the global
                                // row by the hide flag stored at the same position.
                                if (eventCategoriesNonRestricted != null && eventCategoriesNonRestricted.size() > 0) {
                                    etCategory.setText(eventCategoriesNonRestricted.get(position));
                                    categoryIndex = position;


                                    if (eventCategoriesHideRows.get(position)) {
                                        parentGlobal.setVisibility(View.GONE);

                                    } else {
                                        parentGlobal.setVisibility(View.VISIBLE);

                                    }
                                }

                            }
                        }
                );

                sheetListView.show();

            }
        });




        etState.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The state sheet opens only once a state list exists, which needs the country
                // reply first.
                if (stateNames != null && stateNames.size() > 0) {


                    CustomBottomSheetListView sheetListView = new CustomBottomSheetListView(activity,
                            null,
                            LocStringUtil.getString(activity, R.string.STATE_LBL_TAG),
                            stateNames,
                            null,
                            null,
                            false,
                            true,
                            false,
                            stateIndex,
                            new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
                                @Override
                                public void onItemClicked(int position) {

                                    String state = stateNames.get(position);

                                    etState.setText(state);
                                    stateIndex = position;



                                }
                            }
                    );
                    sheetListView.show();

                }
            }

        });


        etCountry.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The country sheet opens only after the country reply has filled countryNames.
                if (countryNames != null && countryNames.size() > 0) {

                    CustomBottomSheetListView sheetListView = new CustomBottomSheetListView(
                            activity,
                            null,
                            LocStringUtil.getString(activity, R.string.COUNTRY_LBL_TAG),
                            countryNames,
                            null,
                            null,
                            false,
                            true,
                            false,
                            countryIndex,
                            new CustomBottomSheetListView.OnCustomBottomSheetListDialogFragmentListener() {
                                @Override
                                public void onItemClicked(int position) {

                                    String countryFullName = countryNames.get(position);

                                    etCountry.setText(countryFullName);
                                    countryIndex = position;
                                    // Choosing a country turns its name into an abbreviation,
                                    // rebuilds the state list from it and selects a default state
                                    // row.
                                    String countryAbbr = Country.getCountryAbbrFromName(countryFullName, countries);
                                    stateNames = Country.getStateNameStrings(countryAbbr, countries);
                                    stateNames = Country.getStateNameStrings(countryAbbr, countries);
                                    // getStateDefaultPosition returns the saved state's row only
                                    // while editing and 0 otherwise, and the next line reads that
                                    // row, so the new state list must not be empty.
                                    stateIndex = getStateDefaultPosition();
                                    etState.setText(stateNames.get(stateIndex));

                                }
                            }
                    );
                    sheetListView.show();


                }
            }

        });

        // Save runs validation first; nothing is sent while the title or category is empty.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEvent();
            }
        });


        etDate.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {

                // Parses the field's text back with customDf so the picker opens on the date
                // shown; empty or unparseable text falls back to the current time.
                Calendar dt = Calendar.getInstance();

                String dateStr = etDate.getText().toString();

                try {

                    if (!dateStr.isEmpty()) {
                        Date date = customDf.parse(dateStr);
                        if (date != null)
                            dt.setTime(date);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                // Remembers the starting value so create mode can later tell whether the date was
                // changed.
                dateTimeSliderOrigDate = Calendar.getInstance();
                dateTimeSliderOrigDate.setTime(dt.getTime());
                showDateTimeSliderDialog(dt);
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackSelected();
            }
        });

        btnEntryNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarEntryNextCB();
            }
        });

        btnEntryClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarEntryCloseCB();
            }
        });

        // A large loss of visible height means the soft keyboard is shown
        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Layout passes can still arrive after the view is torn down or the fragment is
                // detached.
                if (parentView == null || !isAdded())
                    return;

                Rect r = new Rect();
                parentView.getWindowVisibleDisplayFrame(r);

                // Root view height minus the visible frame height; for example a 2000-pixel root
                // with 1200 pixels visible gives 800, which is over 500 and counts as the keyboard
                // being shown.
                int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 500) {

                    // Only on the change to open: the app's bottom toolbar is hidden and the
                    // keyboard navigation bar with next and close is shown.
                    if (!keyboardIsOpen) {
                        shouldHideBottomToolbar(true, EventEditCreateFragment.this);
                        navBottomToolbar.setVisibility(View.VISIBLE);
                        keyboardIsOpen = true;
                    }


                } else {

                    // Only on the change to closed: the keyboard bar goes away and the app's
                    // bottom toolbar comes back.
                    if (keyboardIsOpen) {
                        navBottomToolbar.setVisibility(View.GONE);

                        shouldHideBottomToolbar(false, EventEditCreateFragment.this);
                        keyboardIsOpen = false;
                    }


                }
            }
        };

        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        // The order here is the order the next button moves through: title, description, street,
        // city, zip code, telephone.
        fields = new ArrayList<>();
        fields.add(etTitle);
        fields.add(etDescription);
        fields.add(etStreet);
        fields.add(etCity);
        fields.add(etZipCode);
        fields.add(etTelephone);

        for (EditText editText : fields) {
            // Records the field that gained focus; losing focus leaves fieldInFocus unchanged, so
            // it can still name a field that no longer has focus.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        fieldInFocus = (EditText) v;
                    }
                }
            });
        }

    }


    /**
     * Set by the host; without a listener replies are dropped, but the fragment still closes after
     * a successful save.
     */
    public void setListener(EventEditCreateFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 unless editing an item that has both a state and a country. Otherwise it turns
     * each name in stateNames into an abbreviation using the item's country and returns the first
     * index whose abbreviation equals the stored state, or 0 if none does. It needs stateNames and
     * countries to be set.
     */
    private int getStateDefaultPosition() {

        int out = 0;


        if (eventItem == null || eventItem.state == null || eventItem.state.length() <= 0 || eventItem.country == null || eventItem.country.length() <= 0) {
            return out;
        }

        int index = 0;
        for (String name : this.stateNames) {

            String abbr = Country.getStateAbbrFromName(eventItem.country, name, countries);

            if (abbr.equals(eventItem.state)) {
                out = index;
                break;
            }
            index++;
        }

        return out;
    }


    /**
     * Called once the country reply arrives; it fills the country list and then sets the country
     * and state fields and their picker indexes.
     */
    private void setCountryAndStateData() {
        countryNames = Country.getCountryNameStrings(countries, defaultCountryAbbr);

        String countryAbbr = "";
        // Starting country: the item's country when editing, otherwise the server default when it
        // is non-empty, otherwise Lib.getCountry().
        if (viewType == EventEditCreateFragmentType.EDIT)
            countryAbbr = eventItem.country;
        else if (defaultCountryAbbr != null && defaultCountryAbbr.length() > 0)
            countryAbbr = defaultCountryAbbr;
        else
            countryAbbr = Lib.getCountry();


        String countryName = Country.getCountryNameFromAbbr(countryAbbr, countries);
        // When the abbreviation has no matching name, the picker index comes from looking up the
        // literal "US" in the name list and the field shows the empty name.
        if (!countryName.isEmpty()) {
            countryIndex = Lib.getIndexFromArray(countryNames, countryName);
        } else {
            countryIndex = Lib.getIndexFromArray(countryNames, "US");
        }


        etCountry.setText(countryName);

        stateNames = Country.getStateNameStrings(countryAbbr, countries);

        stateIndex = getStateDefaultPosition();
        // Assumes the state list for the chosen country has at least one entry, since row 0 is
        // read when no saved state matches.
        etState.setText(stateNames.get(stateIndex));

    }

    private void keyboardToolbarEntryCloseCB() {

        // Does nothing when no text field has gained focus yet.
        if (fieldInFocus != null)
            Lib.hideSoftKeyboard(activity, fieldInFocus);

    }

    /**
     * Moves focus to the field after the focused one. For example, with etCity focused (index 3)
     * focus goes to etZipCode (index 4) and the scroll view moves down 40dp. From etTelephone, the
     * last, the index becomes 6, equal to the size, so the keyboard is hidden instead. If no field
     * in the list matches, nothing happens.
     */
    private void keyboardToolbarEntryNextCB() {

        try {
            int index = 0;
            for (EditText editText : fields) {
                if (editText == fieldInFocus) {

                    // The index is bumped before the bounds check so it points at the next field;
                    // the break stops the loop after the first match.
                    index++;

                    if (index < fields.size()) {
                        fields.get(index).requestFocus();
                        evenScrollView.scrollBy(0, Lib.converDpToPixel(activity, 40));
                    } else {
                        keyboardToolbarEntryCloseCB();
                    }

                    break;
                }
                index++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Edit mode compares each form value with the item, turning the country and state names back
     * into abbreviations. Create mode has no stored item, so any difference from the empty
     * starting form counts as a change.
     */
    private boolean hasEventChanged() {

        String title = etTitle.getText().toString();
        String date = etDate.getText().toString();
        String description = etDescription.getText().toString();
        String category = etCategory.getText().toString();
        Types.EventGlobalType global = (rbYes.isChecked()) ? Types.EventGlobalType.YES : Types.EventGlobalType.NO;
        String street = etStreet.getText().toString();
        String city = etCity.getText().toString();
        String zipCode = etZipCode.getText().toString();
        String telephone = etTelephone.getText().toString();
        String countryFullName = etCountry.getText().toString();
        String stateFullName = etState.getText().toString();
        String countryAbbr = Country.getCountryAbbrFromName(countryFullName, countries);
        String stateAbbr = Country.getStateAbbrFromName(countryAbbr, stateFullName, countries);
        String formattedDate = "";

        if (viewType == EventEditCreateFragmentType.EDIT) {

            try {

                if (eventItem.getDate() != null) {

                    formattedDate = customDf.format(eventItem.getDate().getTime());
                    // customDf writes AM/PM in capitals; lowering them matches the edit prefill,
                    // so "6:30 PM" becomes "6:30 pm" and equals the field when the date is
                    // unchanged.
                    formattedDate = formattedDate.replace(" AM", " am").replace(" PM", " pm");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A null title, description, category, country, street, city, zip code or telephone in
            // the item would throw here; a null state is compared as an empty string.
            return !eventItem.title.equals(title)
                    || !formattedDate.equals(date)
                    || !eventItem.description.equals(description)
                    || !eventItem.category.equals(category)
                    || !eventItem.country.equals(countryAbbr)
                    || !(eventItem.state == null ? "" : eventItem.state).equals(stateAbbr)
                    || !eventItem.street.equals(street)
                    || !eventItem.city.equals(city)
                    || !eventItem.zipCode.equals(zipCode)
                    || !eventItem.telephone.equals(telephone)
                    || !eventItem.getGlobalType().equals(global);
        } else {


            try {

                if (dateTimeSliderOrigDate != null) {

                    formattedDate = customDf.format(dateTimeSliderOrigDate.getTime());
                    // Same lowering as in edit mode; the compare below also ignores case, because
                    // the picker writes the field without lowering it.
                    formattedDate = formattedDate.replace(" AM", " am").replace(" PM", " pm");
                } else {
                    formattedDate = "";
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The date counts only when the picker was opened and the field now differs from the
            // value it opened with. State counts as changed unless its text is a single space, and
            // the Yes option counts when it is checked.
            return (!title.equals("")
                    || (!formattedDate.equals("") && !formattedDate.equalsIgnoreCase(date))
                    || !description.equals("")
                    || !category.equals("")
                    || !stateFullName.equals(" ")
                    || !street.equals("")
                    || !city.equals("")
                    || !zipCode.equals("")
                    || !telephone.equals("")
                    || rbYes.isChecked());


        }


    }

    /**
     * Category and title are both required. Each missing one adds a localized "is required" line,
     * and a single alert shows them all. Returns true when the form must not be sent.
     */
    private boolean errorsExist(String title, String category) {

        boolean errorFound = false;
        String errorMsg = "";

        if (category == null || category.length() == 0) {
            errorFound = true;
            errorMsg += LocStringUtil.getString(activity, R.string.EVENT_CATEGORY_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG) + "\n";

        }

        if (title == null || title.length() == 0) {
            errorFound = true;
            errorMsg += LocStringUtil.getString(activity, R.string.EVENT_TITLE_LBL_TAG) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG) + " ";

        }

        if (errorFound) {
            Lib.ShowSimpleAlertDialog(this.activity, LocStringUtil.getString(this.activity, R.string.ERROR_LBL_TAG),
                    errorMsg,
                    LocStringUtil.getString(this.activity, R.string.OK_LBL_TAG));
        }

        return errorFound;


    }

    private void showDateTimeSliderDialog(Calendar calendar) {

        // The picker's choice replaces the field text only when it is not in the past; an earlier
        // time shows an alert and the old text stays.
        Lib.showDateTimePicker(activity, calendar, new Lib.SelectedDateListener() {

            @Override
            public void onSelectedDate(Calendar date) {

                // Finds the date field again through its container, so the field being written is
                // whichever dateTEId sits under eventViewEditRL.
                RelativeLayout rlContainer = (RelativeLayout) parentView.findViewById(R.id.eventViewEditRL);
                EditText etDate = (EditText) rlContainer.findViewById(R.id.dateTEId);
                String dt = customDf.format(date.getTime());
                if (date.before(Calendar.getInstance())) {
                    Lib.ShowSimpleAlertDialog(activity,
                            LocStringUtil.getString(activity, R.string.EVENT_NEW_DATE_FUTURE_FAIL_MSG_TAG));
                } else {
                    etDate.setText(dt);
                }


            }

            @Override
            public void onNothingSelected() {
            }
        });
    }

    /**
     * Reads the form and validates it, then writes the values into eventItem: a new item with
     * eventId -1 in create mode, or the passed item in edit mode. It then enqueues the matching
     * request. Any exception outside the date parse shows the generic error dialog, which also
     * closes the screen.
     */
    private void sendEvent() {
        try {
            String title = etTitle.getText().toString();
            String date = etDate.getText().toString();
            String description = etDescription.getText().toString();
            String category = etCategory.getText().toString();
            Types.EventGlobalType global = (rbYes.isChecked()) ? Types.EventGlobalType.YES : Types.EventGlobalType.NO;
            String street = etStreet.getText().toString();
            String city = etCity.getText().toString();
            String zipCode = etZipCode.getText().toString();
            String telephone = etTelephone.getText().toString();
            String countryFullName = etCountry.getText().toString();
            String stateFullName = etState.getText().toString();
            String countryAbbr = Country.getCountryAbbrFromName(countryFullName, countries);
            // Names are converted back to abbreviations through countries; this runs before
            // validation, so the country reply must have arrived.
            String stateAbbr = Country.getStateAbbrFromName(countryAbbr, stateFullName, countries);

            if (!errorsExist(title, category)) {

                if (viewType == EventEditCreateFragmentType.CREATE) {
                    eventItem = new EventItem();
                    eventItem.eventId = -1;

                }
                eventItem.title = title;
                eventItem.description = description;
                eventItem.setGlobalType(global);
                eventItem.category = category;
                eventItem.street = street;
                eventItem.city = city;
                eventItem.state = stateAbbr;
                eventItem.zipCode = zipCode;
                eventItem.telephone = telephone;
                eventItem.country = countryAbbr;

                // A date that fails to parse only prints the stack trace; the item keeps its
                // earlier date, or none for a new item, and the request is still sent.
                try {

                    SimpleDateFormat sdf = customDf;
                    Calendar dt = Calendar.getInstance();
                    Date parsedDate = sdf.parse(date);

                    if (parsedDate != null) {

                        dt.setTime(parsedDate);

                        eventItem.setDate(dt);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                if (viewType == EventEditCreateFragmentType.CREATE) {
                    createEvent();
                } else {
                    editEvent();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            onError();
        }


    }

    private void getCountries() {

        // The reply goes to onShowCountries; message and HTTP failures both go to onFailure.
        RequestObject request = new RequestObject(CountryMessage.create(), 73);
        serviceApiHelperGetCountries = ServiceApiHelper.getInstance(getActivity());
        serviceApiHelperGetCountries.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {

            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                onShowCountries(jsonObject);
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

    private void editEvent() {

        // Sends the updated eventItem as a modify message; the reply goes to onEditEvent and both
        // failure kinds go to onFailure.
        RequestObject request = new RequestObject(EventModifyMessage.create(eventItem), 23);
        serviceApiHelperEditEvent = ServiceApiHelper.getInstance(this.activity);
        serviceApiHelperEditEvent.enqueue(request, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
            @Override
            public void onMsgReceive(EventCreateAttendResponse msg) {
                onEditEvent(msg);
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

    private void createEvent() {

        // Sends the new eventItem as an event message; the reply goes to onCreateEvent and both
        // failure kinds go to onFailure.
        RequestObject request = new RequestObject(EventMessage.create(eventItem), 12);
        serviceApiHelperCreateEvent = ServiceApiHelper.getInstance(this.activity);
        serviceApiHelperCreateEvent.enqueue(request, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {

            @Override
            public void onMsgReceive(EventCreateAttendResponse msg) {
                onCreateEvent(msg);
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
     * Hands the server reply and the mode to the host, then closes the screen if it is still on
     * top.
     */
    private void onCreateEvent(EventCreateAttendResponse response) {

        if (listener != null)
            listener.onEvent(response, EventEditCreateFragmentType.CREATE);

        onBack();
    }

    /**
     * Same as onCreateEvent but reports the EDIT mode.
     */
    private void onEditEvent(EventCreateAttendResponse response) {

        if (listener != null)
            listener.onEvent(response, EventEditCreateFragmentType.EDIT);

        onBack();
    }

    /**
     * Expects a "Country" object and a "Default" string; if either is missing the exception is
     * only printed and the country and state fields stay empty.
     */
    private void onShowCountries(JSONObject jsonObject) {

        try {
            countries = jsonObject.getJSONObject("Country");
            defaultCountryAbbr = jsonObject.getString("Default");

            setCountryAndStateData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the generic error dialog only while the activity is visible; otherwise it sets the
     * inherited pendingPop flag instead of showing anything.
     */
    private void onFailure() {
        try {
            if (NmApplication.isActivityVisible())
                Lib.ShowErrorAlertDialog(activity, null, false);
            else
                pendingPop = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a generic error whose OK button and whose dismissal both lead to onBack; the clicked
     * view's tag carries the dialog so it can be cancelled.
     */
    private void onError() {
        Lib.ShowAlertDialog(activity,
                null,
                LocStringUtil.getString(activity, R.string.ERROR_MSG),
                LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.cancel();

                        onBack();
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        onBack();
                    }
                });
    }

    /**
     * Removes the top fragment only when FragmentUtil.amITop reports this fragment on top, so a
     * late reply or a second call does not pop a different screen.
     */
    private void onBack() {
        if (FragmentUtil.amITop(activity, EventEditCreateFragment.this))
            FragmentUtil.remove(getActivity());
    }

    /**
     * With changes: Yes runs sendEvent, and the screen closes only after a successful reply; No
     * closes at once without saving. With no changes the screen closes right away.
     */
    private void onBackSelected() {
        if (this.hasEventChanged()) {
            Lib.ShowAlertDialog(this.activity,
                    null,
                    LocStringUtil.getString(this.activity, R.string.SAVE_CHANGES_MSG),
                    LocStringUtil.getString(this.activity, R.string.YES_LBL_TAG),
                    LocStringUtil.getString(this.activity, R.string.NO_LBL_TAG),
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            sendEvent();
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();
                        }
                    },
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            if (FragmentUtil.amITop(activity, EventEditCreateFragment.this))
                                FragmentUtil.remove(getActivity());
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();
                        }
                    });

        } else {
            if (FragmentUtil.amITop(this.activity, this))
                FragmentUtil.remove(this.activity);
        }
    }

    /**
     * Chosen in onCreateView and reported back through the listener.
     */
    public enum EventEditCreateFragmentType {
        EDIT,
        CREATE
    }

    /**
     * Host callback that gets the server reply and the mode that produced it; it is called before
     * the fragment removes itself.
     */
    public interface EventEditCreateFragmentListener {
        void onEvent(EventCreateAttendResponse response, EventEditCreateFragmentType type);
    }
}
