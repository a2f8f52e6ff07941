/*
 * Shows either the sign-in form or, when a pending EULA and a session id are both present, a EULA
 * acceptance screen in its place. The login click validates the trimmed password and then either
 * swaps the form for the EULA view or passes the credentials to StartupActivity.login. The
 * forgot-password and EULA-accept buttons each enqueue a request through ServiceApiHelper, whose
 * callbacks lead to onForgotPassword, onAcceptEULA or onFailure. Accepting the EULA clears
 * Globals.eulaDict and replaces this fragment with MainViewFragment. A global layout listener
 * scrolls the form so the login button stays above the soft keyboard, and onDestroyView clears
 * that listener and stops any request helper that was started.
 */
package com.pridalor.nm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.listeners.OnOneTouchListener;
import com.pridalor.nm.model.message.EULAUpdateAcceptMessage;
import com.pridalor.nm.model.message.ForgotPasswordMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class LoginFragment extends ExtFragment {
    /**
     * Set in onAttach only when the host is a FragmentActivity, so it stays null under any other
     * host; dialogs, the window settings and the StartupActivity hand-off all go through it.
     */
    private FragmentActivity activity;
    private Button loginB;
    /**
     * Holds the last trimmed password read from PasswordET on a login click.
     */
    private String passwordS;
    /**
     * Reset to false on every onCreateView and set true only in onAcceptEULA, so a recreated view
     * offers the EULA again while Globals.eulaDict is still set.
     */
    private Boolean acceptedEULA;
    /**
     * Kept so onDestroyView can stop a forgot-password or EULA-accept request; each is non-null
     * only after its request has been enqueued.
     */
    private ServiceApiHelper serviceApiHelperForgotPassword, serviceApiHelperAcceptEULA;
    /**
     * Stays null in the EULA branch of onCreateView, which never creates a listener, so
     * onDestroyView skips the removal there.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_login, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        handleBackBtn = false;
        acceptedEULA = false;

        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed when the screen opens, and
        // ADJUST_PAN pans the window instead of resizing it, which leaves keeping the button in
        // view to the layout listener below.
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            );
        }

        // A pending EULA together with a non-empty session id skips the login form entirely and
        // inflates the EULA layout as the fragment's root view.
        if (Globals.eulaDict != null && Globals.sessionId!=null && !Globals.sessionId.isEmpty()) {
            parentView = inflater.inflate(R.layout.view_login_eula, container, false);
            StartupActivity.setFontForContainer((ViewGroup) parentView);

            ImageView bkg_header = (ImageView) parentView.findViewById(R.id.bkg_header);
            Picasso.get().load(Branding.backgroundImgBaseUrl + Branding.appLogoMain).into(bkg_header);
            final ImageView bkg_lower = (ImageView) parentView.findViewById(R.id.bkg_lower);
            String imageUrl = Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackgroundLogin;
            // If the login-specific lower background fails to load, onError falls back to the
            // generic lower background image; a successful load needs no further step.
            Picasso.get().load(imageUrl).into(bkg_lower, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    String defaultUrl = Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackground;
                    Picasso.get().load(defaultUrl).into(bkg_lower);
                }
            });

            TextView textView0 = (TextView) parentView.findViewById(R.id.loginEulaLabelTV);
            textView0.setTextColor(Color.BLACK);
            textView0.setText(Globals.eulaDict.get("AcceptEULALabel").toString());

            TextView textView = (TextView) parentView.findViewById(R.id.loginEulaTV);
            textView.setTextColor(Color.BLACK);
            textView.setText(Globals.eulaDict.get("AcceptEULAText").toString());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            Button loginAcceptEulaB = (Button) parentView.findViewById(R.id.loginAcceptEulaB);
            Lib.setGradientDrawableColor(loginAcceptEulaB, Branding.appDefaultColor);
            loginAcceptEulaB.setText(Globals.eulaDict.get("AcceptEULAButtonLabel").toString());
            loginAcceptEulaB.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // The version is first read as a String: "3" parses to 3, while a missing key
                    // or a non-String value (the cast throws) leaves -1. Any exception that
                    // escapes the whole block is printed and no request is sent.
                    try {
                        int eulaS;
                        try {
                            String tmpS = (String) Globals.eulaDict.get("AcceptEULAVersion");
                            eulaS = (tmpS != null) ? Integer.parseInt(tmpS) : -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            eulaS = -1;
                        }
                        // The version may also be stored as a number rather than a string
                        if (eulaS == -1) {
                            // Example: an Integer 3 in eulaDict fails the String cast above and
                            // unboxes to 3 here; if both attempts fail, acceptEULA is still called
                            // with -1.
                            try {
                                Object temp = Globals.eulaDict.get("AcceptEULAVersion");
                                if (temp != null) {
                                    eulaS = (int) temp;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        acceptEULA(eulaS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Without a pending EULA or without a session id the regular login form is built.
            parentView = inflater.inflate(R.layout.fragment_login, container, false);
            StartupActivity.setFontForContainer((ViewGroup) parentView);

            ImageView bkg_header = (ImageView) parentView.findViewById(R.id.bkg_header);
            Picasso.get().load(Branding.backgroundImgBaseUrl + Branding.appLogoMain).into(bkg_header);
            final ImageView bkg_lower = (ImageView) parentView.findViewById(R.id.bkg_lower);
            String imageUrl = Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackground;
            Picasso.get().load(Branding.UseLoginBackgroundView?(Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackground):imageUrl).into(bkg_lower);

            final EditText distIdET = (EditText) parentView.findViewById(R.id.DistIdET);
            distIdET.setTextColor(Branding.appDefaultTextColor);
            distIdET.setText(Globals.loginId);

            TextView passwordTF = (TextView) parentView.findViewById(R.id.passwordTF);
            passwordTF.setTextColor(Branding.appDefaultTextColor);
            // A non-empty Globals.requireLoginText is shown in txt_message; when it is empty the
            // password caption is hidden instead.
            if (!Globals.requireLoginText.isEmpty()) {
                TextView txt_message = (TextView) parentView.findViewById(R.id.txt_message);
                txt_message.setVisibility(View.VISIBLE);
                txt_message.setTextColor(Branding.appDefaultTextColor);
                txt_message.setText(Globals.requireLoginText);
            } else {
                passwordTF.setVisibility(View.GONE);
            }

            final ScrollView scrollView = (ScrollView) parentView.findViewById(R.id.LoginViewSV);
            // Both handlers return true, reporting the scroll view's touches as handled; its
            // position is set by the layout listener's scrollTo calls.
            scrollView.setOnTouchListener(new OnOneTouchListener() {
                @Override
                public boolean onOneTouchUp(View v, MotionEvent event) {
                    return true;
                }
                @Override
                public boolean onOneTouchDown(View v, MotionEvent event) {
                    return true;
                }
            });

            loginB = (Button) parentView.findViewById(R.id.loginB);
            loginB.setTextColor(Color.WHITE);
            // ViewCompat applies the brand-colour tint on older API levels as well as newer ones.
            ViewCompat.setBackgroundTintList(loginB, ColorStateList.valueOf(Branding.appDefaultColor));
            loginB.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // If the field is not found, passwordS keeps whatever value it held before and
                    // that value is validated.
                    EditText passwordET = (EditText) parentView.findViewById(R.id.PasswordET);
                    if(passwordET!=null){
                        passwordS = passwordET.getText().toString().trim();
                    }
                    // While a EULA is pending and a session exists to accept it with, the EULA
                    // view is shown; without a session the login comes first and its reply
                    // swaps in the EULA view. The login always uses Globals.loginId, not the
                    // text in distIdET.
                    if (validateInput(R.string.PASSWORD_LBL_TAG, passwordS)) {
                        if (Globals.eulaDict != null && !acceptedEULA && Globals.sessionId != null && !Globals.sessionId.isEmpty()) {
                            changeToEULAView();
                        } else {
                            login(Globals.loginId,passwordS, null, null);
                        }
                    }
                }
            });

            Button forgotPasswordB = (Button) parentView.findViewById(R.id.forgotPasswordB);
            forgotPasswordB.setTextColor(Color.WHITE);
            ViewCompat.setBackgroundTintList(forgotPasswordB, ColorStateList.valueOf(Branding.appDefaultColor));
            // The button is made visible and given a click handler only when
            // Branding.USE_FORGET_PASSWORD is set; otherwise the visibility from the layout
            // stands.
            if (Branding.USE_FORGET_PASSWORD) {
                forgotPasswordB.setVisibility(View.VISIBLE);
                forgotPasswordB.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        forgotPassword();
                    }
                });
            }

            final View activityRootView = parentView.findViewById(R.id.loginViewParentRL);
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        //r will be populated with the coordinates of your view that area still visible.
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        // heightDiff is how much of the root view lies below the visible frame,
                        // taken as the keyboard height. Example: a root of 1920 px and r.bottom of
                        // 1120 give heightDiff 800, above the 50 px threshold and below the root
                        // height, so the keyboard counts as open.
                        int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
                        int height = activityRootView.getRootView().getHeight();
                        if (heightDiff > 50 && heightDiff < height) { // if more than 50px, consider keyboard is visible
                            if (loginB != null) {
                                int pos = loginB.getBottom();
                                int offset = Globals.getStatusBarHeight(activity);
                                // Continuing the example, hiddenPartHeight is 1920 - 800 = 1120.
                                // With loginB's bottom at 1400 and a 60 px status bar, 1120 <
                                // 1465, so the view scrolls to 1400 - 800 - 60 - 5 = 535; if the
                                // button already fits, no scroll happens.
                                int hiddenPartHeight = height - heightDiff;
                                if(hiddenPartHeight < pos + offset + 5) {
                                    scrollView.scrollTo(0, pos - heightDiff - offset - 5);
                                }
                            }
                        } else {
                            // A difference of 50 px or less, or one reaching the full root height,
                            // is treated as no keyboard and returns the form to the top.
                            scrollView.scrollTo(0, 0);
                        }
                    }
                };
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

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
        super.onDestroyView();
        // Checks activity and its window first, since the host may already be gone when the view
        // is destroyed.
        if (layoutListener != null && activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        if (serviceApiHelperForgotPassword != null) {
            serviceApiHelperForgotPassword.stopCall();
        }
        if (serviceApiHelperAcceptEULA != null) {
            serviceApiHelperAcceptEULA.stopCall();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press ends the whole process when this fragment is on top; otherwise it is
        // ignored.
        if(FragmentUtil.amITop(activity, this)){
            System.exit(0);
        }
    }

    private boolean validateInput(int tag, String value) {
        // Null and empty both count as missing: the alert joins the label string for tag with the
        // required-text string, and returning false stops the caller from going on.
        if (value == null || value.length() == 0) {
            Lib.ShowSimpleAlertDialog(activity, null, getString(tag) + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces every child of loginViewParentRL, the login form included, with the EULA layout.
     * The keyboard is hidden first, and a failure there is only printed so the swap still takes
     * place.
     */
    public void changeToEULAView() {
        try{
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }
        RelativeLayout loginViewParentRL = (RelativeLayout) parentView.findViewById(R.id.loginViewParentRL);
        loginViewParentRL.removeAllViews();

        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated without a parent and then added, so the RelativeLayout's default layout params
        // apply to the EULA view.
        View view = inflater.inflate(R.layout.view_login_eula, null);
        StartupActivity.setFontForContainer((ViewGroup) view);
        loginViewParentRL.addView(view);

        TextView textView0 = (TextView) view.findViewById(R.id.loginEulaLabelTV);
        textView0.setTextColor(Color.BLACK);
        textView0.setText(Globals.eulaDict.get("AcceptEULALabel").toString());

        Button loginAcceptEulaB = (Button) view.findViewById(R.id.loginAcceptEulaB);
        Lib.setGradientDrawableColor(loginAcceptEulaB, Branding.appDefaultColor);
        loginAcceptEulaB.setText(Globals.eulaDict.get("AcceptEULAButtonLabel").toString());
        loginAcceptEulaB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Unlike the EULA path in onCreateView, a missing version sends 0 here.
                Object tmpS = Globals.eulaDict.get("AcceptEULAVersion");
                // Example: a stored "3" or Integer 3 both become 3 through toString; a non-numeric
                // value makes parseInt throw before any request is sent.
                int eulaS = (tmpS != null) ? Integer.parseInt(tmpS.toString()) : 0;
                acceptEULA(eulaS);
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.loginEulaTV);
        textView.setTextColor(Color.BLACK);
        textView.setText(Globals.eulaDict.get("AcceptEULAText").toString());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    }

    /**
     * searchType and params are passed through unchanged; nothing happens unless the host is a
     * StartupActivity.
     */
    private void login(String email, String password, String searchType, String params) {
        if(activity instanceof StartupActivity) {
            ((StartupActivity) activity).login(email, password, searchType, params, true, null);
        }
    }

    private void forgotPassword() {
        // The ForgotPasswordMessage is wrapped with the number 43; HTTP and message failures both
        // go to onFailure, and a reply goes to onForgotPassword.
        RequestObject requestObject = new RequestObject(ForgotPasswordMessage.create(), 43);
        serviceApiHelperForgotPassword = ServiceApiHelper.getInstance(getActivity());
        serviceApiHelperForgotPassword.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {

            @Override
            public void onHttpFailure() {
                onFailure();
            }

            @Override
            public void onMsgFailure(String error) {
                onFailure();
            }

            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                onForgotPassword(jsonObject);
            }
        });
    }

    private void acceptEULA(int eulaVersion) {
        // The chosen version is wrapped in an EULAUpdateAcceptMessage with the number 62; the
        // reply body is ignored, and only a reply's arrival counts as acceptance.
        RequestObject requestObject = new RequestObject(EULAUpdateAcceptMessage.create(eulaVersion), 62);
        serviceApiHelperAcceptEULA = ServiceApiHelper.getInstance(getActivity());
        serviceApiHelperAcceptEULA.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {

            @Override
            public void onHttpFailure() {
                onFailure();
            }

            @Override
            public void onMsgFailure(String error) {
                onFailure();
            }

            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                onAcceptEULA();
            }
        });
    }

    private void onForgotPassword(JSONObject jsonObject) {
        String message;
        try {
            // A reply without "Text" shows the dialog with a null message; a getString failure
            // returns without showing any dialog.
            message = jsonObject.has("Text") ? jsonObject.getString("Text") : null;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Lib.ShowSimpleAlertDialog(activity, message);
    }

    private void onAcceptEULA() {
        // Clearing Globals.eulaDict keeps later login views and login clicks out of the EULA
        // branch before MainViewFragment replaces this fragment.
        acceptedEULA = true;
        Globals.eulaDict = null;
        Globals.clearAcceptEula(activity);

        MainViewFragment fragment = MainViewFragment.newInstance();
        FragmentUtil.replace(activity, fragment, true);
    }

    private void onFailure() {
        try {
            // While the app is not visible no dialog is shown, and pendingPop is set instead.
            if(NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
