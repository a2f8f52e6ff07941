/*
 * Shows an edit form for one previously sent sample's contact and address details and sends the
 * edited values to the server. newInstance stores the sample and a JSON text of states per country
 * in the arguments, onCreate reads them back, and onCreateView finds the views, sets up
 * keyboard-aware toolbars and calls setDataToViews to fill the form and build a state picker.
 * Saving runs errorsExist, then hasSampleInfoChanged, then an optional confirmation, copies the
 * values into the same SentSample object and calls modifySampleServerSide. The server reply goes
 * to onUpdateSample, which notifies the listener, or to onFailure. selectedStateAbbr, stateIndex,
 * fieldInFocus and keyboardIsOpen are shared between these steps.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.message.SampleHistoryEditInfoMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.SentSample;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.custom.CustomBottomSheetListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class SamplesSentDetailEditFragment extends ExtFragment {

    /**
     * Receives the same SentSample object that was edited, after the server replied; its
     * ProspectAddress may have been replaced by the server's value.
     */
    public interface SamplesSentDetailEditFragmentListener {
        void onSentSampleUpdated(SentSample sentSample);
    }

    /**
     * The sample being edited; saving changes this object in place rather than building a new one.
     */
    private SentSample sentSample;
    /**
     * JSON object text keyed by country abbreviation, where each country entry holds a "States"
     * array; parsed only in setDataToViews.
     */
    private String statesStr;
    /**
     * Keys are the state strings shown in the field and the picker, values are the abbreviations
     * that get saved, as the lookups in setDataToViews use it.
     */
    private HashMap<String, String> states;
    private FragmentActivity activity;
    private SamplesSentDetailEditFragmentListener listener;

    private ScrollView svContent;
    private AppCompatEditText etSampleFirstName;
    private AppCompatEditText etSampleLastName;
    private AppCompatEditText etSampleEmail;
    private AppCompatEditText etSamplePhone;
    private AppCompatEditText memberAddressLine1ET;
    private AppCompatEditText memberAddressLine2ET;
    private AppCompatEditText memberAddressCityET;
    private AppCompatEditText memberAddressStateET;
    private AppCompatEditText memberAddressZipET;
    private AppCompatEditText memberAddressCountryET;

    private View rlSave;
    private View rlCancel;
    private TextView btnActionCancel;
    private TextView btnActionSave;

    /**
     * Position in the sorted state list that the picker opens at; falls back to 0 when the
     * sample's state is not found.
     */
    private int stateIndex;
    /**
     * Lets the layout listener act only when the keyboard state changes, not on every layout pass.
     */
    private boolean keyboardIsOpen;
    /**
     * Order of this list is the order the keyboard toolbar's Next button walks; the state and
     * country fields are not in it, so Next skips them.
     */
    private ArrayList<EditText> fields;
    /**
     * Last listed field that gained focus; it is not cleared when that field loses focus.
     */
    private AppCompatEditText fieldInFocus;
    private View bottomNavToolbar;
    private View toolbar;
    /**
     * Kept in a field so onDestroyView can remove this same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;

    /**
     * Kept so an in-flight update request can be stopped in onDestroyView.
     */
    private ServiceApiHelper serviceApiHelperUpdateSample;
    /**
     * State abbreviation that validation, change detection and saving use; set by the initial
     * lookup or by the picker, and stays null when neither finds a state.
     */
    private String selectedStateAbbr;

    /**
     * The argument keys written here must match the ones read in onCreate; arguments survive
     * fragment recreation, unlike fields.
     */
    public static SamplesSentDetailEditFragment newInstance(
            SentSample sentSample, String statesStr)
    {
        SamplesSentDetailEditFragment frag = new SamplesSentDetailEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("SENT_SAMPLE", sentSample);
        args.putString("STATES", statesStr);
        frag.setArguments(args);
        return frag;
    }

    public void setListener(SamplesSentDetailEditFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments sentSample stays null, and setDataToViews then fills nothing and wires
        // no buttons.
        if (args != null) {
            sentSample = args.getParcelable("SENT_SAMPLE");
            statesStr = args.getString("STATES");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null when attached to another kind of context, and the dialogs and the
        // network helper later receive it as is.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so the root view's layout parameters from the XML are not
        // applied.
        parentView = inflater.inflate(R.layout.fragment_samples_sent_detail_edit, null);
        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup)parentView);

        svContent = parentView.findViewById(R.id.sv_content);
        etSampleFirstName = parentView.findViewById(R.id.et_sample_first_name);
        etSampleLastName = parentView.findViewById(R.id.et_sample_last_name);
        etSampleEmail = parentView.findViewById(R.id.et_sample_email);
        etSamplePhone = parentView.findViewById(R.id.et_sample_phone);
        memberAddressLine1ET = parentView.findViewById(R.id.memberAddressLine1ET);
        memberAddressLine2ET = parentView.findViewById(R.id.memberAddressLine2ET);
        memberAddressCityET = parentView.findViewById(R.id.memberAddressCityET);
        memberAddressStateET = parentView.findViewById(R.id.memberAddressStateET);
        memberAddressZipET = parentView.findViewById(R.id.memberAddressZipET);
        memberAddressCountryET = parentView.findViewById(R.id.memberAddressCountryET);

        toolbar = parentView.findViewById(R.id.toolbar);
        btnActionCancel = parentView.findViewById(R.id.btn_action_cancel);
        btnActionSave = parentView.findViewById(R.id.btn_action_save);
        rlSave = parentView.findViewById(R.id.rl_save);
        rlCancel = parentView.findViewById(R.id.rl_cancel);
        bottomNavToolbar = parentView.findViewById(R.id.rl_search_toolbar);
        ImageView hamburgerImageId = parentView.findViewById(R.id.hamburgerImageId);
        Button btnLeft = parentView.findViewById(R.id.btn_left);
        Button btnRight = parentView.findViewById(R.id.btn_right);

        // Toolbar background and menu icon tint come from the shared Branding colours.
        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(hamburgerImageId,
                                         ColorStateList.valueOf(
                                                 Branding.appAccentColor));

        fields = new ArrayList<>();
        fields.add(etSampleFirstName);
        fields.add(etSampleLastName);
        fields.add(etSampleEmail);
        fields.add(etSamplePhone);
        fields.add(memberAddressLine1ET);
        fields.add(memberAddressLine2ET);
        fields.add(memberAddressCityET);
        fields.add(memberAddressZipET);

        for (EditText editText : fields) {
            // Only gaining focus is recorded, so fieldInFocus keeps pointing at the last focused
            // field.
            editText.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    fieldInFocus = (AppCompatEditText)view;
                }
            });
        }

        treeObserver = () -> {

            if (parentView != null) {

                // Soft keyboard is considered open when the visible frame shrinks noticeably
                Rect r = new Rect();
                parentView.getWindowVisibleDisplayFrame(r);
                // Root view height minus visible frame height; for example root 2200 and visible
                // 1400 give 800, which is over 500, so the keyboard counts as open.
                int heightDiff = parentView.getRootView().getHeight() -
                        (r.bottom - r.top);
                if (heightDiff > 500) {
                    // On the closed-to-open change, the host's bottom toolbar is hidden and this
                    // screen's keyboard toolbar with Close and Next is shown.
                    if (!keyboardIsOpen) {
                        shouldHideBottomToolbar(true, SamplesSentDetailEditFragment.this);

                        bottomNavToolbar.setVisibility(View.VISIBLE);

                        keyboardIsOpen = true;
                    }
                }
                else {
                    // On the open-to-closed change, the same two toolbars switch back and the flag
                    // is reset, so repeated layouts do nothing.
                    if (keyboardIsOpen) {
                        bottomNavToolbar.setVisibility(View.GONE);

                        shouldHideBottomToolbar(false, SamplesSentDetailEditFragment.this);

                        keyboardIsOpen = false;
                    }
                }
            }
        };
        // The listener fires on every global layout of the view tree until onDestroyView removes
        // it.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        // Close hides the keyboard; Next moves focus along the fields list.
        btnLeft.setOnClickListener(v -> keyboardToolbarEntryCloseCB());
        btnRight.setOnClickListener(v -> keyboardToolbarEntryNextCB());

        // Needs every view above already found, because it writes into them and wires the Save and
        // Cancel buttons.
        setDataToViews();

        return parentView;
    }

    @Override
    public void onDestroyView() {
        // Removed first, because the listener touches bottomNavToolbar, which is set to null
        // below.
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
        if (serviceApiHelperUpdateSample != null) {
            // Stops the pending update request, so its callbacks do not run against the cleared
            // fields below.
            serviceApiHelperUpdateSample.stopCall();
        }

        // Drops view and data references so the destroyed view hierarchy and the activity are not
        // kept alive by this fragment.
        bottomNavToolbar = null;
        fields = null;
        fieldInFocus = null;
        svContent = null;
        etSampleFirstName = null;
        etSampleLastName = null;
        etSampleEmail = null;
        etSamplePhone = null;
        memberAddressLine1ET = null;
        memberAddressLine2ET = null;
        memberAddressCityET = null;
        memberAddressStateET = null;
        memberAddressZipET = null;
        memberAddressCountryET = null;
        btnActionCancel = null;
        btnActionSave = null;
        rlSave = null;
        rlCancel = null;
        toolbar = null;
        sentSample = null;
        statesStr = null;
        activity = null;
        states = null;
        listener = null;
        serviceApiHelperUpdateSample = null;
        selectedStateAbbr = null;
        treeObserver = null;

        super.onDestroyView();
    }

    /**
     * Left empty, so back handling routed here does nothing; the screen closes through Cancel or
     * the dialog shown after a server reply.
     */
    @Override
    public void onBackPressed() {}

    private void onBack() {
        // Closes this screen through FragmentUtil using the attached activity.
        FragmentUtil.remove(activity);
    }

    private void keyboardToolbarEntryCloseCB() {
        // Does nothing until one of the listed fields has gained focus.
        if (fieldInFocus != null) {
            Lib.hideSoftKeyboard(getActivity(), fieldInFocus);
        }
    }

    /**
     * Finds the focused field's index and focuses the next one. For example, with focus on email
     * (index 2), diff becomes 2 at the match, then 3, and phone gets focus; with focus on zip
     * (index 7), diff becomes 8, equal to the size, so the keyboard is hidden instead. When no
     * listed field has focus, the loop ends without acting.
     */
    private void keyboardToolbarEntryNextCB() {

        try {
            int diff = 0;

            // diff holds the index of the current element before the match check.
            for (EditText e : fields) {
                if (e == fieldInFocus) {
                    diff++;
                    if (diff < fields.size()) {
                        EditText field = fields.get(diff);
                        field.requestFocus();
                        return;
                    }
                    else {
                        keyboardToolbarEntryCloseCB();
                    }

                    break;
                }

                diff++;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDataToViews() {

        // With no sample, only onReady runs, and Save and Cancel stay unwired.
        if (sentSample != null) {

            // The raw abbreviation is shown first and stays there unless it is found in the
            // country's state map below.
            memberAddressStateET.setText(sentSample.getStateAbbr());

            try {
                // The state picker is built only when both the states JSON and the sample's
                // country are non-empty.
                if (statesStr != null && !statesStr.isEmpty() &&
                        sentSample.getCountryAbbr() != null &&
                        !sentSample.getCountryAbbr().isEmpty()) {

                    String key = sentSample.getCountryAbbr();

                    JSONObject countriesStatesObj = new JSONObject(statesStr);
                    // A missing key, or a plain string under the country key, gives an empty map,
                    // so no picker is attached and the raw abbreviation stays in the field.
                    if (countriesStatesObj.has(key) && !(countriesStatesObj.get(key) instanceof String)) {
                        JSONObject countryStates = countriesStatesObj.getJSONObject(key);
                        // The map is built from the country's "States" array.
                        states = SamplesFragment.getHashMap(countryStates.getJSONArray("States"));
                    }
                    else {
                        states = new HashMap<>();
                    }

                    if (states != null && states.size() > 0) {

                        // Reverse lookup for the key whose value is the sample's stored
                        // abbreviation; this key is what the field shows.
                        String str = SamplesFragment.getKeyFromValue(
                                                        states, sentSample.getStateAbbr());

                        // Sorting gives the picker its alphabetical order and defines the indices
                        // that stateIndex and the picker callback use.
                        ArrayList<String> statesArr = new ArrayList<>(states.keySet());
                        Collections.sort(statesArr);

                        // If the lookup finds no key, selectedStateAbbr stays null, and Save
                        // reports State as missing until a state is picked.
                        if (states.containsKey(str)) {
                            selectedStateAbbr = states.get(str);
                        }

                        // For example, with sorted keys [A, B, C], key B gives 1; a key not in the
                        // list gives -1, which becomes 0 so the picker opens at the first entry.
                        stateIndex = statesArr.indexOf(str);
                        if (stateIndex == -1) {
                            stateIndex = 0;
                        }

                        memberAddressStateET.setText(str);
                        // Tapping the state field opens a bottom-sheet list of the sorted keys,
                        // titled with the state label and preselected at stateIndex.
                        memberAddressStateET.setOnClickListener(new OnOneClickListener() {
                            @Override
                            public void onOneClick(View view) {
                                if (statesArr.size() > 0) {
                                    new CustomBottomSheetListView(
                                            activity, null,
                                            LocStringUtil.getString(activity, R.string.STATE_LBL_TAG),
                                            statesArr, null,
                                            null, false, true,
                                            false, stateIndex,
                                            index -> {
                                                // The chosen index updates the shown text, the
                                                // preselection for the next opening and the
                                                // abbreviation that will be saved.
                                                String state = statesArr.get(index);
                                                memberAddressStateET.setText(state);
                                                stateIndex = index;
                                                try {
                                                    selectedStateAbbr = states.get(statesArr.get(index));
                                                }
                                                catch (Exception e) { e.printStackTrace(); }
                                            }).show();
                                }
                            }
                        });
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            rlCancel.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    onBack();
                }
            });

            // Save always passes true, so a confirmation dialog comes before any change is sent.
            rlSave.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    updateSentSample(true);
                }
            });

            btnActionSave.setTextColor(Color.WHITE);
            btnActionCancel.setTextColor(Color.WHITE);

            Lib.setGradientDrawableColor(btnActionSave, Color.BLACK);
            Lib.setGradientDrawableColor(btnActionCancel, Color.BLACK);
            etSampleFirstName.setText(sentSample.getFirstName());
            etSampleLastName.setText(sentSample.getLastName());
            etSampleEmail.setText(sentSample.getEmail());
            etSamplePhone.setText(sentSample.getTelephone());
            memberAddressLine1ET.setText(sentSample.getStreet());
            memberAddressLine2ET.setText(sentSample.getStreet2());
            memberAddressCityET.setText(sentSample.getCity());
            memberAddressZipET.setText(sentSample.getPostalCode());
            // Country is shown but disabled, because it picks the state list and saving never
            // writes it back.
            memberAddressCountryET.setText(sentSample.getCountryAbbr());
            memberAddressCountryET.setEnabled(false);
        }

        // Runs whether or not a sample was given, with the toolbar and scroll content views.
        onReady(new View[] { toolbar, svContent });
    }

    /**
     * The state comes from selectedStateAbbr, not from the field text, because the field shows the
     * picker's display string. Order: validate, then check for changes, then confirm, then send.
     */
    private void updateSentSample(boolean showAlertMessage) {
        String firstName = etSampleFirstName.getText().toString().trim();
        String lastName = etSampleLastName.getText().toString().trim();
        String email = etSampleEmail.getText().toString().trim();
        String phone = etSamplePhone.getText().toString().trim();
        String addressLine1 = memberAddressLine1ET.getText().toString().trim();
        String addressLine2 = memberAddressLine2ET.getText().toString().trim();
        String city = memberAddressCityET.getText().toString().trim();
        String zip = memberAddressZipET.getText().toString().trim();
        String stateIso = selectedStateAbbr;

        // errorsExist shows its own error dialog; nothing is copied or sent when it returns true.
        if (!errorsExist(firstName, lastName, email, phone,
                         addressLine1, city, stateIso, zip))
        {
            // When nothing changed, the method ends silently, with no request and no message.
            if (hasSampleInfoChanged()) {

                // With the alert, values are copied and the request is sent only after Yes; No
                // leaves the sample untouched.
                if (showAlertMessage) {

                    Lib.ShowAlertDialog(activity, null,
                            LocStringUtil.getString(activity, R.string.SURE_TO_EDIT_SAMPLE_LBL_TAG),
                            LocStringUtil.getString(activity, R.string.YES_LBL_TAG),
                            LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                            new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    ((Dialog)v.getTag()).cancel();

                                    sentSample.setFirstName(firstName);
                                    sentSample.setLastName(lastName);
                                    // For example, "Ann" and "Lee" give "Ann Lee"; the address
                                    // line joins city, state abbreviation and country with spaces,
                                    // as in "Austin TX US".
                                    sentSample.setProspectName(String.format("%s %s", firstName, lastName));
                                    sentSample.setProspectAddress(String.format("%s %s %s", city, selectedStateAbbr, sentSample.getCountryAbbr()));
                                    sentSample.setEmail(email);
                                    sentSample.setTelephone(phone);
                                    sentSample.setStreet(addressLine1);
                                    sentSample.setStreet2(addressLine2);
                                    sentSample.setCity(city);
                                    sentSample.setStateAbbr(selectedStateAbbr);
                                    sentSample.setPostalCode(zip);

                                    modifySampleServerSide();
                                }
                            }, null);
                }
                else {
                    // Same copying as the confirmed branch, but applied at once without a dialog.
                    sentSample.setFirstName(firstName);
                    sentSample.setLastName(lastName);
                    sentSample.setProspectName(String.format("%s %s", firstName, lastName));
                    sentSample.setProspectAddress(String.format("%s %s %s", city, selectedStateAbbr, sentSample.getCountryAbbr()));
                    sentSample.setEmail(email);
                    sentSample.setTelephone(phone);
                    sentSample.setStreet(addressLine1);
                    sentSample.setStreet2(addressLine2);
                    sentSample.setCity(city);
                    sentSample.setStateAbbr(selectedStateAbbr);
                    sentSample.setPostalCode(zip);

                    modifySampleServerSide();
                }

                // Runs right after Save is handled, even while the confirmation dialog is still
                // open; failures are only printed.
                try {
                    Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Builds the edit message from the already-updated sample and sends it with request code 109;
     * the helper is stored so onDestroyView can stop it.
     */
    private void modifySampleServerSide() {
        RequestObject object = new RequestObject(
                SampleHistoryEditInfoMessage.create(sentSample),
                109);
        serviceApiHelperUpdateSample = ServiceApiHelper.getInstance(activity);
        // Success goes to onUpdateSample; message and HTTP failures both go to onFailure, the
        // latter with a null message.
        serviceApiHelperUpdateSample.enqueue(object, true, new ServiceApiHelper.CallBack<JSONObject>() {

            @Override
            public void onMsgReceive(JSONObject res) { onUpdateSample(res); }

            @Override
            public void onMsgFailure(String errorMsg) { onFailure(errorMsg); }

            @Override
            public void onHttpFailure() { onFailure(null); }
        });
    }

    /**
     * A non-empty "Text" shows a dialog whose dismissal closes this screen. A server
     * "ProspectAddress" replaces the locally formatted one. The listener is then notified whether
     * or not Text was present, unless reading the reply threw first.
     */
    private void onUpdateSample(JSONObject res) {

        try {
            if (res.has("Text")) {
                String text = res.getString("Text");
                if (!text.isEmpty()) {
                    Lib.ShowAlertDialog(activity, null, text,
                            LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
                            null, dialog -> onBack());
                }
            }

            if (res.has("ProspectAddress")) {
                sentSample.setProspectAddress(res.getString("ProspectAddress"));
            }

            if (listener != null) {
                listener.onSentSampleUpdated(sentSample);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the progress indicator, then shows the error only while the app is visible;
     * otherwise it sets the inherited pendingPop flag.
     */
    private void onFailure(String errorMsg) {

        try {
            Lib.RemoveProgress();
            if (NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(activity, errorMsg, false);
            }
            else {
                pendingPop = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares each trimmed field with the sample's stored value, and the state by abbreviation
     * through selectedStateAbbr. For example, changing only the city from "Austin" to "Dallas"
     * makes the conjunction false, so the method returns true.
     */
    private boolean hasSampleInfoChanged() {

        String firstName = etSampleFirstName.getText().toString().trim();
        String lastName = etSampleLastName.getText().toString().trim();
        String email = etSampleEmail.getText().toString().trim();
        String phone = etSamplePhone.getText().toString().trim();
        String addressLine1 = memberAddressLine1ET.getText().toString().trim();
        String addressLine2 = memberAddressLine2ET.getText().toString().trim();
        String city = memberAddressCityET.getText().toString().trim();
        String zip = memberAddressZipET.getText().toString().trim();

        return !(sentSample.getFirstName().equals(firstName) &&
                sentSample.getLastName().equals(lastName) &&
                sentSample.getEmail().equals(email) &&
                sentSample.getTelephone().equals(phone) &&
                sentSample.getStreet().equals(addressLine1) &&
                sentSample.getStreet2().equals(addressLine2) &&
                sentSample.getCity().equals(city) &&
                sentSample.getPostalCode().equals(zip) &&
                sentSample.getStateAbbr().equals(selectedStateAbbr));
    }

    private boolean errorsExist(String firstName, String lastName, String email,
                                String phone, String addressLine1, String city,
                                String stateIso, String zip)
    {
        boolean errorsExist = false;
        String errors = "";
        String wrongFormat = "";
        int errorCount = 0;

        try {
            if (firstName == null || firstName.length() == 0) {
                errorsExist = true;
                errors += LocStringUtil.getString(activity,
                        R.string.FIRST_NAME_LBL_TAG);
                errorCount++;
            }

            if (lastName == null || lastName.length() == 0) {
                errorsExist = true;

                if (errors.length() != 0) {
                    errors += ", ";
                }

                errors += LocStringUtil.getString(activity,
                        R.string.LAST_NAME_LBL_TAG);

                errorCount++;
            }

            // A non-empty email is checked for a 128-character limit first and then for format;
            // these go into wrongFormat and are not counted in errorCount.
            if (email != null && email.length() > 0) {

                if (email.length() > 128) {
                    errorsExist = true;

                    wrongFormat +=
                            LocStringUtil.getString(activity,
                                    R.string.EMAIL_LBL_TAG) + " " +
                                    LocStringUtil.getString(activity,
                                            R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
                }
                else if (!Lib.IsEmailValid(email)) {
                    errorsExist = true;
                    wrongFormat += email + " " + LocStringUtil.getString(activity,
                            R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";
                }
            }
            else {

                // An empty email counts as a missing required field, like the others.
                errorsExist = true;

                if (errors.length() != 0) {
                    errors += ", ";
                }

                errors += LocStringUtil.getString(activity,
                        R.string.EMAIL_LBL_TAG);

                errorCount++;
            }

            if (phone == null || phone.length() == 0) {
                errorsExist = true;

                if (errors.length() != 0) {
                    errors += ", ";
                }

                errors += LocStringUtil.getString(activity,
                        R.string.EVENT_TELEPHONE_LBL_TAG);

                errorCount++;
            }

            if (addressLine1 == null || addressLine1.length() == 0) {
                errorsExist = true;

                if (errors.length() != 0) {
                    errors += ", ";
                }

                errors += LocStringUtil.getString(activity,
                        R.string.EVENT_STREET_LBL_TAG);

                errorCount++;
            }

            if (city == null || city.length() == 0) {
                errorsExist = true;

                if (errors.length() != 0) {
                    errors += ", ";
                }

                errors += LocStringUtil.getString(activity,
                        R.string.CITY_LBL_TAG);

                errorCount++;
            }

            // The state value is trimmed here because the caller passes selectedStateAbbr
            // untrimmed.
            if (stateIso == null || stateIso.trim().length() == 0) {
                errorsExist = true;

                if (errors.length() != 0) {
                    errors += ", ";
                }

                errors += LocStringUtil.getString(activity,
                        R.string.STATE_LBL_TAG);

                errorCount++;
            }

            if (zip == null || zip.length() == 0) {
                errorsExist = true;

                if (errors.length() != 0) {
                    errors += ", ";
                }

                errors += LocStringUtil.getString(activity,
                        R.string.EVENT_ZIPCODE_LBL_TAG);

                errorCount++;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // If building the message throws, the problems found so far are returned without
            // showing any dialog.
            return errorsExist;
        }

        if (errorsExist) {
            try {
                // One missing field gets the singular "required" text, more than one get the
                // plural text. For example, an empty first name and city give "<first name label>,
                // <city label>" followed by the plural text.
                if (errorCount > 0) {
                    if (errorCount == 1) {
                        errors += " " +
                                LocStringUtil.getString(activity,
                                        R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG);
                    }
                    else {
                        errors += " " +
                                LocStringUtil.getString(activity,
                                        R.string.VALIDATE_ARE_REQUIRED_STR);
                    }
                }

                // Format problems follow after a blank line; when only format problems exist,
                // errorCount is 0, so no required text is added and the message starts with the
                // blank line.
                if (wrongFormat.length() > 0) {
                    errors += "\n\n" + wrongFormat;
                }

                Lib.ShowSimpleAlertDialog(activity,
                                          LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG),
                                          errors,
                                          LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // True means the dialog was shown and the caller must not save.
        return errorsExist;
    }
}
