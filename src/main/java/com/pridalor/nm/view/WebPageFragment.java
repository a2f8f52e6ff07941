/*
 * Shows a web page inside a fragment, loading it from a url, an HTML string, a server page fetched
 * by name, or an alert fetched by id, and turns custom "pridalor" links clicked in the page into
 * native actions. onCreateView reads the arguments, picks the layout, sets a WebViewClient that
 * routes links and a chrome client for full-screen video, then calls doLoad. Server replies arrive
 * later in onGetWebPageResult or onDisplayAlert, which set loadUrl or loadHtml and call doLoad
 * again. Many link handlers end in safeRemove, which turns the views hidden by onProgress back on
 * before the screen is removed. Request helpers are kept in fields so onDestroyView can stop their
 * calls, and a local broadcast refetches a named page.
 */
package com.pridalor.nm.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.message.MemberSetReminderMessage;
import com.pridalor.nm.model.message.RetrieveAlertMessage;
import com.pridalor.nm.model.message.RetrieveAlertReceiptMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.ShareUtil;
import com.pridalor.nm.view.custom.VideoEnabledWebChromeClient;
import com.pridalor.nm.view.custom.VideoEnabledWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onAttach must have stored a FragmentActivity before onCreateView runs, because onCreateView uses
 * the activity field for resources and for the progress indicator.
 */
@SuppressWarnings("ALL")
public class WebPageFragment extends ExtFragment {
    /**
     * Set in onAttach only when the context is a FragmentActivity, and cleared in onDestroyView,
     * so callbacks that arrive after the view is destroyed find it null.
     */
    private FragmentActivity activity;

    /**
     * Url to load; doLoad prefers it over loadHtml when both are set. It comes from the arguments
     * or from onGetWebPageResult for bundled asset pages.
     */
    private String loadUrl = null;
    /**
     * HTML loaded with no base url; it comes from the arguments, from a server page's "Html" field
     * or from an alert's "Text".
     */
    private String loadHtml = null;
    /**
     * Non-null only when a page name came in the arguments; the same test decides registering the
     * refresh receiver in onCreateView and unregistering it in onDestroyView, so the two stay
     * paired.
     */
    private String loadPageMsg = null;
    /**
     * Name of the server page being shown; onGetWebPageResult drops any reply whose PageName
     * differs, and the refresh receiver refetches this name.
     */
    private String webPageName = null;

    /**
     * Chosen from the "FullScreen" option; in full-screen mode the help button and toolbar are
     * never looked up, so they stay null and showFooter does nothing.
     */
    private boolean fullScreen = false;
    /**
     * Set from the reply's HideBottomToolbar flag; when true the activity is asked to hide its
     * bottom menu.
     */
    private boolean hideBottomToolbar = false;
    /**
     * Read from "webViewIsHelpView"; after the animated back slide, a help view removes itself
     * only when it is the top fragment instead of passing back to the base class.
     */
    private boolean isHelpView = false;

    /**
     * Its tag holds the integer help id for this screen; onCreateView adjusts it first by page
     * index and then by page name.
     */
    private View buttonTouchHelp;
    private View toolbar;
    /**
     * When true the view slides in from the right edge on creation and slides back out to the
     * right on back.
     */
    private boolean animateRightToLeft = false;

    /**
     * Each request helper is stored when its request is sent so onDestroyView can stop the pending
     * call.
     */
    private ServiceApiHelper serviceApiHelperDeleteAlert;
    private ServiceApiHelper serviceApiHelperModifyMembers;
    private ServiceApiHelper serviceApiHelperGetAlerts;
    private ServiceApiHelper serviceApiHelperRetrieveAlertReceipt;

    /**
     * Refetches webPageName when the "MSG_WEB_PAGE_REFRESH" local broadcast arrives.
     */
    private BroadcastReceiver onPageRefresh;

    private VideoEnabledWebView webView;
    /**
     * Holder the chrome client uses for full-screen video, while nonVideoLayout holds the normal
     * content.
     */
    private ViewGroup contentView;
    private View nonVideoLayout;

    /**
     * Passed to onReady each time the hidden views are turned back on.
     */
    private boolean showBottomToolbar = false;
    /**
     * From "webViewFooter"; when true the header and its icons get the branding colors at creation
     * and after each finished page.
     */
    private boolean webViewShowFooter;
    /**
     * From "webViewCanGoBack", default true; false makes back leave the screen even when the web
     * history has entries.
     */
    private boolean canGoBack = true;

    /**
     * Callbacks for the selfie links handled in shouldOverrideUrlLoading; each receives the url
     * field taken from the link.
     */
    public interface SelfieMediaListener {
        void onAddSelfie(String url);
        void onEditSelfie(String url);
        void onDeleteSelfie(String url);
    }

    /**
     * Optional, set through setSelfieMediaListener and cleared in onDestroyView; while null the
     * selfie links do nothing.
     */
    private SelfieMediaListener selfieMediaListener;

