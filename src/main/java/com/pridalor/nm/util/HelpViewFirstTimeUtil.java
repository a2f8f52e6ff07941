/*
 * showHelpView checks a per-view seen flag in the "Preferences" store, reads the help id from the
 * button's tag, fetches the page on a fresh ServiceApiHelper with no alerts and no progress, and
 * broadcasts any non-empty HTML. setViewAsSeen later writes the flag for the view kept in
 * pendingView. The two methods share only pendingView, so a second broadcast before setViewAsSeen
 * replaces the view that gets marked.
 */
package com.pridalor.nm.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import org.json.JSONObject;

/**
 * On the first visit of a view that has help, fetches its help page ("VIEWHELP" + the help
 * button's id) and hands the HTML to StartupActivity to show full screen. StartupActivity then
 * calls setViewAsSeen, and the view is not shown its help again.
 */
public class HelpViewFirstTimeUtil {
    private static final String PREF_SEEN_PREFIX = "SharedPreferenceHelpViewSeen_";

    /**
     * The view whose help was last handed on, until it is marked as seen.
     */
    private static String pendingView;

    public static void showHelpView(FragmentActivity activity, String viewName, String type, View helpButton) {
        try {
            // For example, viewName "Main" with type "Send" gives "Main_Send", stored under
            // "SharedPreferenceHelpViewSeen_Main_Send"; a null type gives just "Main".
            final String view = type == null ? viewName : viewName + "_" + type;
            SharedPreferences prefs = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            if (prefs.getBoolean(PREF_SEEN_PREFIX + view, false) || helpButton == null || helpButton.getTag() == null) {
                return;
            }
            Object tag = helpButton.getTag();
            // An Integer tag is used as is; any other tag is parsed from its text, so "7" gives 7,
            // while non-numeric text throws and the catch below skips the help.
            Integer helpId = tag instanceof Integer ? (Integer) tag : Integer.valueOf(String.valueOf(tag));
            if (!Globals.helpExistsForView(activity, helpId)) {
                return;
            }

            // The broadcast uses the application context, which stays usable even if the activity
            // is gone by the time the reply arrives.
            final Context context = activity.getApplicationContext();
            ServiceApiHelper serviceApiHelper = ServiceApiHelper.getInstance(activity);
            // Failures are silent and leave the flag unset, so the next visit to the view tries
            // again.
            serviceApiHelper.enableErrorAlerts(false);
            // The JSONObject type argument makes the helper hand over the raw payload without Gson
            // parsing.
            serviceApiHelper.enqueue(new RequestObject(WebPageMessage.create("VIEWHELP" + helpId), 41), false,
                    new ServiceApiHelper.CallBack<JSONObject>() {
                        @Override
                        public void onMsgReceive(JSONObject response) {
                            // A null response or a missing or empty Html key sends no broadcast
                            // and leaves pendingView unchanged.
                            String html = response == null ? "" : response.optString("Html", "");
                            if (!html.isEmpty()) {
                                pendingView = view;
                                Intent intent = new Intent("FULL_SCREEN_HTML");
                                intent.putExtra("MSG_FIRST_TIME_HELP_HTML", html);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }

                        @Override
                        public void onMsgFailure(String errorMessage) {
                        }

                        @Override
                        public void onHttpFailure() {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setViewAsSeen(Context context) {
        if (pendingView != null) {
            SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            // Only the view whose HTML was actually broadcast is marked, and clearing pendingView
            // makes a repeated call do nothing.
            prefs.edit().putBoolean(PREF_SEEN_PREFIX + pendingView, true).apply();
            pendingView = null;
        }
    }
}
