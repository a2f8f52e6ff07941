/*
 * Runs the device activation and login screen as a multi-step form that the server describes. On
 * creation the fragment sends a first activate request. The reply's Views array defines each
 * step's rows, and displayView builds those rows into layouts while keeping one list of
 * ActivationItem entries per step in viewItems. Buttons check the current step and move to a
 * target step; moving past the last step sends every collected item in a second activate request,
 * calling an external login URL first when the reply named one. When a reply needs no more input,
 * session data goes into Globals and shared preferences, cached messages are stored and the
 * activity is sent to its main view.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.CacheHelper;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ActivationItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.ActivateMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FCMUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.SuccessTipsUtil;
import com.pridalor.nm.view.custom.CustomButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationFragment extends ExtFragment {
    /**
     * Role taken from the server's AppMode (NONE when absent) and sent back with the collected
     * items.
     */
    private Types.RoleType appMode;
    /**
     * Host activity, set in onAttach; it stays null when the context is not a FragmentActivity.
     */
    private FragmentActivity activity;
    private TextView txtVersion, mTvUserId, mTvPassword;
    private Typeface font;
    private RelativeLayout parentRL, backBtnRL;
    /**
     * Layout listeners kept in fields so onDestroyView can unregister them.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserverMTvUserId, treeObserverMTvPassword, treeObserver;
    /**
     * displayVersion records whether the current step asked for the version label; keyboardIsOpen
     * lets the layout listener act only when the keyboard state changes, not on every layout pass.
     */
    private boolean displayVersion, keyboardIsOpen;
    /**
     * Entries from the login URL's Parameters; each maps an Identifier (IsLoginIdText or
     * IsPasswordText) to the Name used as the query or JSON key.
     */
    private ArrayList<JSONObject> loginUrlParameters = null;
    /**
     * Patterns from SkipLoginIds; a login id that fully matches any of them bypasses the login URL
     * call.
     */
    private ArrayList<String> loginUrlRegularExpressions = null;
    /**
     * Password item held back while a login URL is set, so it joins the submission only after the
     * login URL call or its bypass.
     */
    private ActivationItem fieldItemPass = null;
    private String loginUrl = null;
    private AppCompatEditText currentFocusET, mEtUserId, mEtPassword;
    /**
     * Measured label widths stay 0 until a layout pass reports them; postParameters 1 sends
     * credentials as a JSON body, and any other value sends them as query parameters.
     */
    private int widthUserId = 0, widthPassword = 0, postParameters = 0;
    /**
     * Set from UseHint; when true, text field prompts become hints and their labels are hidden.
     */
    private boolean useHints = false;
    private ServiceApiHelper serviceApiHelperActivate;
    /**
     * An action of 1 from the server means more input is needed; currentViewIndex is the step on
     * screen and the button handlers also change it.
     */
    private int activationId, action, currentViewIndex;
    /**
     * One list per step, indexed like views; the lists are rebuilt whenever step 0 is shown.
     */
    private List<ArrayList<ActivationItem>> viewItems;
    /**
     * views holds the server's steps, each a JSONArray of row objects; currentRadioBtnTargets
     * holds the Targets of the latest RadioButton row built for the current step.
     */
    private JSONArray views, currentRadioBtnTargets;

    /**
     * Inflates the screen, puts the lower background and scroll views into the progress state,
     * applies branding fonts and sends the first activate request. The form appears only when the
     * reply reaches onActivate, after this method has returned. onAttach runs before this method,
     * so activity is already set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_activation, container, false);
        onProgress(parentView.findViewById(R.id.bkg_lower), parentView.findViewById(R.id.scroll));
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        Branding.init(activity);
        StartupActivity.setFonts(activity);
        // Step state is reset here because the view can be rebuilt while the same fragment
        // instance lives on.
        currentViewIndex = 0;
        currentFocusET = null;
        backBtnRL = null;
        viewItems = new ArrayList<>();

        // Typeface shared by every row that displayView builds later.
        font = Typeface.createFromAsset(getActivity().getAssets(), Branding.appFont);
        parentRL = parentView.findViewById(R.id.activationViewRL);
        txtVersion = parentView.findViewById(R.id.txtVersion);
        parentView.setBackgroundColor(Color.WHITE);
        // The reply arrives asynchronously, so the images and version text below are set up before
        // the form exists.
        activate();
        // Load Launch Screen Activation Background
        ImageView headerImg = parentView.findViewById(R.id.bkg_header);
        Lib.loadImage(headerImg, Branding.backgroundImgBaseUrl + Branding.appLogoMain);
        ImageView llbImg = parentView.findViewById(R.id.bkg_lower);
        Lib.loadImage(llbImg, Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackgroundLogin);
        txtVersion.setText(String.format("v%s", Globals.appVersion));
        txtVersion.setTextColor(Branding.appDefaultTextColor);

        // Hide txtVersion while the keyboard is open
        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentView != null) {
                    Rect r = new Rect();
                    parentView.getWindowVisibleDisplayFrame(r);

                    // Root height minus the visible frame; a gap above 500 px is taken to mean the
                    // soft keyboard is showing. Example: root 2000 px and visible frame 1300 px
                    // give 700, so the version label is hidden.
                    int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);
                    if (heightDiff > 500) {
                        if (!keyboardIsOpen) {
                            txtVersion.setVisibility(View.GONE);
                            keyboardIsOpen = true;
                        }
                    } else {
                        if (keyboardIsOpen) {
                            // The label comes back only if the current step asked for it, which a
                            // password row does.
                            if (displayVersion) {
                                txtVersion.setVisibility(View.VISIBLE);
                            }
                            keyboardIsOpen = false;
                        }
                    }
                }
            }
        };
        // Removed again in onDestroyView.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);
        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {

        // Stops a pending activate call so its callback does not reach views that are being torn
        // down.
        if(null != serviceApiHelperActivate)
            serviceApiHelperActivate.stopCall();
        // The label views exist only after a step with both login id and password rows has been
        // built; if one is missing, the exception is caught and logged here.
        try {
            parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
            mTvUserId.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserverMTvUserId);
            mTvPassword.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserverMTvPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // References to views and server data are dropped so the fragment does not keep the
        // destroyed layout alive.
        viewItems = null;
        views = null;
        currentRadioBtnTargets = null;
        serviceApiHelperActivate = null;
        appMode = null;
        font = null;
        mEtUserId = null;
        mEtPassword = null;
        currentFocusET = null;
        parentRL = null;
        backBtnRL = null;
        parentView = null;
        txtVersion = null;
        treeObserverMTvUserId = null;
        treeObserverMTvPassword = null;
        treeObserver = null;
        super.onDestroyView();
    }

    /**
     * Back closes the whole activity, but only while this fragment is on top.
     */
    @Override
    public void onBackPressed() {
        if (FragmentUtil.amITop(activity, this)) {
            activity.finish();
        }
    }

    /**
     * Gives the narrower of the two labels the wider one's width so the user id and password
     * fields start at the same horizontal position. Each label's layout listener calls this, and
     * it does nothing until both widths are known, which means nonzero. Example: user id label 180
     * px and password label 240 px give the user id label a minimum width of 240.
     */
    private void verifyLargestInput() {
        if (widthUserId != 0 && widthPassword != 0) {
            if (mTvUserId != null && mTvPassword != null) {
                if (widthUserId > widthPassword) {
                    mTvPassword.setMinWidth(widthUserId);
                } else {
                    mTvUserId.setMinWidth(widthPassword);
                }
            }
        }
    }

    /**
     * Shows step viewIndex, or, for -1 or an index past the last step, sends the collected items.
     * Before that it hides the keyboard of the last focused field, removes the previous step's
     * back button and resets item lists so that revisiting a step does not duplicate its items.
     */
    public void displayView(final int viewIndex) {
        currentViewIndex = viewIndex;
        currentRadioBtnTargets = null;
        if (currentFocusET != null)
            Lib.hideSoftKeyboard(activity, currentFocusET);
        currentFocusET = null;
        // The back button sits in the outer layout, not in the step's layout, so it has to be
        // removed on its own here.
        if (backBtnRL != null) {
            RelativeLayout parentParentRL = parentView.findViewById(R.id.activationViewParentParentRL);
            parentParentRL.removeView(backBtnRL);
            backBtnRL = null;
        }

        // After this, viewItems has one list per step, which get(viewIndex) relies on everywhere
        // else; for that reason step 0 must be the first step shown.
        if (viewIndex == 0) {
            viewItems.clear(); // need to clear this incase it's not the first time logging in
            for (int i = 0; i < views.length(); i++) {
                viewItems.add(new ArrayList<ActivationItem>());
            }
        } else if (viewIndex > 0 && viewIndex < views.length()) {
            // A later step empties only its own list; the other steps keep what they collected.
            viewItems.get(viewIndex).clear();
        }

        // final view, or no view transitions
        if (viewIndex == -1 || viewIndex >= views.length()) {
            if (loginUrl != null) {
                String loginId = mEtUserId.getText().toString().trim();
                String pwd = mEtPassword.getText().toString().trim();

                // A login id that fully matches a skip pattern submits the held password item
                // directly, with no external call.
                boolean skipLogin = matchRegularExpressions(loginId);
                if (skipLogin) {
                    addViewItemToListAndcallActivate(fieldItemPass);
                } else {
                    // Each credential goes under its parameter's Name: in a JSON body when
                    // postParameters is 1, otherwise as a query parameter. Example: the entry
                    // {Identifier: IsLoginIdText, Name: user} with login id ann and postParameters
                    // 0 adds user=ann to the query.
                    HttpUrl.Builder httpBuider = HttpUrl.parse(loginUrl).newBuilder();
                    JSONObject json = new JSONObject();
                    if (loginUrlParameters != null) {
                        try {
                            for (JSONObject jo : loginUrlParameters) {
                                if (jo.has("Identifier") && jo.has("Name")) {
                                    String key = jo.getString("Identifier");
                                    String value = jo.getString("Name");
                                    if (postParameters == 1) {
                                        if (key.equals("IsLoginIdText")) {
                                            json.put(value, loginId);
                                        } else if (key.equals("IsPasswordText")) {
                                            json.put(value, pwd);
                                        }
                                    } else {
                                        if (key.equals("IsLoginIdText")) {
                                            httpBuider.addQueryParameter(value, loginId);
                                        } else if (key.equals("IsPasswordText")) {
                                            httpBuider.addQueryParameter(value, pwd);
                                        }
                                    }
                                }
                            }

                            HttpUrl httpUrl = httpBuider.build();
                            String httpUrlStr = httpUrl.toString();

                            // A reply containing token is sent as an item named Token in place of
                            // the password. Any other reply, a parse error or a request failure
                            // sends the held password item, so activation goes on either way.
                            HttpRequestListener listener = new HttpRequestListener() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject jobj = new JSONObject(result);
                                        if (jobj.has("token")) {
                                            String textToken = jobj.getString("token");
                                            ActivationItem actItem = new ActivationItem();
                                            actItem.name = "Token";
                                            actItem.value = textToken;
                                            addViewItemToListAndcallActivate(actItem);
                                        } else {
                                            addViewItemToListAndcallActivate(fieldItemPass);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        addViewItemToListAndcallActivate(fieldItemPass);
                                    }
                                }

                                @Override
                                public void onFailure(String result) {
                                    addViewItemToListAndcallActivate(fieldItemPass);
                                }
                            };
                            // Both branches use POST; only the body differs.
                            Lib.ShowProgress(activity);
                            if (postParameters == 1) {
                                new HttpRequest(activity, httpUrlStr, "POST", json.toString(), listener).execute();
                            } else {
                                new HttpRequest(activity, httpUrlStr, "POST", null, listener).execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            addViewItemToListAndcallActivate(fieldItemPass);
                        }
                    } else {
                        addViewItemToListAndcallActivate(fieldItemPass);
                    }
                }
            } else {
                // Without a login URL, the password item (if any) is already in its step's list,
                // so the lists are sent as they are.
                activate(appMode, activationId, viewItems, true);
            }
            return;
        }
        try {
            // Builds the rows of the chosen step; a non-array entry throws and is logged.
            JSONArray view = views.getJSONArray(viewIndex);
            if (view == null)
                return;
            displayView(view);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the item to the first step's list, whichever step held the field, then sends every
     * list with progress shown. If onDestroyView has already cleared viewItems, it only removes
     * the progress indicator.
     */
    private void addViewItemToListAndcallActivate(ActivationItem actItem) {
        if (viewItems == null) {
            Lib.RemoveProgress();
            return;
        }
        viewItems.get(0).add(actItem);
        activate(appMode, activationId, viewItems, true);
    }

    /**
     * Returns true at the first pattern that matches the whole value, since Matcher.matches needs
     * a full match and not a substring; with no patterns it returns false. Example: demo[0-9]+
     * matches demo12 but not mydemo12. Each pattern is compiled again on every call.
     */
    private boolean matchRegularExpressions(String value) {
        boolean isMatch = false;
        if (loginUrlRegularExpressions == null) {
            return isMatch;
        }
        for (String exp : loginUrlRegularExpressions) {
            Pattern r = Pattern.compile(exp);
            Matcher m = r.matcher(value);
            isMatch = m.matches();
            if (isMatch) {
                return isMatch;
            }
        }
        return isMatch;
    }

    /**
     * Builds one step's rows into a new vertical LinearLayout appended to parentRL. Layouts of
     * earlier steps stay inside parentRL; the button handlers hide them rather than remove them.
     * Rows that take part in validation or submission add an ActivationItem to this step's list in
     * row order, and a row that fails to parse is logged and skipped while later rows are still
     * built.
     */
    private void displayView(final JSONArray view) {
        final ArrayList<ActivationItem> viewItem = viewItems.get(currentViewIndex);
        // The version stays hidden unless a password row in this step shows it again.
        txtVersion.setVisibility(View.GONE);
        displayVersion = false;
        final LinearLayout viewParent = new LinearLayout(activity);
        viewParent.setOrientation(LinearLayout.VERTICAL);
        parentRL.addView(viewParent);
        // Shared by every SelectList row in this step and created on the first one, so all lists
        // sit in one table.
        TableRow.LayoutParams tableRowTextViewParams = null, tableRowSpinnerParams = null;
        TableLayout.LayoutParams editTableParams = null;
        TableLayout editTable = null;
        for (int i = 0; i < view.length(); i++) {
            try {
                JSONObject row = view.getJSONObject(i);
                // Rows without a Type are ignored.
                if (!row.has("Type"))
                    continue;

                switch (row.getString("Type")) {
                    case "TextView": {
                        TextView tv = new TextView(activity);
                        // An empty item with no field keeps the list in row order; validate skips
                        // it.
                        viewItem.add(new ActivationItem());

                        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvParams.setMargins(Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10));

                        tv.setTypeface(font, Typeface.NORMAL);
                        // FontSize in dip when present, otherwise 12.
                        if (row.has("FontSize")) {
                            int size = row.getInt("FontSize");
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                        } else {
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        }
                        tv.setTextColor(Branding.appDefaultTextColor);
                        String txt = row.getString("Prompt");
                        tv.setText(txt);
                        viewParent.addView(tv, tvParams);
                        break;
                    }
                    // Label and HtmlLabel both render Prompt as HTML with clickable web links.
                    case "Label":
                    case "HtmlLabel": {
                        viewItem.add(new ActivationItem());
                        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvParams.setMargins(Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10));
                        TextView lblTV = new TextView(activity);
                        lblTV.setTypeface(font, Typeface.NORMAL);

                        String lblTVStr  = row.getString("Prompt");

                        // Size rule: FontSize when given; else a prompt containing http gets 16
                        // dip and centered text; otherwise 20 dip.
                        if (row.has("FontSize") || lblTVStr.contains("http")) {
                            if(row.has("FontSize")) {
                                int prompt_size = row.getInt("FontSize");
                                lblTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prompt_size);
                            }
                            else {
                                lblTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                lblTV.setGravity(Gravity.CENTER);
                            }
                        } else {
                            lblTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        }
                        lblTV.setTextColor(Branding.appDefaultTextColor);
                        lblTV.setText(Html.fromHtml(lblTVStr));
                        if (row.getString("Type").equals("HtmlLabel"))
                            Linkify.addLinks(lblTV, Linkify.WEB_URLS);
                        else
                            Linkify.addLinks(lblTV, Linkify.WEB_URLS);
                        lblTV.setMovementMethod(LinkMovementMethod.getInstance());
                        viewParent.addView(lblTV, tvParams);
                        break;
                    }
                    case "Text":
                    case "Email": {
                        // Text and Email rows use an inflated label and edit pair; Email sets
                        // isEmail so validate also checks the address format when the field is
                        // required.
                        final View v = View.inflate(getActivity(), R.layout.row_activation_text, null);
                        viewParent.addView(v);
                        ActivationItem actItem = new ActivationItem();
                        if (row.getString("Type").equals("Email"))
                            actItem.isEmail = true;
                        TextView lblTV = v.findViewById(R.id.tv_activation_text_label);
                        lblTV.setTypeface(font, Typeface.NORMAL);
                        lblTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        lblTV.setTextColor(Branding.appDefaultTextColor);
                        String promptText = row.getString("Prompt");
                        // When the configured host string contains one of two fixed hosts, the
                        // login label gets a prod or test prefix so the environment can be seen.
                        if (row.has("IsLoginIdText") && row.getInt("IsLoginIdText") == 1) {
                            // prefix the login label with the server environment
                            if (Branding.hostStr.contains("https://prod-clone.app.example"))
                                promptText = "prod " + promptText;
                            else if (Branding.hostStr.contains("https://staging.app.example"))
                                promptText = "test " + promptText;
                        }
                        lblTV.setText(promptText);
                        actItem.prompt = promptText;
                        final AppCompatEditText editET = v.findViewById(R.id.et_activation_text_label);
                        actItem.et = editET;
                        editET.setSingleLine();
                        editET.setWidth(0);

                        // A missing or null Readonly, or any value but 1, gives the editable look;
                        // 1 gives a transparent background, and the field is disabled further
                        // down.
                        if (row.isNull("Readonly") || row.getInt("Readonly") != 1) {
                            editET.setBackgroundResource(R.drawable.rounded_edittext);
                        } else {
                            editET.setBackgroundColor(Color.TRANSPARENT);
                            editET.setBackgroundResource(0);
                            editET.setTextColor(Branding.appDefaultTextColor);
                        }
                        // The item joins this step's list only for the login id row, or for the
                        // password row when no login URL is set. A password row under a login URL
                        // goes to fieldItemPass instead, and other text rows are not added.
                        if (row.has("IsLoginIdText") && row.getInt("IsLoginIdText") == 1) {
                            mEtUserId = editET;
                            mTvUserId = lblTV;
                            editET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            viewItem.add(actItem);
                        }
                        if (row.has("IsPasswordText") && row.getInt("IsPasswordText") == 1) {
                            mEtPassword = editET;
                            mTvPassword = lblTV;
                            editET.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            mEtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            if (loginUrl == null) {
                                viewItem.add(actItem);
                            } else {
                                fieldItemPass = actItem;
                            }
                            // A password row shows the version label on this step.
                            txtVersion.setVisibility(View.VISIBLE);
                            displayVersion = true;
                        }

                        // Value pre-fills the field; MaxLength caps its length with a length
                        // filter.
                        if (row.has("Value"))
                            editET.setText(row.getString("Value"));
                        if (row.has("MaxLength"))
                            editET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(row.getInt("MaxLength"))});
                        if (row.has("Readonly") && row.getInt("Readonly") == 1)
                            editET.setEnabled(false);
                        // Required is false when absent; only 1 counts as true.
                        if (!row.has("Required")) {
                            actItem.required = false;
                        } else {
                            actItem.required = row.getInt("Required") == 1;
                        }
                        if (row.has("Name"))
                            actItem.name = row.getString("Name");

                        // KeyboardType replaces the input type set above, including a password
                        // row's type. Password only adds masking to the current type, and unknown
                        // values give visible-password text without suggestions.
                        if (row.has("KeyboardType")) {
                            String keyboardType = row.getString("KeyboardType");
                            switch (keyboardType) {
                                case "Email":
                                    editET.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                                    break;
                                case "Url":
                                    editET.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
                                    break;
                                case "Password":
                                    editET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                    break;
                                case "Number":
                                    editET.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    break;
                                default:
                                    editET.setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                    break;
                            }
                        }

                        // Remembers the last focused field so displayView can hide its keyboard
                        // when the step changes.
                        editET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    currentFocusET = (AppCompatEditText) v;
                                }
                            }
                        });

                        // With hints on, the prompt moves into the field; otherwise, once both
                        // labels exist, layout listeners align their widths.
                        if (useHints) {
                            lblTV.setText("");
                            lblTV.setVisibility(View.GONE);
                            editET.setHint(promptText);
                            editET.setHintTextColor(Color.GRAY);
                        } else if (mTvUserId != null && mTvPassword != null) {
                            // Each listener stores its label's width on the first pass where the
                            // width is nonzero, calls verifyLargestInput and unregisters itself;
                            // an exception also unregisters it so it does not repeat on every
                            // layout.
                            treeObserverMTvUserId = new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    try {
                                        widthUserId = mTvUserId.getMeasuredWidth();
                                        if (widthUserId > 0) {
                                            verifyLargestInput();
                                            mTvUserId.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mTvUserId.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                }
                            };
                            treeObserverMTvPassword = new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    try {
                                        widthPassword = mTvPassword.getMeasuredWidth();
                                        if (widthPassword > 0) {
                                            verifyLargestInput();
                                            mTvPassword.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mTvPassword.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                }
                            };
                            mTvUserId.getViewTreeObserver().addOnGlobalLayoutListener(treeObserverMTvUserId);
                            mTvPassword.getViewTreeObserver().addOnGlobalLayoutListener(treeObserverMTvPassword);
                        }
                        break;
                    }

                    case "SelectList": {
                        // The first SelectList row of the step creates the table and its layout
                        // parameters.
                        if (editTable == null) {
                            TableLayout.LayoutParams editTableLayoutParams = new TableLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            editTableParams = new TableLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            editTableParams.setMargins(Lib.convertDpToPixel(activity, 10),
                                    Lib.convertDpToPixel(activity, 3),
                                    Lib.convertDpToPixel(activity, 10),
                                    0);

                            tableRowTextViewParams = new TableRow.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            tableRowTextViewParams.setMargins(0,
                                    Lib.convertDpToPixel(activity, 3),
                                    0,
                                    0);

                            tableRowSpinnerParams = new TableRow.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1f);
                            tableRowSpinnerParams.setMargins(Lib.convertDpToPixel(activity, 10),
                                    Lib.convertDpToPixel(activity, 3),
                                    0,
                                    0);
                            editTable = new TableLayout(activity);
                            editTable.setLayoutParams(editTableLayoutParams);
                            viewParent.addView(editTable);
                        }

                        TableRow tableRowItem = new TableRow(activity);
                        ActivationItem actItem = new ActivationItem();
                        viewItem.add(actItem);
                        TextView tv = new TextView(activity);
                        tv.setTypeface(font, Typeface.NORMAL);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        tv.setTextColor(Branding.appDefaultTextColor);

                        String promptText = row.getString("Prompt");
                        tv.setText(promptText);
                        tableRowItem.addView(tv, tableRowTextViewParams);
                        actItem.prompt = promptText;
                        if (row.has("Name"))
                            actItem.name = row.getString("Name");
                        // A missing Values array leaves the list empty, and a missing Value
                        // selects index 0; otherwise Lib.getIndexFromArray finds the selected
                        // entry.
                        List<String> valuesList = new ArrayList<>();
                        try {
                            JSONArray valuesJA = row.getJSONArray("Values");
                            if (valuesJA != null)
                                valuesList = Lib.convertJsonArrayToListString(valuesJA);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        int selection;
                        try {
                            String selectedValue = row.getString("Value");
                            if (selectedValue != null)
                                selection = Lib.getIndexFromArray(valuesList, selectedValue);
                            else
                                selection = 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            selection = 0;
                        }
                        // The spinner is stored in the item so the chosen value can be read when
                        // the step is sent.
                        Spinner sp = new Spinner(activity);
                        actItem.sp = sp;
                        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams( 500, LinearLayout.LayoutParams.WRAP_CONTENT);
                        sp.setLayoutParams(spinnerParams);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                                android.R.layout.simple_spinner_item, valuesList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp.setAdapter(adapter);
                        sp.setSelection(selection);
                        tableRowItem.addView(sp, tableRowSpinnerParams);
                        editTable.addView(tableRowItem, editTableParams);
                        break;
                    }
                    // One button per Values entry; Targets gives the next step for each button
                    // index.
                    case "RadioButton": {
                        JSONArray radioV = null;
                        final ActivationItem radioActItem = new ActivationItem();
                        viewItem.add(radioActItem);
                        radioActItem.radioBtns = new ArrayList<>();
                        radioV = row.getJSONArray("Values");
                        // Kept in a field that the click handler reads, so it holds the Targets of
                        // the last RadioButton row built in this step.
                        currentRadioBtnTargets = row.getJSONArray("Targets");
                        RelativeLayout rBtnParent1RL = new RelativeLayout(activity);
                        RelativeLayout.LayoutParams rBtn1LLP = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams rBtn1RLP;
                        RelativeLayout rBtnParent2RL = new RelativeLayout(activity);
                        rBtn1RLP = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        rBtn1RLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        LinearLayout rBtn1LL = new LinearLayout(activity);
                        rBtn1LL.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams rBtn1LLP2 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                        for (int j = 0; j < radioV.length(); j++) {
                            final CustomButton btn = new CustomButton(activity);
                            radioActItem.radioBtns.add(btn);
                            btn.setText(radioV.getString(j));
                            btn.setTypeface(font);
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            btn.setTextColor(Branding.appDefaultTextColor);

                            btn.setGravity(Gravity.CENTER);
                            btn.setPadding(btn.getPaddingLeft(), btn.getPaddingTop() + 3, btn.getPaddingRight(), btn.getPaddingBottom());
                            btn.setMinimumWidth(Lib.convertDpToPixel(activity, 100));
                            LinearLayout.LayoutParams lLP1 = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            lLP1.setMargins(0, 0, 0, Lib.convertDpToPixel(activity, 10));
                            rBtn1LL.addView(btn, lLP1);
                            // The tag packs row index and button index: row 2, button 1 gives 201,
                            // and the handler splits it with /100 and the remainder. This holds
                            // while a row has fewer than 100 buttons.
                            btn.setTag(i * 100 + j);
                            btn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    // Goes on only when the current step passes validation; the
                                    // chosen index is stored in the item for submission.
                                    if (validate(currentViewIndex)) {
                                        viewParent.setVisibility(View.INVISIBLE);
                                        int tag = (int) v.getTag();
                                        int viewIndex = tag / 100;
                                        int btnIndex = ((int) v.getTag()) - (viewIndex * 100);
                                        ActivationItem actTemp = radioActItem;
                                        actTemp.selectedIndex = btnIndex;
                                        try {
                                            // The next step is Targets[btnIndex]; a missing or
                                            // non-integer entry falls back to the next step in
                                            // order.
                                            currentViewIndex = currentRadioBtnTargets.getInt(actTemp.selectedIndex);
                                        } catch (JSONException e) {
                                            currentViewIndex = currentViewIndex + 1;
                                        }
                                        displayView(currentViewIndex);
                                    }
                                }
                            });
                        }
                        rBtnParent2RL.addView(rBtn1LL, rBtn1LLP2);
                        rBtnParent1RL.addView(rBtnParent2RL, rBtn1RLP);
                        viewParent.addView(rBtnParent1RL, rBtn1LLP);
                        if (row.has("Name"))
                            radioActItem.name = row.getString("Name");
                        break;
                    }
                    // The continue button is sized from its text.
                    case "ContinueButton": {
                        RelativeLayout rBtnParent1RL = new RelativeLayout(activity);
                        RelativeLayout.LayoutParams rBtn1LLP = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        final CustomButton rBtn1 = new CustomButton(activity);
                        rBtn1.setText(row.getString("Prompt"));
                        rBtn1.setTypeface(font);
                        rBtn1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        rBtn1.setGravity(Gravity.CENTER);
                        ViewCompat.setBackgroundTintList(rBtn1, ColorStateList.valueOf(Branding.appDefaultColor));
                        rBtn1.setTextColor(Color.WHITE);
                        rBtn1.setPadding(rBtn1.getPaddingLeft(), rBtn1.getPaddingTop() + 3, rBtn1.getPaddingRight(), rBtn1.getPaddingBottom());
                        int textWidth = Lib.getTextWidth(rBtn1.getText().toString(), (int) rBtn1.getTextSize(), rBtn1.getTypeface());
                        // Minimum width is 1.35 times the text width. Example: text 200 px wide
                        // gives 270 px.
                        int miniumWidth = (int) (textWidth * 1.35);
                        rBtn1.setMinimumWidth(miniumWidth);

                        int textHeigth = Lib.getTextHeight(rBtn1.getText().toString(), miniumWidth , rBtn1.getTextSize(), rBtn1.getTypeface());
                        // Minimum height is 1.75 times the text height measured at that width.
                        int miniumHeigth = (int) (textHeigth * 1.75);
                        rBtn1.setMinimumHeight(miniumHeigth);

                        RelativeLayout.LayoutParams rBtn1LLP2 = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        rBtn1LLP2.setMargins(Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10));
                        rBtn1LLP2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        rBtnParent1RL.addView(rBtn1, rBtn1LLP2);
                        viewParent.addView(rBtnParent1RL, rBtn1LLP);
                        // Defaults to the next step; the target is fixed when the row is built and
                        // kept in the tag.
                        int target = currentViewIndex + 1;
                        if (row.has("Target"))
                            target = row.getInt("Target");
                        rBtn1.setTag(target);
                        rBtn1.setOnClickListener(new OnOneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                // A login id of *prod or *test with an empty password switches the
                                // server host. The new host and the branding map are saved to
                                // preferences, activation restarts with the first request, the
                                // fields are cleared and this step is hidden. Any other input must
                                // pass validation of the current step.
                                final SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                                final SharedPreferences.Editor editor = settings.edit();
                                boolean prod = false;
                                boolean test = false;
                                if (mEtUserId != null && mEtPassword != null) {
                                    String eml = mEtUserId.getText().toString();
                                    String pwd = mEtPassword.getText().toString();
                                    if (eml.trim().equals("*prod") && pwd.trim().equals("")) {
                                        prod = true;
                                        Branding.hostStr = "https://prod-clone.app.example";
                                        Branding.apiHostRelease = "https://prod-clone.app.example";
                                        editor.putString("ServerUrl", Branding.hostStr);
                                        editor.apply();
                                        activate();
                                        mEtUserId.setText("");
                                        mEtPassword.setText("");
                                        viewParent.setVisibility(View.GONE);
                                        Map<String, Object> brandingMap = Branding.toMap();
                                        editor.putString("SharedPreferenceBranding", new Gson().toJson(brandingMap));
                                        editor.commit();
                                    } else if (eml.trim().equals("*test") && pwd.trim().equals("")) {
                                        test = true;
                                        Branding.hostStr = "https://staging.app.example";
                                        Branding.apiHostRelease = "https://staging.app.example";
                                        editor.putString("ServerUrl", Branding.hostStr);
                                        editor.commit();
                                        activate();
                                        mEtUserId.setText("");
                                        mEtPassword.setText("");
                                        viewParent.setVisibility(View.GONE);
                                        Map<String, Object> brandingMap = Branding.toMap();
                                        editor.putString("SharedPreferenceBranding", new Gson().toJson(brandingMap));
                                        editor.apply();
                                    } else if (!validate(currentViewIndex))
                                        return;
                                } else if (!validate(currentViewIndex))
                                    return;
                                // Normal path: under a login URL the held password item is checked
                                // on its own, since it is not in the step's list. A ContinueButton
                                // marker item is then added and the target step is shown; a target
                                // past the last step sends the form.
                                if (!prod && !test) {
                                    if (mEtUserId != null && mEtPassword != null
                                            && loginUrl != null && !validate(fieldItemPass)) {
                                        return;
                                    }
                                    ActivationItem actItem = new ActivationItem();
                                    viewItem.add(actItem);
                                    actItem.name = "ContinueButton";
                                    currentViewIndex = (int) v.getTag();
                                    viewParent.setVisibility(View.GONE);
                                    displayView(currentViewIndex);
                                }
                            }
                        });
                        break;
                    }
                    // Placed at the bottom of the outer layout, outside the step's layout, which
                    // is why displayView removes it explicitly on the next change.
                    case "BackButton": {
                        backBtnRL = new RelativeLayout(activity);
                        RelativeLayout.LayoutParams backBtnRLP = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        backBtnRLP.setMargins(Lib.convertDpToPixel(activity, 10), Lib.convertDpToPixel(activity, 10), Lib.convertDpToPixel(activity, 10), Lib.convertDpToPixel(activity, 35));
                        backBtnRLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        final CustomButton backBtn = new CustomButton(activity);
                        backBtn.setText(row.getString("Prompt"));
                        backBtn.setTypeface(font);
                        backBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        backBtn.setBackgroundResource(R.drawable.custombuttonselectoractivationpurple);
                        backBtn.setTextColor(Branding.appDefaultTextColor);
                        backBtn.setPadding(backBtn.getPaddingLeft(), backBtn.getPaddingTop() + 3, backBtn.getPaddingRight(), backBtn.getPaddingBottom());
                        backBtn.setMinimumWidth(Lib.convertDpToPixel(activity, 100));
                        RelativeLayout.LayoutParams backBtnLLP = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        backBtnLLP.setMargins(Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10),
                                Lib.convertDpToPixel(activity, 10));
                        backBtnRLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        backBtnRL.addView(backBtn, backBtnLLP);
                        RelativeLayout parentParentRL = parentView.findViewById(R.id.activationViewParentParentRL);
                        parentParentRL.addView(backBtnRL, backBtnRLP);
                        // Defaults to the previous step; isNull is also true for a missing key, so
                        // Target is read only when present and not null.
                        int target = currentViewIndex - 1;
                        if (!row.isNull("Target"))
                            target = row.getInt("Target");
                        backBtn.setTag(target);
                        backBtn.setOnClickListener(new OnOneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                // Records a BackButton marker and shows the target. A target at or
                                // above 1 gets its own list cleared; a target of 0 resets all
                                // lists.
                                ActivationItem actItem = new ActivationItem();
                                viewItem.add(actItem);
                                actItem.name = "BackButton";
                                currentViewIndex = (int) v.getTag();
                                viewParent.setVisibility(View.INVISIBLE);
                                displayView(currentViewIndex);
                            }
                        });
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Applies the app fonts to the views just added.
        StartupActivity.setFontForContainer((ViewGroup) parentView);
    }

    /**
     * Checks one step's items: each item that has a text field and is required must be non-blank,
     * and Email items must also pass Lib.IsEmailValid. The first failure shows an alert naming the
     * prompt and returns false. Items with no field, such as labels, lists, radios and markers,
     * are skipped, and any exception, such as an index out of range, is logged and counts as
     * valid.
     */
    public boolean validate(int type) {
        try {
            ArrayList<ActivationItem> viewItem = viewItems.get(type);
            for (ActivationItem item : viewItem) {
                if (item.et == null)
                    continue;
                if (item.required) {
                    if (item.et.getText().toString().trim().length() == 0) {
                        String msgStr = String.format("%s %s", item.prompt, LocStringUtil.getString(this.activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG));
                        Lib.ShowSimpleAlertDialog(this.activity, "", msgStr, LocStringUtil.getString(this.activity, R.string.OK_LBL_TAG));
                        return false;
                    } else if (item.isEmail) {
                        if (!Lib.IsEmailValid(item.et.getText().toString().trim())) {
                            String msgStr = item.prompt + " " + LocStringUtil.getString(this.activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG);
                            Lib.ShowSimpleAlertDialog(this.activity, "", msgStr, LocStringUtil.getString(this.activity, R.string.OK_LBL_TAG));
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same checks for a single item, used for the held password item. An item without a field
     * counts as valid, and so does a null item, through the caught exception.
     */
    public boolean validate(ActivationItem item) {
        try {
            if (item.et == null)
                return true;
            if (item.required) {
                if (item.et.getText().toString().trim().length() == 0) {
                    String msgStr = String.format("%s %s", item.prompt, LocStringUtil.getString(this.activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG));
                    Lib.ShowSimpleAlertDialog(this.activity, "", msgStr, LocStringUtil.getString(this.activity, R.string.OK_LBL_TAG));
                    return false;
                } else if (item.isEmail) {
                    if (!Lib.IsEmailValid(item.et.getText().toString().trim())) {
                        String msgStr = item.prompt + " " + LocStringUtil.getString(this.activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG);
                        Lib.ShowSimpleAlertDialog(this.activity, "", msgStr, LocStringUtil.getString(this.activity, R.string.OK_LBL_TAG));
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * First activate request, sent with progress; message failures and HTTP failures both go to
     * onFailure.
     */
    private void activate() {
        RequestObject reqObj = new RequestObject(
                ActivateMessage.create(),
                1);
        serviceApiHelperActivate = ServiceApiHelper.getInstance(activity);
        serviceApiHelperActivate.enqueue(reqObj,
                true, new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject responseDataObject) {
                        onActivate(responseDataObject);
                    }

                    @Override
                    public void onMsgFailure(String errorMessage) {

                        onFailure();
                    }

                    @Override
                    public void onHttpFailure() {
                        onFailure();
                    }
                });
    }

    /**
     * Sends the collected items. Error alerts in the helper are turned off here so message
     * failures reach onFailureActivate, which shows its own dialog.
     */
    private void activate(Types.RoleType appMode, int activationId, List<ArrayList<ActivationItem>> viewItems, boolean displayProgress) {
        RequestObject reqObj = new RequestObject(
                ActivateMessage.create(appMode, activationId, viewItems),
                1);
        serviceApiHelperActivate = ServiceApiHelper.getInstance(activity);
        serviceApiHelperActivate.enableErrorAlerts(false);
        serviceApiHelperActivate.enqueue(reqObj,
                displayProgress, new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject responseDataObject) {
                        onActivate(responseDataObject);
                    }

                    @Override
                    public void onMsgFailure(String errorMessage) {
                        onFailureActivate(errorMessage);
                    }

                    @Override
                    public void onHttpFailure() {
                        onFailure();
                    }
                });
    }

    /**
     * Shows the server's error message; dismissing the dialog restarts the form at step 0. When
     * the activity is not visible, the inherited pendingPop flag is set instead. Any exception is
     * ignored.
     */
    private void onFailureActivate(String errorMessage) {
        try {
            if (NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();
                Lib.ShowAlertDialog(activity,
                        LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG),
                        errorMessage,
                        LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
                        null,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                displayView(0);
                            }
                        });
            } else {
                pendingPop = true;
            }
        }
        catch (Exception ignored){

        }
    }

    /**
     * Ends the progress state of the lower background and scroll views and shows the generic error
     * dialog; when the activity is not visible, pendingPop is set instead.
     */
    public void onFailure() {
        try{
            if (NmApplication.isActivityVisible()) {
                onReady(new View[]{parentView.findViewById(R.id.bkg_lower), parentView.findViewById(R.id.scroll)});
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }

        } catch (Exception ignored){}


    }

    /**
     * Handles every activate reply. It saves login reminder settings and reads step definitions
     * and login URL settings, then either shows step 0 when Action is 1 or stores session data and
     * moves on to the main view. A JSON error, such as a missing UserName on the completion path,
     * is logged and stops processing at that point.
     */
    private void onActivate(final JSONObject jObj) {
        try {
            // Example: REQUIRE_LOGIN_DAYS of 7 allows auto-login until now plus 7 days; zero, a
            // negative value or no key clears that date.
            if (jObj.has("REQUIRE_LOGIN_DAYS")) {
                int repeats = jObj.getInt("REQUIRE_LOGIN_DAYS");
                if (repeats > 0) {
                    Calendar requiredByDate = Calendar.getInstance();
                    requiredByDate.add(Calendar.DAY_OF_MONTH, repeats);
                    Globals.setAutoLoginUntilDate(activity, requiredByDate);
                } else {
                    Globals.setAutoLoginUntilDate(activity, null);
                }
            } else {
                Globals.setAutoLoginUntilDate(activity, null);
            }

            // A missing text is saved as an empty string.
            if (jObj.has("REQUIRE_LOGIN_TEXT")) {
                String rqLoginText = jObj.getString("REQUIRE_LOGIN_TEXT");
                Globals.setRequiredLoginText(activity, rqLoginText);
            } else {
                Globals.setRequiredLoginText(activity, "");
            }

            // When absent, Action keeps its value from the previous reply.
            if (jObj.has("Action")) {
                action = jObj.getInt("Action");
            }
            // Within a step only the first row with LoginUrl is read, but a later step with one
            // overwrites loginUrl and postParameters. SkipLoginIds and Parameters replace earlier
            // lists only when present.
            if (jObj.has("Views")) {
                views = jObj.getJSONArray("Views");
                for (int i = 0; i < views.length(); i++) {
                    JSONArray jA = views.getJSONArray(i);
                    JSONObject jO;
                    for (int j = 0; j < jA.length(); j++) {
                        jO = jA.getJSONObject(j);
                        if (!jO.has("LoginUrl")) {
                            continue;
                        }
                        loginUrl = jO.getString("LoginUrl");
                        if (jO.has("SkipLoginIds")) {
                            loginUrlRegularExpressions = new ArrayList<>();
                            JSONArray skipLoginIds = jO.getJSONArray("SkipLoginIds");
                            for (int k = 0; k < skipLoginIds.length(); k++) {
                                String oRegExp = skipLoginIds.getString(k);
                                loginUrlRegularExpressions.add(oRegExp);
                            }
                        }
                        if (jO.has("Parameters")) {
                            loginUrlParameters = new ArrayList<>();
                            JSONArray jRestParams = jO.getJSONArray("Parameters");
                            for (int k = 0; k < jRestParams.length(); k++) {
                                JSONObject restParamItem = jRestParams.getJSONObject(k);
                                loginUrlParameters.add(restParamItem);
                            }
                        }
                        if (jO.has("PostParameters")) {
                            postParameters = jO.getInt("PostParameters");
                        } else {
                            postParameters = 0;
                        }
                        break;
                    }
                }
            }

            // Any UseHint other than 1, or no key, turns hints off.
            if (jObj.has("UseHint") && jObj.getString("UseHint").equals("1")) {
                useHints = true;
            } else {
                useHints = false;
            }

            if (jObj.has("ActivationId")) {
                activationId = jObj.getInt("ActivationId");
            }

            // AppMode is mapped through Types.RoleType.of; no key gives NONE.
            if (jObj.has("AppMode")) {
                appMode = Types.RoleType.of(jObj.getInt("AppMode"));
            } else {
                appMode = Types.RoleType.NONE;
            }

            if (jObj.has("UnreadAlertCount")) {
                int unreadMessages = jObj.getInt("UnreadAlertCount");
                Globals.setUnreadAlertCount(activity, String.valueOf(unreadMessages));
            }

            // Action 1 means the server wants input, so the form is built and the progress state
            // ends.
            if (action == 1) {
                Lib.RemoveProgress();
                displayView(0);
                onReady(new View[]{parentView.findViewById(R.id.bkg_lower), parentView.findViewById(R.id.scroll)});
            } else {
                // Any other action completes activation: the session identity from the reply is
                // copied into Globals and then saved.
                Globals.appMode = appMode;
                Globals.userName = jObj.getString("UserName");
                Globals.sessionId = jObj.getString("SessionId");
                Globals.userId = jObj.getInt("UserId");
                Globals.userSignature = jObj.getString("UserSignature");

                if (jObj.has("QuickVideoId"))
                    Globals.quickVideoId = jObj.getString("QuickVideoId");
                if (jObj.has("QuickVideoVideoId"))
                    Globals.quickVideoVideoId = jObj.getInt("QuickVideoVideoId");

                if (jObj.has("LoginId"))
                    Globals.loginId = jObj.getString("LoginId");

                // HideInfoPage is true only for values above 0.
                if (jObj.has("HideInfoPage")) {
                    Globals.hideInfoPage = jObj.getInt("HideInfoPage") > 0;
                } else {
                    Globals.hideInfoPage = false;
                }
                if (jObj.has("BrandChanges")) {
                    JSONArray brandChanges = jObj.getJSONArray("BrandChanges");
                    Gson gson = new Gson();
                    // Parsed with Gson into a list of strings and sorted; saved below joined by
                    // commas.
                    Globals.brandChanges = gson.fromJson(String.valueOf(brandChanges), new TypeToken<List<String>>() {
                    }.getType());
                    Collections.sort(Globals.brandChanges);
                }
                if (jObj.has("AvailableLanguages")) {
                    JSONArray availableLanguages = jObj.getJSONArray("AvailableLanguages");
                    Gson gson = new Gson();
                    Globals.availableLanguages = gson.fromJson(String.valueOf(availableLanguages), new TypeToken<List<String>>() {
                    }.getType());
                }
                if (jObj.has("ChatSoundNo")) {
                    Globals.chatSoundNo = jObj.getBoolean("ChatSoundNo");
                }
                if (jObj.has("InitialAction"))
                    Globals.initialAction = jObj.getString("InitialAction");
                Globals.activationComplete = true;
                // Same Preferences file that the environment switch writes to.
                final SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = settings.edit();
                editor.putInt("AppMode", Globals.appMode.getValue());
                editor.putString("SessionId", Globals.sessionId);
                editor.putInt("UserId", Globals.userId);
                editor.putString("UserSignature", Globals.userSignature);
                editor.putString("UserName", Globals.userName);
                editor.putBoolean("ActivationComplete", Globals.activationComplete);
                editor.putBoolean("HideInfoPage", Globals.hideInfoPage);
                editor.putString("QuickVideoId", Globals.quickVideoId);
                editor.putInt("QuickVideoVideoId", Globals.quickVideoVideoId);
                editor.putString("LoginId", Globals.loginId);
                editor.putBoolean("SharedPreferenceChatSoundNo", Globals.chatSoundNo);
                if (Globals.initialAction != null)
                    editor.putString("InitialAction", Globals.initialAction);
                if (Globals.brandChanges != null && Globals.brandChanges.toArray() != null)
                    editor.putString("BrandChanges", TextUtils.join(",", Globals.brandChanges.toArray()));
                if (Globals.availableLanguages != null && Globals.availableLanguages.toArray() != null)
                    editor.putString("AvailableLanguages", TextUtils.join(",", Globals.availableLanguages.toArray()));
                // The presence of ServerUrl only triggers saving the current Branding.hostStr; the
                // reply's value is not read.
                if (jObj.has("ServerUrl"))
                    editor.putString("ServerUrl", Branding.hostStr);
                editor.apply();
                // Records now as the last auto-login date.
                Globals.setAutoLoggedDate(activity, Calendar.getInstance());

                // Populating data on cache
                if (jObj.has("MsgCache")) {
                    // MsgCache is cached only when it is a JSON object.
                    Object obj = jObj.get("MsgCache");
                    if (obj instanceof JSONObject)
                        saveInCache(jObj.getJSONObject("MsgCache"));
                }
                SuccessTipsUtil.tipHasBeenDisplayed(activity);
                // Progress stays up while the FCM token is fetched; when that finishes, removeView
                // redirects.
                Lib.ShowProgress(activity);

                FCMUtil.getToken(activity, new FCMUtil.FCMUtilListener() {
                    @Override
                    public void onCompleted() {
                        removeView();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves each MsgCache entry's pridaLorApi.Response object through CacheHelper under the
     * entry's key. For key 72 with a child 1, that child is used and nodeLevel 1 is passed. An
     * entry without the expected nesting is skipped silently, and the other entries are still
     * saved.
     */
    private void saveInCache(JSONObject cache) {
        Iterator<String> keys = cache.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            try {
                JSONObject msgCache = cache.getJSONObject(id);
                String nodeLevel = null;
                if (id.equals("72")) {
                    if (msgCache.has("1")) {
                        nodeLevel = "1";
                        msgCache = msgCache.getJSONObject("1");
                    }
                }
                JSONObject requestObj = msgCache.getJSONObject("pridaLorApi");
                JSONObject response = requestObj.getJSONObject("Response");
                CacheHelper.getInstance(activity.getApplicationContext()).saveJsonToCache(response, id, nodeLevel);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Acts only under StartupActivity: it loads the left menu data, checks for a preloaded view
     * and redirects to the main view, in that order.
     */
    private void removeView() {
        if (activity instanceof StartupActivity) {
            StartupActivity startupActivity = (StartupActivity) activity;
            startupActivity.setLeftMenuData();
            startupActivity.checkForPreloadedView();
            startupActivity.redirectToMainView();
        }
    }

    /**
     * Runs one HTTP request off the main thread and hands the body or an error to the listener on
     * the main thread; only status 200 counts as success.
     */
    static class HttpRequest extends AsyncTask<Void, Void, Void> {

        private final WeakReference<FragmentActivity> weakActivity;

        private HttpRequestListener listener;
        private String url;
        private String requestMethod;
        private String jsonParams;
        private String response;
        private String error;

        HttpRequest(FragmentActivity activity, final String url, String requestMethod, String jsonParams, final HttpRequestListener listener) {
            this.url = url;
            this.listener = listener;
            this.requestMethod = requestMethod;
            this.jsonParams = jsonParams;
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(HttpRequest.this.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(requestMethod);
                conn.setRequestProperty("Accept", "application/json");
                // A JSON string is sent as a UTF-8 body; without one, only headers are set and no
                // body is written.
                if (jsonParams != null) {
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    String input = jsonParams.toString();
                    byte[] input_bytes = input.getBytes("UTF-8");
                    OutputStream os = conn.getOutputStream();
                    try {
                        os.write(input_bytes);
                    } finally {
                        os.close();
                    }
                } else {
                    conn.setRequestProperty("Content-Type", "text/plain");
                    conn.setRequestProperty("charset", "UTF-8");
                }

                // Any status other than 200 leaves response null and error empty, so the listener
                // gets onFailure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));

                    StringBuilder resultBuffer = new StringBuilder();
                    int character;
                    try {
                        // Reads the whole body one character at a time until end of stream.
                        while ((character = br.read()) >= 0) {
                            resultBuffer.append((char) character);
                        }
                    } finally {
                        br.close();
                    }
                    response = resultBuffer.toString();
                    error = null;
                } else {
                    response = null;
                    error = "";
                }
            } catch (Exception e) {
                // On an exception the error is its message, which may be null.
                response = null;
                error = e.getMessage();
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onSuccess when a body was read, otherwise onFailure with the stored error.
            if (this.listener != null) {
                if (response != null) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(error);
                }
            }
        }

        private String readStream(InputStream is) {
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * Result callbacks for HttpRequest: onSuccess gets the response body; onFailure gets the error
     * text, which is empty for a non-200 status and may be null after an exception.
     */
    public interface HttpRequestListener {
        void onSuccess(String result);

        void onFailure(String result);
    }
}