    /**
     * Builds the view from the arguments: picks the layout from the options, hides the other views
     * while loading, sets help tags, decides what to load, wires both clients and starts the first
     * load. Any exception after inflation is logged and the partly set up view is still returned.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        fullScreen = false;
        Bundle args = getArguments();
        if (args != null) {
            // "options" is a list of two-item lists, name then value; only the pair "FullScreen"
            // with "1" has an effect, so "0" or any other name keeps the normal layout.
            ArrayList<ArrayList<String>> options = (ArrayList<ArrayList<String>>) args.getSerializable("options");
            if (options != null) {
                for (ArrayList<String> opt : options) {
                    String optName = opt.get(0);
                    String optValue = opt.get(1);
                    if (optName.equals("FullScreen")) {
                        if (optValue.equals("1")) {
                            fullScreen = true;
                        }
                    }
                }
            }
        }
        if (fullScreen) {
            parentView = inflater.inflate(R.layout.fragment_web_page_full_screen, container, false);
        } else {
            parentView = inflater.inflate(R.layout.fragment_web_page, container, false);
            // Only the normal layout is searched for these views; in full-screen mode they stay
            // null and the code below checks for that.
            buttonTouchHelp = parentView.findViewById(R.id.ButtonTouchHelp);
            toolbar = parentView.findViewById(R.id.toolbar);

            // The base help id comes from an integer resource and is stored as the button's tag.
            buttonTouchHelp.setTag(activity.getResources().getInteger(R.integer.HELP_WEB_HTML));
        }


        try {
            nonVideoLayout = parentView.findViewById(R.id.nonVideoLayout);

            if (toolbar != null) {
                // Hides the other views until onReady runs, passing the toolbar when this layout
                // has one.
                onProgress(toolbar); // turn off other views
            } else {
                onProgress();
            }

            animateRightToLeft = false;
            if (args != null) {
                String pageName = args.getString("webViewPageName");
                if (pageName != null) {
                    try {
                        int index = -1;
                        // Page names "HTML<n>" and "EXTHTML<n>" carry a number after the prefix,
                        // e.g. "HTML3" gives 3 and "EXTHTML12" gives 12; the help tag is then
                        // moved by that index times the HELP_PAGE_INDEX_OFFSET resource. Any
                        // failure here is logged and leaves the tag unchanged.
                        if (pageName.startsWith("HTML")) {
                            index = Integer.parseInt(pageName.substring(4));
                        } else if (pageName.startsWith("EXTHTML")) {
                            index = Integer.parseInt(pageName.substring(7));
                        }
                        if (index != -1 && buttonTouchHelp != null) {
                            Integer helpTag = Integer.parseInt((String) buttonTouchHelp.getTag());
                            helpTag += (index * getResources().getInteger(R.integer.HELP_PAGE_INDEX_OFFSET));
                            buttonTouchHelp.setTag(helpTag);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                isHelpView = args.getBoolean("webViewIsHelpView", false);
            }

            hideBottomToolbar = false;
            webViewShowFooter = false;

            // Removed by Lib.RemoveProgress in onPageFinished, in onFailure and in several link
            // handlers.
            Lib.ShowProgress(activity);

            // Looked up before the arguments are read, as a page response given in them is shown at once.
            webView = parentView.findViewById(R.id.webView);
            if (args != null) {
                showBottomToolbar = args.getBoolean("webViewBottomToolbar", false);
                canGoBack = args.getBoolean("webViewCanGoBack", true);

                loadUrl = args.getString("webScreenLoadUrl");
                int alertId = args.getInt("webViewAlertId", -1);

                // Neither a url nor html given: load the page by name or show an alert
                if (loadUrl == null && (loadHtml = args.getString("webPageViewHtmlStr")) == null) {
                    // loadPageMsg and webPageName read the same argument, so webPageName is
                    // non-null whenever loadPageMsg is; the help-tag switch below relies on that.
                    loadPageMsg = args.getString("webViewPageName");
                    if (loadPageMsg != null) {
                        webPageName = args.getString("webViewPageName");
                    }
                    JSONObject response = null;
                    // A reply fetched earlier may be passed as a JSON string; it is parsed and
                    // shown at once, and a parse failure leaves response null so the page is
                    // fetched by name instead.
                    if (args.containsKey("webViewResponseFromPageName")) {
                        try {
                            String responseStr = args.getString("webViewResponseFromPageName");
                            response = new JSONObject(responseStr);
                            onGetWebPageResult(response);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // With a name and no parsed reply the page is requested from the server;
                    // otherwise an alert id other than -1 requests that alert, which also happens
                    // after a stored reply was shown.
                    if (webPageName != null && response == null) {
                        getWebPage(this.webPageName);
                    } else if (alertId != -1) {
                        getAlert(alertId);
                    }
                }
                if (loadUrl != null || loadHtml != null) {
                    Types.WebViewType webScreenType = Types.WebViewType.of(args.getInt("webScreenType"));
                    // Footer styling is taken from the arguments only when a url or HTML string
                    // came with them.
                    webViewShowFooter = args.getBoolean("webViewFooter", false);
                }
                // getBoolean gives false when the key is missing, so the slide animation is off by
                // default.
                animateRightToLeft = args.getBoolean("webPageAnimateRightToLeft");
            }


            webView.requestFocusFromTouch();
            // Pinch zoom is on while the on-screen zoom buttons stay hidden.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            // Routes each navigation: custom "pridalor" links and mailto, tel and pdf urls become
            // native actions and return true so the web view does not load them, while returning
            // false lets the web view load the url itself. Branch order matters, because several
            // tests use contains rather than startsWith.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Once the fragment is no longer added, every url is left to the web view.
                    if (isAdded()) {
                        if (url == null) {
                            Lib.ShowProgress(activity);
                            return false;
                        }
                        if (url != null && url.contains("pridalor:Vendoti")) {
                            if (url.contains("Link")) {
                                try {
                                    String[] parts = url.split(":"); // 0 = pridalor, 1= Vendoti, 2 = Link, 3 = http/https, 4 = urlstring Title, 5= title
                                    String link = "";
                                    String title = "";
                                    if (parts.length > 0) {
                                        for (int index = 0; index < parts.length; ++index) {
                                            if (parts[index].equals("Link")) {
                                                // The scheme was split from the rest at its colon,
                                                // so the two fields after "Link" are joined back
                                                // with ':'.
                                                link = parts[index + 1] + ":" + parts[index + 2];
                                            } else if (parts[index].equals("Title")) {
                                                // Decoded as UTF-8, so %20 in the title becomes a
                                                // space.
                                                title = URLDecoder.decode(parts[index + 1], StandardCharsets.UTF_8.name());
                                            }
                                        }
                                        openShareIntent(link, title);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            return true;
                        } else if (url != null && url.contains("pridalor://vendoti"))  {
                            if (url.contains("new") ||
                                    url.contains("edit") ||
                                    url.contains("delete")) {
                                try {
                                    String[] parts = url.split(":");
                                    String sUrl = "";
                                    if (parts.length > 0) {
                                        sUrl = parts[3];
                                    }
                                    if (sUrl == null || sUrl.isEmpty()) {
                                        return false;
                                    }
                                    if (url.contains("new")) {
                                        addSelfie(sUrl);
                                    } else if (url.contains("edit")) {
                                        editSelfie(sUrl);
                                    } else if (url.contains("delete")) {
                                        deleteSelfie(sUrl);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else if (url.startsWith("mailto:")) {
                            // Hands the address to an email app; a missing handler is only logged,
                            // and the screen closes either way.
                            Intent intent = null;
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }
                            safeRemove();
                            return true;
                        } else if (url.startsWith("tel:")) {
                            Intent intent = null;
                            try {
                                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            safeRemove();
                            return true;
                        } else if (url.contains("pridalor:close")) {
                            safeRemove();
                            return true;
                        } else if (url.regionMatches(true, 0, "pridalor:Menu", 0, 13)) {
                            safeRemove();
                            return true;
                        } else if (url.equalsIgnoreCase("localpage://MAIN")) {
                            safeRemove();
                            return true;
                        } else if (url.startsWith("pridalor:Alert:")) {
                            try {
                                String[] parts = url.split(":"); // 0 = pridalor, 1= Alert, 2 = ShowMember/Close, 3 = MemberId, 4= title
                                if (parts.length > 3) {
                                    if (parts[2] != null && parts[2].equals("ShowMember")) {
                                        int memberId = -1;
                                        try {
                                            memberId = Integer.parseInt(parts[3]);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        if (memberId != -1) {
                                            showMemberDetail(memberId);
                                        }
                                    } else if (parts[2] != null && parts[2].equals("SetReminder")) {
                                        int memberId = -1;
                                        try {
                                            memberId = Integer.parseInt(parts[3]);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        if (memberId != -1) {
                                            setMemberReminder(memberId);
                                        }
                                    } else if (parts[2] != null && parts[2].equals("SendSample")) {
                                        String memberName = "";
                                        String memberEmail = "";
                                        String country = "US";
                                        String language = "en";
                                        try {
                                            memberName = parts[3];
                                            memberEmail = parts[4];
                                            country = parts[5];
                                            language = parts[6];
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        if (!memberName.isEmpty() && !memberEmail.isEmpty()) {
                                            showSampleViewToSendSample(memberName, memberEmail, country, language);
                                        }
                                    } else if (parts[2] != null && parts[2].equals("Delete")) {
                                        int id = -1;
                                        try {
                                            id = Integer.parseInt(parts[3]);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        if (id != -1) {
                                            // Other screens learn of the deletion through the
                                            // "MSG_ALERT_DELETE" broadcast before the server call;
                                            // the web view is hidden while deleteAlert runs, and
                                            // the screen closes when it succeeds.
                                            Intent intent = new Intent("MSG_ALERT_DELETE");
                                            intent.putExtra("MSG_ALERT_ID", id);
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                            try {
                                                webView.setVisibility(View.INVISIBLE);
                                                deleteAlert(id);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } else if (parts[2] != null && parts[2].equals("Close")) {
                                        safeRemove();
                                    }
                                } else {
                                    if (parts[2] != null && parts[2].equals("Close")) {
                                        safeRemove();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        } else if (url.startsWith("pridalor:Event:")) {
                            try {
                                String[] parts = url.split(":"); // 0 = pridalor, 1= Event, 2 = AddEventToCalendar?ViewEventDetail, 3 = EventId, 4= title
                                if (parts.length > 3) {
                                    int eventId = -1;
                                    try {
                                        eventId = Integer.parseInt(parts[3]);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    if (eventId != -1) {
                                        StartupActivity startupActivity = null;
                                        if (activity instanceof StartupActivity) {
                                            startupActivity = (StartupActivity) activity;
                                        }
                                        if (parts[2] != null && parts[2].equals("AddEventToCalendar")) {
                                            if (startupActivity != null) {
                                                startupActivity.addEventToCalendar(eventId);
                                            }
                                        } else if (parts[2] != null && parts[2].equals("ViewEventDetail")) {
                                            if (startupActivity != null) {
                                                startupActivity.showEventDetail(eventId);
                                            }
                                        } else if (parts[2] != null && parts[2].equals("AttendEvent")) {
                                            if (startupActivity != null) {
                                                startupActivity.attendToEvent(eventId);
                                            }
                                        } else if (parts[2] != null && parts[2].equals("InviteEvent")) {
                                            if (startupActivity != null) {
                                                startupActivity.inviteToEvent(eventId);
                                            }
                                        }

                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        } else if (url.startsWith("pridalor:GotoAction:")) {
                            try {
                                // "pridalor:GotoAction:X:5" calls menuCB with action "X" and data
                                // "5"; data is empty when the fourth field is missing, and an
                                // empty action does nothing.
                                String[] parts = url.split(":"); // 0 = pridalor, 1= GotoAction, 2 = action, 3 = additional data
                                if (parts.length > 2) {
                                    String action = parts[2];
                                    String data = "";
                                    if (parts.length > 3) {
                                        data = parts[3];
                                    }
                                    if (action != null && action.length() > 0) {
                                        StartupActivity startupActivity = null;
                                        if (activity instanceof StartupActivity) {
                                            startupActivity = (StartupActivity) activity;
                                            startupActivity.menuCB(action, null, null, data, null);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        } else if (url.equalsIgnoreCase("pridalor:GotoAlertList")) {
                            // Resets to the main view first, so the alert list is pushed directly
                            // on top of it.
                            Lib.returnToMainView(activity);
                            FragmentUtil.add(activity, new AlertListFragment(), true);
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:ExternalBrowserUrl".toLowerCase())) {
                            final String urlStr = url.substring(28);

                            Lib.ShowProgress(activity);
                            GetCalendarFileIfExists task = new GetCalendarFileIfExists(activity, urlStr, new GetCalendarFileIfExists.GetCalendarFileIfExistsListener() {
                                @Override
                                public void onFileDownloaded(boolean isACalendarFile, File file) {
                                    try {
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                        if (isACalendarFile) {
                                            if (file != null) {
                                                Uri uri = Uri.fromFile(file);
                                                Uri data = uri;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    data = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file);
                                                }
                                                intent.setData(data);
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                Intent chooser = Intent.createChooser(intent, LocStringUtil.getString(activity, R.string.SELECT_CALENDAR_APP_TAG));

                                                Lib.RemoveProgress();
                                                // The check runs on the bare intent, not the
                                                // chooser; with no app that can view the file,
                                                // onFailure shows the error dialog.
                                                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                                    startActivity(chooser);
                                                } else {
                                                    onFailure();
                                                }

                                            } else {
                                                onFailure();
                                            }
                                        } else {
                                            Uri uri = Uri.parse(urlStr);
                                            intent.setData(uri);
                                            startActivity(intent);
                                            Lib.RemoveProgress();
                                            safeRemove();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        onFailure();
                                    }
                                }
                            });
                            task.execute();
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:Share:Facebook:".toLowerCase())) {
                            // The first 24 characters are exactly the share prefix tested above,
                            // so the rest is the file name handed to ShareUtil; the screen closes
                            // afterwards.
                            String fileName = url.substring(24);
                            ShareUtil.shareToFacebook(activity, fileName, null);
                            safeRemove();
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:share:video")) {
                            return true;
                        } else if (url.toLowerCase().endsWith(".pdf")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "application/pdf");

                            if (Lib.isIntentAvailable(activity, intent, "com.google.android.apps.docs")) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    activity.startActivity(intent);
                                } catch (Exception ex) {
                                    // Instruct the user to install a PDF reader
                                    Lib.ShowSimpleAlertDialog(activity, "",
                                            LocStringUtil.getString(activity, R.string.INSTALL_PDF_READER_LBL),
                                            LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
                                }
                            } else {
                                // Instruct the user to install a PDF reader
                                Lib.ShowSimpleAlertDialog(activity, "",
                                        LocStringUtil.getString(activity, R.string.INSTALL_PDF_READER_LBL),
                                        LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
                            }

                            safeRemove();

                            return true;
                        } else if (url.startsWith("pridalor:shareViaEmail:")) {
                            return true;
                        } else if (url.startsWith("pridalor:shareViaText:")) {
                            try {
                                // The rest of the url is URL-decoded, e.g.
                                // "pridalor:shareViaText:Hi%20there" shares "Hi there" as plain
                                // text through a chooser with an empty title; the screen closes
                                // even when this fails.
                                String text = url.replaceFirst("pridalor:shareViaText:", "");
                                text = URLDecoder.decode(text, "UTF-8");
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, ""));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            safeRemove();
                            return true;
                        } else if (url.startsWith("pridalor:dialogAlert:")) {
                            try {
                                // Decoded the same way as shareViaText and shown in a simple
                                // dialog; unlike sharing, the screen stays open.
                                String text = url.replaceFirst("pridalor:dialogAlert:", "");
                                text = URLDecoder.decode(text, "UTF-8");
                                Lib.ShowSimpleAlertDialog(activity, text);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        } else if (url.startsWith("pridalor:youtubeplayer:")) {
                            // The remainder of the url is the video id handed to
                            // startInYouTubeAPI.
                            String videoId = url.replaceFirst("pridalor:youtubeplayer:", "");
                            startInYouTubeAPI(videoId);
                            return true;
                        } else if (url.startsWith("pridalor:MediaGrid:")) {
                            // The remainder is the page url for a MediaGridFragment pushed on the
                            // back stack, titled with the title for the "media" icon.
                            String urlPage = url.replaceFirst("pridalor:MediaGrid:", "");
                            try {
                                MediaGridFragment fragment = MediaGridFragment.newInstance(urlPage, null, Globals.getTitleForUrlIcon(activity, "media"), null);
                                FragmentUtil.add(activity, fragment, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        } else {
                            // Any other url, ordinary http links included, is loaded by the web
                            // view itself.
                            return false;
                        }
                        // Reached only from the selfie branch, which has no return of its own on
                        // success, so those links are consumed.
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        if (toolbar != null) {
                            onReady(showBottomToolbar, toolbar); // turn on other views
                        } else {
                            onReady(showBottomToolbar); // turn on other views
                        }
                        Lib.RemoveProgress();
                        if (webViewShowFooter) {
                            showFooter();
                        }
                        String title = view.getTitle();
                        if (title != null) {
                            if (title.toUpperCase().contains("CORDOVA")) {
                                handlePageFinished();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.e(WebPageFragment.class.getSimpleName(), description);
                    if (toolbar != null) {
                        onReady(showBottomToolbar, toolbar); // turn on other views
                    } else {
                        onReady(showBottomToolbar); // turn on other views
                    }
                }
            });

            // Holder for the full-screen video view, from the layout's videoLayout id.
            contentView = parentView.findViewById(R.id.videoLayout);

            // Initialize the VideoEnabledWebChromeClient and set event handlers
            View loadingView = inflater.inflate(R.layout.view_loading_video, null);


            // The chrome client gets the normal content, the video holder, the loading view and
            // the web view; the fullscreen callback set below changes only window flags.
            VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(activity, nonVideoLayout, contentView, loadingView, webView)
            {
            };

            webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                @Override
                public void toggledFullscreen(boolean fullscreen) {
                    try {
                        // Hide or show the system bars and keep the screen on while a video is full screen
                        if (fullscreen) {
                            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            activity.getWindow().setAttributes(attrs);
                            //noinspection all
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        } else {
                            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            activity.getWindow().setAttributes(attrs);
                            //noinspection all
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            webView.setWebChromeClient(webChromeClient);
            // Footer colors are applied before the first load too, so a page from the arguments
            // shows them from the start.
            if (webViewShowFooter) {
                showFooter();
            }

            // JavaScript and DOM storage are turned on before doLoad below starts the first load;
            // doLoad sets them again for HTML strings.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            onPageRefresh = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Refetches only when a page name is known; the reply goes through
                    // onGetWebPageResult like the first fetch.
                    if (webPageName != null) {
                        Lib.ShowProgress(activity);
                        getWebPage(webPageName);
                    }
                }
            };

            // Loads the url or HTML from the arguments; with neither, nothing loads here and the
            // fetched page or alert is loaded later through doLoad.
            doLoad();

            if (loadPageMsg != null) {
                // Registered only for named pages; onDestroyView unregisters under the same
                // condition.
                IntentFilter intentFilter = new IntentFilter("MSG_WEB_PAGE_REFRESH");
                LocalBroadcastManager.getInstance(activity).registerReceiver(onPageRefresh, intentFilter);
            }

            // Named pages get a page-specific help id, e.g. "FOOD CHART" maps to index 5 and then
            // to HELP_WEIGHT_FOOD_CHART_VIEW, replacing any tag set above. A name not listed
            // leaves index -1 and helpTag null, so the tag is kept.
            if (loadPageMsg != null && !fullScreen && buttonTouchHelp != null) {
                int index = -1;
                Integer helpTag = null;
                switch (webPageName) {
                    case "ENROLL":
                        index = 1;
                        break;
                    case "MEMBER BENEFITS":
                        index = 2;
                        break;
                    case "PRODUCTS":
                        index = 3;
                        break;
                    case "DAILY MEAL PLANNER":
                        index = 4;
                        break;
                    case "FOOD CHART":
                        index = 5;
                        break;
                    case "SHAKE RECIPES":
                        index = 6;
                        break;
                    case "ABOUT US":
                        index = 7;
                        break;
                    case "CONTACT US":
                        index = 0;
                        break;
                    case "REPORTS":
                        index = 8;
                        break;
                    case "TESTIMONIALS":
                        index = 9;
                        break;
                }
                switch (index) {
                    case 0:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_CONTACT_VIEW);
                        break;
                    case 1:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_ENROLL_WEB_VIEW);
                        break;
                    case 2:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_BENEFIT_VIEW);
                        break;
                    case 3:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_PRODUCT_VIEW);
                        break;
                    case 4:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_WEIGHT_MEAL_PLANNER_VIEW);
                        break;
                    case 5:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_WEIGHT_FOOD_CHART_VIEW);
                        break;
                    case 6:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_WEIGHT_SHAKE_RECIPE_LIST);
                        break;
                    case 7:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_ABOUT_US_VIEW);
                        break;
                    case 8:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_REPORT_VIEW);
                        break;
                    case 9:
                        helpTag = activity.getResources().getInteger(R.integer.HELP_TESTIMONIAL_VIEW);
                        break;
                }
                if (helpTag != null && buttonTouchHelp != null) {
                    buttonTouchHelp.setTag(helpTag);
                }
            }

            // The view first jumps off-screen to x equal to the display width in 1 ms, and when
            // that jump ends it slides back to x 0 over 500 ms, so the screen enters from the
            // right.
            if (animateRightToLeft) {
                int displayWidth = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());

                try {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(parentView, "x", displayWidth);
                    objectAnimator.setDuration(1);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(parentView, "x", 0);
                            objectAnimator.setDuration(500);
                            objectAnimator.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    objectAnimator.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return parentView;
    }

    /**
     * Applies StartupActivity's color and alpha settings to the images, then resumes the web view;
     * the call goes through reflection, so any failure, a null webView included, is caught and
     * logged rather than thrown.
     */
    @Override
    public void onResume() {
        super.onResume();
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        try {
            Method m = WebView.class.getMethod("onResume");
            m.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps the context only when it is a FragmentActivity; otherwise the activity field is left
     * unchanged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    /**
     * Pauses the web view through the same reflective call used in onResume, with failures only
     * logged.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            Method m = WebView.class.getMethod("onPause");
            m.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the web view's history and state into the outgoing bundle.
            webView.saveState(outState); //Save the state
        }
    }

    /**
     * Unregisters the receiver while activity and onPageRefresh are still set, stops any pending
     * request on all four helpers, then clears the references before the base class runs.
     */
    @Override
    public void onDestroyView() {
        if (loadPageMsg != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPageRefresh);
        }
        if (serviceApiHelperDeleteAlert != null) {
            serviceApiHelperDeleteAlert.stopCall();
        }
        if (serviceApiHelperModifyMembers != null) {
            serviceApiHelperModifyMembers.stopCall();
        }
        if (serviceApiHelperGetAlerts != null) {
            serviceApiHelperGetAlerts.stopCall();
        }
        if (serviceApiHelperRetrieveAlertReceipt != null) {
            serviceApiHelperRetrieveAlertReceipt.stopCall();
        }

        loadUrl = null;
        loadHtml = null;
        loadPageMsg = null;
        webPageName = null;

        webView = null;
        buttonTouchHelp = null;
        contentView = null;
        serviceApiHelperDeleteAlert = null;
        serviceApiHelperModifyMembers = null;
        serviceApiHelperRetrieveAlertReceipt = null;
        serviceApiHelperGetAlerts = null;
        activity = null;
        onPageRefresh = null;
        toolbar = null;
        nonVideoLayout = null;

        parentView = null;

        selfieMediaListener = null;

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The night-mode bits are read from the current resources, not from newConfig; both night
        // and day reapply the image colors, and an undefined mode does nothing.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                handleDarkMode();
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Steps back in the web history when there is one and canGoBack allows it; otherwise the
     * screen leaves, with the slide animation when it slid in.
     */
    @Override
    public void onBackPressed() {

        if (webView != null && webView.canGoBack() && canGoBack) { // if we can traverse our session forward in this webview, and our onback flag is set, then return us one page
            webView.goBack();

        } else { // if can't go back, or if the flag wasn't set, then leave this screen
            // The view is snapped to x 0 in 1 ms, then slid to the display width over 500 ms, and
            // only after that slide ends is the screen removed. A help view removes itself only
            // when it is the top fragment, others pass back to the base class.
            if (animateRightToLeft) {
                int displayWidth = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());

                try {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(parentView, "x", 0);
                    objectAnimator.setDuration(1);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(parentView, "x", displayWidth);
                            objectAnimator.setDuration(500);
                            objectAnimator.start();
                            objectAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if(isHelpView){
                                        if (FragmentUtil.amITop(activity, WebPageFragment.this)) {
                                            safeRemove();
                                        }
                                    }else {
                                        WebPageFragment.super.onBackPressed();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    objectAnimator.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (FragmentUtil.amITop(activity, WebPageFragment.this)) {
                safeRemove();
            }
        }

    }

    /**
     * Same image color and alpha pass as onResume, run after a night-mode change.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
    }

    /**
     * Paints the header with the top toolbar branding color and tints the menu and help icons; the
     * looked-up views are used without null checks, so this needs the normal layout.
     */
    private void showFooter() {
        if (!fullScreen) {
            View header = parentView.findViewById(R.id.header);
            ImageView hamburgerImage = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
            ImageView helpImage = (ImageView) parentView.findViewById(R.id.ButtonHelp);

            header.setBackgroundColor(Branding.appTopToolbarColor);

            ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));

            ImageViewCompat.setImageTintList(helpImage, ColorStateList.valueOf(Branding.appDefaultColorDark));
        }
    }


    /**
     * Shares the link as plain text through the app's own chooser, adding a title only when it is
     * non-empty; failures are logged.
     */
    private void openShareIntent(String link, String title) {
        try {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            if (title != null) {
                if (!title.isEmpty()) {
                    sendIntent.putExtra(Intent.EXTRA_TITLE, title);
                }
            }
            Intent shareIntent = Lib.customChooserIntent(activity, sendIntent, null, LocStringUtil.getString(activity, R.string.CHOOSE_APP_TO_SHARE_MSG));
            activity.startActivity(shareIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns the other views back on before handing the activity to FragmentUtil.remove; used by
     * many link handlers and by the request callbacks that close the screen.
     */
    private void safeRemove() {
        if (toolbar != null) {
            onReady(showBottomToolbar, toolbar); // turn on other views
        } else {
            onReady(showBottomToolbar); // turn on other views
        }
        FragmentUtil.remove(activity);
    }

    /**
     * Forwards to the listener when one is set, logging anything it throws so link routing goes
     * on.
     */
    private void addSelfie(String url) {
        try {
            if (selfieMediaListener != null) {
                selfieMediaListener.onAddSelfie(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards to the listener when one is set, logging anything it throws.
     */
    private void editSelfie(String url) {
        try {
            if (selfieMediaListener != null) {
                selfieMediaListener.onEditSelfie(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards to the listener when one is set, logging anything it throws.
     */
    private void deleteSelfie(String url) {
        try {
            if (selfieMediaListener != null) {
                selfieMediaListener.onDeleteSelfie(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the progress again for pages titled with CORDOVA, after onPageFinished already did
     * so.
     */
    private void handlePageFinished() {
        Lib.RemoveProgress();
    }

    /**
     * Loads loadUrl when set, else loadHtml as text/html in UTF-8 with a null base url; with
     * neither it does nothing. Called from onCreateView and again from the reply handlers after
     * they set one of the two.
     */
    private void doLoad() {
        if (loadUrl != null) {
            webView.loadUrl(loadUrl);
        } else if (loadHtml != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            try {
                webView.loadDataWithBaseURL(null, loadHtml, "text/html", "UTF-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the delete request for the alert id; success closes the screen, while a server or HTTP
     * failure shows the error dialog through onFailure.
     */
    private void deleteAlert(int alertId) {
        AlertDeleteMessage message = AlertDeleteMessage.create(alertId);
        RequestObject requestObject = new RequestObject(message, 20);
        serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(activity);

        serviceApiHelperDeleteAlert.enqueue(requestObject, true, new ServiceApiHelper.CallBack<AlertsResponse>() {
            @Override
            public void onMsgReceive(AlertsResponse msg) {
               safeRemove();
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Only under StartupActivity is the named page fetched, with the reply handed to
     * onGetWebPageResult; under another activity, or after onDestroyView cleared the field,
     * nothing is requested.
     */
    private void getWebPage(String pageName) {
        if (activity != null) {
            if (activity instanceof StartupActivity) {
                StartupActivity startupActivity = (StartupActivity) activity;
                startupActivity.getWebPage(pageName, true, false, new StartupActivity.WebPageListener() {
                    @Override
                    public void onGetWebPage(JSONObject messageObject) {
                        onGetWebPageResult(messageObject);
                    }
                });
            }
        }
    }

    /**
     * Requests the alert with error alerts turned off, so failures reach only these callbacks. A
     * server error also sends a server log for the id; both failure kinds call the activity's
     * onFailure and close the screen.
     */
    private void getAlert(int alertId) {
        RetrieveAlertMessage message = RetrieveAlertMessage.create(alertId, true);
        RequestObject requestObject = new RequestObject(message, 8);
        serviceApiHelperGetAlerts = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetAlerts.enableErrorAlerts(false); // Don't handle error here. Fail silently.
        serviceApiHelperGetAlerts.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject messageObject) {
                onDisplayAlert(messageObject);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                if (activity != null) {
                    if (activity instanceof StartupActivity) {
                        StartupActivity startupActivity = (StartupActivity) activity;
                        startupActivity.sendServerLog(alertId);
                        startupActivity.onFailure();
                    }
                }
                safeRemove();
            }

            @Override
            public void onHttpFailure() {
                if (activity != null) {
                    if (activity instanceof StartupActivity) {
                        StartupActivity startupActivity = (StartupActivity) activity;
                        startupActivity.onFailure();
                    }
                }
                safeRemove();
            }
        });
    }

    /**
     * Applies a page reply: hides the bottom menu when asked, ignores replies for other page
     * names, optionally switches to a single-column wide viewport, then opens an external http url
     * in another app, loads a bundled asset file, or loads the reply's Html. Any exception turns
     * the hidden views back on and is logged.
     */
    private void onGetWebPageResult(JSONObject messageObject) {
        try {
            hideBottomToolbar = false;
            if (messageObject.has("HideBottomToolbar")) {
                hideBottomToolbar = (messageObject.getInt("HideBottomToolbar") == 1);
            }
            if (hideBottomToolbar) {
                ((StartupActivity) activity).onHideBottomMenu();
            }

            String pageName = "";
            if (messageObject.has("PageName")) {
                pageName = messageObject.getString("PageName");
            }
            // A reply without PageName compares as "", so it is dropped for any named page; e.g. a
            // reply for "PRODUCTS" while this screen shows "ENROLL" is ignored.
            if (!webPageName.equals(pageName))
                return;

            if (messageObject.has("UseAndroidViewPortSettings")) {
                if (messageObject.getInt("UseAndroidViewPortSettings") == 1) {
                    webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                }
            }

            // getString throws when a key is missing, so a reply without Html or PageName goes to
            // the catch; Url, URL and ExternalWeb are optional and their absence is only logged.
            loadHtml = messageObject.getString("Html");
            String pgName = messageObject.getString("PageName");
            String url = null;
            try {
                url = messageObject.getString("Url");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (url == null) {
                try {
                    url = messageObject.getString("URL");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            int externalWeb = 0;
            try {
                externalWeb = messageObject.getInt("ExternalWeb");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if ((pgName.startsWith("EXTHTML") || externalWeb == 1) && url != null) {
                if (url.startsWith("http")) { // load external HTML view
                    Lib.RemoveProgress();
                    // HTML file external to our APK, call an external web view.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    safeRemove();
                } else {
                    if (url.contains("WithSessionIdReplace")) {
                        loadUrl = "file:///android_asset/html/" + url + "?SessionId=" + Globals.sessionId;
                    } else {
                        loadUrl = "file:///android_asset/html/" + url;
                    }
                    // loadUrl now wins over the Html read above, because doLoad checks loadUrl
                    // first.
                    doLoad();
                }
            } else {
                // A "Button" key of any value turns on footer styling before the Html is loaded.
                if (messageObject.has("Button")) {
                    showFooter();
                }
                doLoad();
            }
        } catch (Exception ex) {
            if (toolbar != null) {
                onReady(showBottomToolbar, toolbar); // turn on other views
            } else {
                onReady(showBottomToolbar); // turn on other views
            }

            ex.printStackTrace();
        }
    }

    /**
     * Acts only when Status is 1 and AlertFlag is 1; any other reply is ignored. With Text the
     * alert HTML is loaded, the stored unread count updated, other screens told through
     * "MSG_ALERT_READ" and a receipt sent; without Text the activity's onFailure runs and the
     * screen closes.
     */
    private void onDisplayAlert(JSONObject messageObject) {
        try {
            int status = -1;
            String text = null;
            if (messageObject.has("Status")) {
                status = messageObject.getInt("Status");
            }
            if (messageObject.has("Text")) {
                text = messageObject.getString("Text");
            }
            if (status == 1) {
                int alertFlag = 0;
                if (messageObject.has("AlertFlag")) {
                    alertFlag = messageObject.getInt("AlertFlag");
                }
                int alertId = -1;
                if (messageObject.has("AlertId")) {
                    alertId = messageObject.getInt("AlertId");
                }
                int unreadAlertCount = 0;
                if (messageObject.has("UnreadCount")) {
                    unreadAlertCount = messageObject.getInt("UnreadCount");
                }

                if (alertFlag == 1) { // display alert window
                    if (text != null) {
                        loadHtml = text;
                        doLoad();

                        Globals.setUnreadAlertCount(activity, String.valueOf(unreadAlertCount));

                        Intent intent = new Intent("MSG_ALERT_READ");
                        intent.putExtra("MSG_ALERT_ID", alertId);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                        retrieveAlertReceipt(alertId, false);
                    } else {
                        if (activity != null) {
                            if (activity instanceof StartupActivity) {
                                StartupActivity startupActivity = (StartupActivity) activity;
                                startupActivity.onFailure();
                            }
                        }
                        safeRemove();
                    }
                }
            }
        } catch (Exception ex) {
            // A malformed reply shows the error dialog and then leaves as if back had been
            // pressed.
            ex.printStackTrace();
            onFailure();
            onBackPressed();
        }
    }

    /**
     * The receipt request is enqueued with no callback, so its result and errors are not handled
     * here.
     */
    private void retrieveAlertReceipt(int alertId, boolean isDismiss) {
        RetrieveAlertReceiptMessage message = RetrieveAlertReceiptMessage.create(alertId, isDismiss);
        RequestObject requestObject = new RequestObject(message, 35);
        serviceApiHelperRetrieveAlertReceipt = ServiceApiHelper.getInstance(activity);

        serviceApiHelperRetrieveAlertReceipt.enqueue(requestObject, false, null);
    }

    /**
     * When the app is visible the progress is removed and the generic error dialog shown;
     * otherwise only the inherited pendingPop flag is set.
     */
    private void onFailure() {
        try {
            if (NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pushes a member list fragment opened at the given member id.
     */
    private void showMemberDetail(int memberId) {
        MemberListFragment fragment = MemberListFragment.newInstance(memberId);
        FragmentUtil.add(activity, fragment, true);
    }

    /**
     * The picker starts at the next whole hour: at 14:37 one hour is added to give 15:37, then
     * minutes, seconds and milliseconds are zeroed, giving 15:00. A pick earlier than now is
     * refused with a message, and cancelling does nothing.
     */
    private void setMemberReminder(final int memberId) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Lib.showDateTimePicker(activity, calendar, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar selectedDate) {
                try {
                    if (selectedDate.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        setReminderToMember(memberId, selectedDate);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure();
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    /**
     * Pushes the samples screen prefilled with name, email, country and language.
     */
    private void showSampleViewToSendSample(String memberName, String email, String country, String language) {
        SamplesFragment fragment = SamplesFragment.newInstance(memberName, email, country, language);
        FragmentUtil.add(activity, fragment, true);
    }

    /**
     * Sends the reminder for the chosen date and shows the reply's Text in a dialog when present;
     * server and HTTP failures go to onFailure.
     */
    private void setReminderToMember(int memberId, Calendar selectedDate) {
        MemberSetReminderMessage message = MemberSetReminderMessage.create(memberId, selectedDate);
        RequestObject requestObject = new RequestObject(message, 106);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperModifyMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject messageObject) {
                if (messageObject.has("Text")) {
                    try {
                        String text = messageObject.getString("Text");
                        Lib.ShowSimpleAlertDialog(activity, text);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Starts VideoViewActivity for the id with looping off and the player-API error method,
     * through the activity with request code 1, so the result goes to the activity rather than
     * this fragment.
     */
    private void startInYouTubeAPI(String videoId) {
        Intent intent = new Intent(activity, VideoViewActivity.class);
        intent.putExtra("YOUTUBE_VIDEO_ID", videoId);
        intent.putExtra("YOUTUBE_CONTINUOUS_LOOP", false);
        intent.putExtra("YOUTUBE_ERROR_METHOD", Types.YouTubePlayerType.YOUTUBE_PLAYER_API.getString());
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Opens the id with a "vnd.youtube:" view intent when some app can take it; while the
     * first-time flag is set, a dialog is shown whose OK stores the flag as false in preferences
     * and Globals, cancels the dialog kept in the button's tag, then starts the intent. With no
     * handler a simple dialog shows the install message. The activity parameter shadows the field.
     */
    private void startInExtHtml(final Activity activity, String videoId) {

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        intent.putExtra("VIDEO_ID", Globals.quickVideoId);
        if (isCallable(activity, intent)) {
            if (Globals.firstTimeYouTubeUpdateAlert) {
                Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.YOUTUBE_NEED_UPDATE_MESSAGE),
                        LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                SharedPreferences sharedPreferences = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("SharedPreferenceFirstTimeYouTubeUpdateAlert", false);

                                Globals.firstTimeYouTubeUpdateAlert = false;
                                editor.apply();


                                ((Dialog) v.getTag()).cancel();
                                try {
                                    activity.startActivity(intent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
            } else {
                activity.startActivity(intent);
            }
        } else {
            Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.YOUTUBE_NEED_INSTALL_MESSAGE_ANDROID));
        }
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, the set a plain
     * startActivity can launch.
     */
    private boolean isCallable(Activity activity, Intent intent) {
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public void setSelfieMediaListener(SelfieMediaListener selfieMediaListener) {
        this.selfieMediaListener = selfieMediaListener;
    }

    /**
     * Checks with a HEAD request whether a url serves text/calendar and, if so, downloads it to
     * event.ics in the external cache directory, then reports to the listener. The activity is
     * held weakly, so a pending task does not keep it alive.
     */
    static class GetCalendarFileIfExists extends AsyncTask<Void, Void, Void> {
        /**
         * Same name each time, so each download overwrites the previous file.
         */
        private static final String FILE_NAME = "event.ics";

        public interface GetCalendarFileIfExistsListener {
            void onFileDownloaded(boolean isACalendarFile, File downloadedFile);
        }

        /**
         * Null whenever there is no complete downloaded file to report.
         */
        private File file;
        private GetCalendarFileIfExistsListener listener;
        private final WeakReference<FragmentActivity> weakActivity;
        private String url;
        /**
         * Set true just before the download starts, so the catch can tell a failed download from
         * an earlier failure.
         */
        private boolean isACalendarFile = false;

        GetCalendarFileIfExists(FragmentActivity activity, String url, GetCalendarFileIfExistsListener listener) {
            this.url = url;
            this.listener = listener;
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // first we do a head request to check for calendar file
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                // A non-200 HEAD reply, or a Content-Type without "text/calendar", reports a plain
                // url so the caller opens it in a viewer; an earlier exception, such as a missing
                // Content-Type header, leaves isACalendarFile false with the same result.
                urlConnection.setRequestMethod("HEAD");
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    urlConnection.disconnect();
                    isACalendarFile = false;
                    file = null;
                    return null;
                }
                String contentType = urlConnection.getHeaderField("Content-Type");
                urlConnection.disconnect();
                if (!contentType.contains("text/calendar")) {
                    isACalendarFile = false;
                    file = null;
                    return null;
                }

                urlConnection = (HttpURLConnection) new URL(url).openConnection(); // a new connection is needed to download the content after the head request

                isACalendarFile = true;
                // If the activity has been collected, get returns null and the catch reports a
                // calendar file with no file, which the caller treats as a failure.
                file = new File(weakActivity.get().getExternalCacheDir(), FILE_NAME);

                InputStream inputStream = urlConnection.getInputStream();
                // Opened with append false, so any previous event.ics is replaced.
                OutputStream outputStream = new FileOutputStream(file, false);
                byte[] buffer = new byte[4096];
                int length;
                // Copies in 4096-byte chunks; a cancelled task stops early and reports a calendar
                // file with no file.
                while ((length = inputStream.read(buffer)) != -1) {
                    if (isCancelled()) {
                        inputStream.close();
                        isACalendarFile = true;
                        file = null;
                        return null;
                    }
                    outputStream.write(buffer, 0, length);
                }
                urlConnection.disconnect();
                outputStream.flush();
                outputStream.close();

            } catch (Exception e) {
                if (isACalendarFile) { // exception was thrown while downloading, drop the incomplete file
                    file = null;
                }
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null) {
                listener.onFileDownloaded(isACalendarFile, file);
            }
        }
    }
}
