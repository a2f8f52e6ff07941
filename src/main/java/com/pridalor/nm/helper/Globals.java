/*
 * Holds process-wide session, user, branding, configuration and UI-choice state in static fields,
 * and mirrors that state in the private "Preferences" SharedPreferences file.
 * setFromSharedPreferences loads the stored fields in one pass and must run before code that reads
 * them, such as checkForUpdate, which needs appVersion. Each setter updates its field and writes
 * the matching key, most with apply and a few with commit, so each in-memory value stays paired
 * with its stored key. The app-menu lookups read the Branding.appMenus JSON and choose the entry
 * that matches the current appMode. clearAll wipes the whole file but resets only a handful of
 * fields.
 */
package com.pridalor.nm.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Banner;
import com.pridalor.nm.model.GeoLocation;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.UpgradeMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application-wide structure for storing persistence and preferences variable
 */
public class Globals {
    /**
     * Login session state, restored from "SessionId", "UserSignature", "UserName" and "LoginId";
     * clearVariables resets sessionId and userSignature to empty.
     */
    public static String sessionId = "";
    public static String userSignature = "";
    public static String userName = "";
    public static String loginId = "";
    /**
     * Filled with ANDROID_ID at load time and forced to empty when the system returns null.
     */
    public static String deviceId = "";

    public static String quickVideoId = "";

    public static String sWeightCurrentPhotoPath;
    /**
     * Unread alert count kept as text; setUnreadAlertCount holds it between "0" and "99".
     */
    public static String sUnreadAlerts = "0";

    public static String callPhoneIntentPhoneStr = null;
    public static String str1 = "BF5C2ADD087F39DED11A16C3E2062EC6"; // Key of the branding value in preferences and in the branding XML
    /**
     * Branding value stored under the preference key held in str1; it stays null when neither the
     * preferences nor the branding XML supply it.
     */
    public static String str2 = "";

    /**
     * Version name of the installed package, read at load; checkForUpdate compares it with the
     * version stored under "SharedPreferenceVersion".
     */
    public static String appVersion;
    public static String VERSION_STRING_EXTENDED = "";

    /**
     * String ids persisted under "BANNER_ID" and "BRANDING_ID"; "0" is both the load default and
     * the value clearVariables restores.
     */
    public static String bannerId = "0";
    public static String brandingId = "0";

    public static String googleAppStoreUrl = "";

    /**
     * Time of the last hourly server log, round-tripped through DATE_FORMAT; null when nothing is
     * stored or when the stored text fails to parse.
     */
    public static Calendar hourlyServerLogTime = null;

    /**
     * Starts at -1, but setFromSharedPreferences and clearVariables both use 0 when no user is
     * stored.
     */
    public static int userId = -1;
    public static int bannerPosition = -1;
    public static int bannerWidth = 0;
    public static int bannerHeight = 0;

    /**
     * Connection and location limits, overwritten at load; the defaults are 600 s, 3 retries
     * without cancel, 10 retries in total, a 3 s wait and 60 s for location services.
     */
    public static int maxDurationSinceLastLocationSec = 600;
    public static int maxConnectAllowRetryWithoutCancelCnt;
    public static int maxConnectTotalRetryCnt;
    public static int connectRetryWaitSec;
    public static int helperCallStatusDelay = 10;

    public static int quickVideoVideoId = 0;

    public static int maxTimeWaitForlocationServicesSec = 60;
    /**
     * Default server tags for invite methods. -1 means none stored, except for the drip campaign
     * tag, whose load default is 3.
     */
    public static int inviteSendToKeyDefaultServerTag;
    public static int inviteReminderDefaultServerTag;
    public static int inviteDripCampaignDefaultServerTag;

    /**
     * Alert polling timeout in milliseconds; 60000 ms is one minute, and this is also the load
     * default.
     */
    public static long alertPollingTimeOutInMs = 60000L;

    public static boolean firstTimeSendSms = true;
    public static boolean firstTimeYouTubeUpdateAlert = true;
    public static boolean enrollByServerB = true;
    public static boolean activationComplete = false;
    public static boolean hideInfoPage = false;
    public static boolean groupTextShowSendDialogB;
    public static boolean shareToInstagramDoNotShowDialogB;
    public static boolean creditPurchaseTextDoNotShowDialogB;
    public static boolean chatSoundNo = false;
    public static boolean isDarkModeEnabled = false;
    public static boolean alreadyShowedInitialAction = false;
    public static boolean continuousLoop = false;

    public static String bannersArrayStr;
    public static String verifiedBannersArrayStr;
    /**
     * One character per help view index; helpExistsForView treats '1' as help present, and any
     * other character or an index past the end as no help.
     */
    public static String helpBitArray;

    /**
     * JSON objects ordered by ascending numeric "Sequence"; only setMethodsSequence assigns it.
     */
    public static ArrayList<JSONObject> methodsSequence;
    public static GeoLocation currentLocation = new GeoLocation();
    /**
     * Rebuilt on every load as a one-element list holding 91.
     */
    public static ArrayList<Integer> doNotResendMsg;
    public static Types.ViewType eventListViewType = Types.ViewType.VIEW_MONTH;

    /**
     * Cached status bar height. 0 means not measured yet, so getStatusBarHeight keeps querying
     * while it stays 0.
     */
    private static int statusBarHeight = 0;
    private static int mediaGridCellCacheSize;

    /**
     * Shared formatter for hourlyServerLogTime; a fixed locale keeps the stored text readable by
     * stringToDate whatever the device locale is.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
    public static AppCompatDialog notificationDialog = null;

    /**
     * Current role; its integer value selects the entry in the Branding.appMenus "app" array used
     * by the app-menu lookups.
     */
    public static Types.RoleType appMode = Types.RoleType.NONE;

    public static Calendar autoLoginDate;
    public static Calendar autoLoginUntilDate;
    public static Calendar autoLoggedDate;

    /**
     * Four day counts, matching the four labels that setFromSharedPreferences loads into
     * reminderButtonChoices.
     */
    public static ArrayList<Integer> reminderButtonToDays = new ArrayList<>(Arrays.asList(1, 3, 7, 0));
    public static ArrayList<String> reminderButtonChoices;
    /**
     * Maps a share type id, written as a decimal string, to the package names accepted for that
     * type; replaced at load from stored JSON or from the built-in defaults.
     */
    public static HashMap<String, ArrayList<String>> shareAppPackageNames = new HashMap<>();
    /**
     * At load brandChanges is sorted, and it stays null when nothing is stored; availableLanguages
     * becomes an empty list in that case instead.
     */
    public static ArrayList<String> brandChanges;
    public static ArrayList<String> availableLanguages;

    public static String storedLan;
    public static String storedLanMedias;
    public static String storedLanMediasList;

    /**
     * Storage pool and bucket settings; the same literals serve as load defaults when nothing is
     * stored, and setAWSConfiguration replaces both the fields and the stored values.
     */
    public static String COGNITO_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";
    public static String COGNITO_POOL_REGION = "us-east-1";
    public static String BUCKET_NAME = "example-media-bucket";
    public static String BUCKET_REGION = "us-east-1";
    public static String requireLoginText;
    public static String initialAction;

    /**
     * Five entries keyed like the stored "AcceptEULA..." preferences; null when no agreement
     * version is stored.
     */
    public static Map<String, Object> eulaDict;

    public static final int REQUEST_SHARE_FACEBOOK = 2;

    /**
     * Get state from SharedPreferences
     */
    public static void setFromSharedPreferences(Context context) {
        // Both lookups share one try block, so a failed package lookup also skips reading
        // ANDROID_ID and leaves deviceId at its previous value.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Settings.Secure.getString can return null; this turns null into an empty string for the
        // code that reads deviceId.
        if (deviceId == null) {
            deviceId = "";
        }

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        sessionId = prefs.getString("SessionId", "");
        userName = prefs.getString("UserName", "");
        loginId = prefs.getString("LoginId", "");
        // The role is stored as the enum's integer value, and NONE's value is the default when
        // nothing is stored.
        appMode = Types.RoleType.of(prefs.getInt("AppMode", Types.RoleType.NONE.getValue()));

        userSignature = prefs.getString("UserSignature", "");
        userId = prefs.getInt("UserId", 0);

        activationComplete = prefs.getBoolean("ActivationComplete", false);

        firstTimeSendSms = prefs.getBoolean("SharedPreferencesFirstTimeSendSmsStr", true);
        firstTimeYouTubeUpdateAlert = prefs.getBoolean("SharedPreferenceFirstTimeYouTubeUpdateAlert", true);

        // Help Bit Index Array, default to hard coded value in case on bits is missing from payload
        helpBitArray = prefs.getString("SharedPreferenceHelpBitArrayStr",
                "00000000000000000000000000000000000000000000000000000000000000000000");


        bannersArrayStr = prefs.getString("SharedPreferenceBannerArrayStr", "");
        verifiedBannersArrayStr = prefs.getString("SharedPreferenceVerifiedBannerArrayStr", null);
        if ((bannersArrayStr.contains("Files")) && (verifiedBannersArrayStr == null)) { // This will trigger it to verify banner sizes.

            // setVerifiedBannersArrayStr with null removes the verified copy, so this verification
            // runs again on the next load as long as the banner JSON still contains "Files".
            Banner.verifyBannersSizes(context, bannersArrayStr);

        }

        // The field is read from a key whose name differs from the field's name; when renaming
        // either, keep the stored key as it is so existing values still load.
        enrollByServerB = prefs.getBoolean("SharedPreferenceFlipPhoto", true);

        chatSoundNo = prefs.getBoolean("SharedPreferenceChatSoundNo", false);

        doNotResendMsg = new ArrayList<>();
        doNotResendMsg.add(91);

        COGNITO_POOL_ID = prefs.getString("COGNITO_POOL_ID_KEY", "us-east-1:00000000-0000-0000-0000-000000000000");
        COGNITO_POOL_REGION = prefs.getString("COGNITO_POOL_REGION_KEY", "us-east-1");
        BUCKET_NAME = prefs.getString("BUCKET_NAME_KEY", "example-media-bucket");
        BUCKET_REGION = prefs.getString("BUCKET_REGION_KEY", "us-east-1");
        bannerId = prefs.getString("BANNER_ID", "0");
        brandingId = prefs.getString("BRANDING_ID", "0");
        googleAppStoreUrl = prefs.getString("GOOGLE_APP_STORE_URL", "");

        // An empty string means nothing was logged; stringToDate also returns null when the text
        // does not parse.
        String hourlyServerLogStr = prefs.getString("HOURLY_SERVER_LOG", "");
        hourlyServerLogTime = null;
        if (!hourlyServerLogStr.isEmpty()) {
            hourlyServerLogTime = stringToDate(hourlyServerLogStr);
        }

        groupTextShowSendDialogB = prefs.getBoolean("SharedPreferenceGroupTextShowSendDialog", true);
        shareToInstagramDoNotShowDialogB = prefs.getBoolean("SharedPreferenceShareToInstagramDoNotShow", false);
        creditPurchaseTextDoNotShowDialogB = prefs.getBoolean("SharedPreferenceCreditPurchaseDoNotShow", false);

        // -1 marks a tag that is not set; the invite setters always write when the current tag is
        // -1.
        inviteSendToKeyDefaultServerTag = prefs.getInt("SharedPreferenceInviteSendToKeyDefaultServerTag", -1);
        inviteReminderDefaultServerTag= prefs.getInt("SharedPreferenceInviteReminderDefaultTag", -1);
        inviteDripCampaignDefaultServerTag = prefs.getInt("SharedPreferenceInviteDripCampaignDefaultTag", 3);

        mediaGridCellCacheSize = prefs.getInt("SharedPreferenceMediaGridCellCacheSize", 0);
        alreadyShowedInitialAction = prefs.getBoolean("ALREADY_SHOWED_INITIAL_ACTION", false);
        VERSION_STRING_EXTENDED = prefs.getString("VERSION_STRING_EXTENDED", "");

        // Replaces the map with the stored JSON, or with the built-in defaults when nothing is
        // stored yet.
        shareAppPackageNames =  getAppPackageNames(context);

        // setUnreadAlertCount throws on a stored count that is not a number; catching it here lets
        // loading go on, though the badge update and the broadcast are then skipped.
        try {
            setUnreadAlertCount(context, prefs.getString("SharedPreferenceUnreadAlertCount", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no stored version (-1) eulaDict becomes null; otherwise the map is rebuilt from the
        // five keys that setAcceptEula writes.
        int version = prefs.getInt("AcceptEULAVersion", -1);
        if (version != -1) {
            String text = prefs.getString("AcceptEULAText", "");
            String label = prefs.getString("AcceptEULALabel", "");
            int labelTopOffset = prefs.getInt("AcceptEULALabelTopOffset", -1);
            String buttonLabel = prefs.getString("AcceptEULAButtonLabel", "");
            eulaDict = new HashMap<>();
            eulaDict.put("AcceptEULAVersion", version);
            eulaDict.put("AcceptEULAText", text);
            eulaDict.put("AcceptEULALabel", label);
            eulaDict.put("AcceptEULALabelTopOffset", labelTopOffset);
            eulaDict.put("AcceptEULAButtonLabel", buttonLabel);
        } else {
            eulaDict = null;
        }

        maxDurationSinceLastLocationSec = prefs.getInt("GetLocationDurationDefaultInSecStr", 600);
        maxConnectAllowRetryWithoutCancelCnt = prefs.getInt("SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt", 3);
        maxConnectTotalRetryCnt = prefs.getInt("SharedPreferencesMaxConnectTotalRetryCnt", 10);
        connectRetryWaitSec = prefs.getInt("SharedPreferencesConnectRetryWaitSec", 3);
        // The stored index, default 1, is turned into an enum through Types.ViewType.of.
        eventListViewType =  Types.ViewType.of(prefs.getInt("SharedPreferencesEventListViewIndex", 1));
        hideInfoPage = prefs.getBoolean("HideInfoPage", false);
        maxTimeWaitForlocationServicesSec = prefs.getInt("MaxTimeWaitForLocationServicesSec", 60);
        alertPollingTimeOutInMs = prefs.getLong("SharedPreferencesAlertPollingTimeOut", 60000L);

        quickVideoId = prefs.getString("QuickVideoId", "");
        quickVideoVideoId = prefs.getInt("QuickVideoVideoId", 0);
        storedLan = prefs.getString("STORED_LANGUAGE", null);
        storedLanMedias = prefs.getString("STORED_LANGUAGE_MEDIAS", null);
        storedLanMediasList = prefs.getString("STORED_LANGUAGE_MEDIAS_LIST", null);

        // The stored value is a comma-separated list sorted after splitting, so "b,a,c" becomes
        // [a, b, c]; an empty stored string gives an empty list.
        String sBrandChanges = prefs.getString("BrandChanges", null);
        if (sBrandChanges != null) {
            String itemList[] = TextUtils.split(sBrandChanges, ",");
            brandChanges = new ArrayList<>(Arrays.asList(itemList));
            Collections.sort(brandChanges);
        }

        // The language list keeps the stored order; it is not sorted.
        String sAvailableLanguages  = prefs.getString("AvailableLanguages", null);
        if (sAvailableLanguages != null) {
            String itemList[] = TextUtils.split(sAvailableLanguages, ",");
            availableLanguages = new ArrayList<>(Arrays.asList(itemList));

        }
        else {
            availableLanguages = new ArrayList<>();
        }

        initialAction  = prefs.getString("InitialAction", null);

        // One editor collects the writes below, the branding value and the auto-login date, and
        // applies them together at the end.
        SharedPreferences.Editor editor = prefs.edit();

        // The branding value comes from preferences first. Only on a miss is the branding XML
        // parsed, and the value found there is written back so later loads skip the XML.
        str2 = prefs.getString(str1, null);
        if (str2 == null) {
            Map<String, Object> mapFromXML = Branding.getHashMapResource(context, R.xml.branding);

            // An empty map from the XML leaves str2 null and writes nothing.
            if (mapFromXML.size() > 0) {
                str2 = (String) mapFromXML.get(str1);
                editor.putString(str1, str2);
            }
        }

        // The four labels are rebuilt from string resources on every load, in the same order as
        // reminderButtonToDays.
        reminderButtonChoices = new ArrayList<>(Arrays.asList(LocStringUtil.getString(context, R.string.REMINDER_CHOICE1_TAG),
                LocStringUtil.getString(context, R.string.REMINDER_CHOICE2_TAG),
                LocStringUtil.getString(context, R.string.REMINDER_CHOICE3_TAG),
                LocStringUtil.getString(context, R.string.REMINDER_CHOICE4_TAG)));

        // With no stored date the default is now plus 86400000 ms, which is 24 hours later.
        // Writing it back at once fixes that moment, so the next load reads it instead of
        // computing a new "now plus a day".
        long tempMs = prefs.getLong("SharedPreferencesAutoLoginDate",
                System.currentTimeMillis() + 86400000L);

        autoLoginDate = Calendar.getInstance();
        autoLoginDate.setTimeInMillis(tempMs);
        editor.putLong("SharedPreferencesAutoLoginDate", autoLoginDate.getTimeInMillis());

        // A stored 0 means no limit is set, and autoLoginUntilDate becomes null.
        tempMs = prefs.getLong("AUTO_LOGIN_UNTIL_DATE", 0);
        long tempMs2 = prefs.getLong("AUTO_LOGGED_DATE", 0);
        if (tempMs > 0) {
            autoLoginUntilDate = Calendar.getInstance();
            autoLoginUntilDate.setTimeInMillis(tempMs);
        }
        else {
            autoLoginUntilDate = null;
        }

        // autoLoggedDate is never null after loading. With no stored date it is the current
        // moment, time included; a stored date is cut to midnight, so 14:35 on a day becomes
        // 00:00:00.000 of that day in the device time zone.
        autoLoggedDate = Calendar.getInstance();
        if (tempMs2 != 0) {
            autoLoggedDate.setTimeInMillis(tempMs2);
            autoLoggedDate.set(Calendar.HOUR_OF_DAY, 0); // Note 12 or 24 is the same, zeroing out the time so it will not effect the date.
            autoLoggedDate.set(Calendar.MINUTE, 0);
            autoLoggedDate.set(Calendar.SECOND, 0);
            autoLoggedDate.set(Calendar.MILLISECOND, 0);
        }

        requireLoginText = prefs.getString("REQUIRE_LOGIN_TEXT", "");

        // apply writes in the background; every field above is already set in memory by this
        // point.
        editor.apply();

    }

    /**
     * Merges package lists from server JSON. For each key already in the map, the array entries
     * are appended, and keys not yet present are dropped: {"3": [a]} merged with {"3": [b], "7":
     * [c]} gives {"3": [a, b]}. Duplicates are kept.
     */
    public static void saveAppPackageNames(Context context, JSONObject jsonObj) {

        // The HashMap copy constructor copies only the map, so appending to a list here also
        // changes the list held by the current shareAppPackageNames.
        HashMap<String, ArrayList<String>> newShareAppPackageNames = new HashMap<> (shareAppPackageNames);

        try {

            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (newShareAppPackageNames.containsKey(key)) {
                    ArrayList<String> packageArrayList = newShareAppPackageNames.get(key);
                    JSONArray  newPackageJArray = jsonObj.getJSONArray(key);
                    for (int i = 0; i < newPackageJArray.length(); i++) {
                        packageArrayList.add(newPackageJArray.getString(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A key that fails stops the loop, but entries appended before the failure are still
        // saved.
        saveAppPackageNames(context, newShareAppPackageNames);
    }

    /**
     * Null input changes nothing. Otherwise the field is replaced and the whole map is stored as
     * JSON under "SHARE_APP_PACKAGE_NAMES", the key that getAppPackageNames reads.
     */
    private static void saveAppPackageNames (Context context, HashMap<String, ArrayList<String>> newShareAppPackageNames) {

        if (newShareAppPackageNames != null) {

            shareAppPackageNames = newShareAppPackageNames; // Set global variable to new values.

            SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            Gson gson = new Gson();
            String json = gson.toJson(newShareAppPackageNames);
            editor.putString("SHARE_APP_PACKAGE_NAMES", json);

            editor.apply();

        }

    }

    /**
     * The TypeToken makes Gson rebuild HashMap<String, ArrayList<String>> with the right element
     * types; a missing or empty value falls back to the built-in defaults.
     */
    private static HashMap<String, ArrayList<String>>  getAppPackageNames(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        Gson gson = new Gson();

        String json = prefs.getString("SHARE_APP_PACKAGE_NAMES", "");
        if ((json != null) && (!json.isEmpty())) {
            return gson.fromJson(json, new TypeToken<HashMap<String, ArrayList<String>>>() {
            }.getType());

        } else {

            return getAppPackageNamesLocal();
        }

    }

    /**
     * Built-in map of eight share type ids, each to one package name. The keys are 3 to 6 and 8 to
     * 11, with no 7, and the insertion order of 10 and 11 has no effect in a HashMap.
     */
    private static HashMap<String, ArrayList<String>> getAppPackageNamesLocal() {

        HashMap<String, ArrayList<String>> newShareAppPackageNames = new HashMap<>();
        ArrayList<String> packageNameWhatsApp = new ArrayList<>();
        packageNameWhatsApp.add("com.whatsapp");
        ArrayList<String> packageNameMessenger = new ArrayList<>();
        packageNameMessenger.add("com.facebook.orca");
        ArrayList<String> packageNameLine = new ArrayList<>();
        packageNameLine.add("jp.naver.line.android");
        ArrayList<String> packageNameWechat = new ArrayList<>();
        packageNameWechat.add("com.tencent.mm");
        ArrayList<String> packageNameKakaoTalk = new ArrayList<>();
        packageNameKakaoTalk.add("com.kakao.talk");
        ArrayList<String> packageNameGoogleVoice = new ArrayList<>();
        packageNameGoogleVoice.add("com.google.android.apps.googlevoice");
        ArrayList<String> packageNameInstagram = new ArrayList<>();
        packageNameInstagram.add("com.instagram.android");
        ArrayList<String> packageNameTelegram = new ArrayList<>();
        packageNameTelegram.add("org.telegram.messenger");

        // Keys are the auto share type ids
        newShareAppPackageNames.put(Integer.toString(3), packageNameWhatsApp);
        newShareAppPackageNames.put(Integer.toString(4), packageNameMessenger);
        newShareAppPackageNames.put(Integer.toString(5), packageNameLine);
        newShareAppPackageNames.put(Integer.toString(6), packageNameWechat);
        newShareAppPackageNames.put(Integer.toString(8), packageNameKakaoTalk);
        newShareAppPackageNames.put(Integer.toString(9), packageNameGoogleVoice);
        newShareAppPackageNames.put(Integer.toString(11), packageNameInstagram);
        newShareAppPackageNames.put(Integer.toString(10), packageNameTelegram);

        return newShareAppPackageNames;
    }

    /**
     * Copies the array through Lib, then sorts by the integer value of "Sequence", so "10" comes
     * after "2". A missing or non-numeric "Sequence" makes compare return 0 for that pair, and
     * Collections.sort keeps equal elements in their original order.
     */
    public static void setMethodsSequence(JSONArray methodsArray) {

        methodsSequence = Lib.copyToJsonArrayList(methodsArray);
        Collections.sort(methodsSequence, new Comparator<JSONObject>() {
            private static final String KEY_NAME = "Sequence";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                int valA = 0;
                int valB = 0;
                try {
                    valA = Integer.parseInt(a.getString(KEY_NAME));
                    valB = Integer.parseInt(b.getString(KEY_NAME));
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                // The result is negative when a's sequence is smaller: 2 against 10 gives -8, so 2
                // sorts first.
                return valA - valB;
            }
        });

    }

    /**
     * The parameters share the names of the static fields, hence the Globals. prefix on the
     * assignments. The four keys written are the ones setFromSharedPreferences reads back.
     */
    public static void setAWSConfiguration(Context context, String COGNITO_POOL_ID, String COGNITO_POOL_REGION,
                                           String BUCKET_NAME, String BUCKET_REGION) {

        Globals.COGNITO_POOL_ID = COGNITO_POOL_ID;
        Globals.COGNITO_POOL_REGION = COGNITO_POOL_REGION;
        Globals.BUCKET_NAME = BUCKET_NAME;
        Globals.BUCKET_REGION = BUCKET_REGION;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("COGNITO_POOL_ID_KEY", COGNITO_POOL_ID);
        editor.putString("COGNITO_POOL_REGION_KEY", COGNITO_POOL_REGION);
        editor.putString("BUCKET_NAME_KEY", BUCKET_NAME);
        editor.putString("BUCKET_REGION_KEY", BUCKET_REGION);

        editor.apply();
    }

    /**
     * Stamps the current time both in memory and, as DATE_FORMAT text, under "HOURLY_SERVER_LOG".
     */
    public static void setHourlyServerLog(Context context)  {

        hourlyServerLogTime = Calendar.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("HOURLY_SERVER_LOG", dateToString(hourlyServerLogTime));
        editor.apply();
    }

    /**
     * A null date gives "", which setFromSharedPreferences treats as no log time.
     */
    private static String dateToString(Calendar date) {

        String dateStr = "";

        if (date == null) {
            return dateStr;
        }

        try {
            dateStr = DATE_FORMAT.format(date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateStr;
    }

    /**
     * Null or empty input returns null without parsing, and a parse error also returns null, so
     * callers check a single null case for "no time".
     */
    private static Calendar stringToDate(String dateString) {

        Calendar date = null;

        if ((dateString == null) || (dateString.isEmpty())) {
            return date;
        }

        date = Calendar.getInstance();
        try {
            Date parsedDate = DATE_FORMAT.parse(dateString);

            if (parsedDate != null)
                date.setTime(parsedDate);
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    public static void setGoogleAppStoreUrl(Context context, String url) {
        googleAppStoreUrl = url;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("GOOGLE_APP_STORE_URL", url);

        editor.apply();
    }

    public static void setBrandingId(Context context, String theBrandingId) {
        brandingId = theBrandingId;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("BRANDING_ID", brandingId);

        editor.apply();
    }

    public static void setBannerId(Context context, String theBannerId) {
        bannerId = theBannerId;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("BANNER_ID", bannerId);

        editor.apply();
    }

    /**
     * Null removes the key rather than storing null, so the next load finds no verified copy and
     * starts banner verification again if the banner JSON contains "Files".
     */
    public static void setVerifiedBannersArrayStr (Context context, String verifiedBannersArrayStr) {

        Globals.verifiedBannersArrayStr = verifiedBannersArrayStr;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (verifiedBannersArrayStr == null) {
            editor.remove("SharedPreferenceVerifiedBannerArrayStr");
        }
        else {
            editor.putString("SharedPreferenceVerifiedBannerArrayStr", verifiedBannersArrayStr);
        }
        editor.apply();

    }

    /**
     * Setting the field first keeps memory and the "STORED_LANGUAGE" key in step, and the next
     * load reads the key back.
     */
    public static void setStoredLan(Context context, String storedLan) {
        Globals.storedLan = storedLan;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("STORED_LANGUAGE", Globals.storedLan);

        editor.apply();
    }

    public static void setStoredLanMedias(Context context, String storedLanMedias) {
        Globals.storedLanMedias = storedLanMedias;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("STORED_LANGUAGE_MEDIAS", Globals.storedLanMedias);

        editor.apply();
    }

    public static void setStoredLanMediasList(Context context, String storedLanMediasList) {
        Globals.storedLanMediasList = storedLanMediasList;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("STORED_LANGUAGE_MEDIAS_LIST", Globals.storedLanMediasList);

        editor.apply();
    }

    /**
     * Keys are built per tag: tag "X" writes "MEDIA_SELECTED_COUNTRY_X", and
     * getSelectedCountryByType with "X" reads it back.
     */
    public static void setSelectedCountryByType(Context context, String tag, String countryTag) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("MEDIA_SELECTED_COUNTRY_" + tag, countryTag);
        editor.apply();
    }

    /**
     * Pairs with getSelectedLanguageByType through the "MEDIA_SELECTED_LANGUAGE_" prefix plus the
     * tag.
     */
    public static void  setSelectedLanguageByType(Context context, String tag, String languageTag) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("MEDIA_SELECTED_LANGUAGE_" + tag, languageTag);

        editor.apply();
    }

    /**
     * Pairs with getSelectedCountryMediaListByType through the
     * "MEDIA_SELECTED_COUNTRY_MEDIA_LIST_" prefix.
     */
    public static void  setSelectedCountryMediaListByType(Context context, String tag, String countryTag) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("MEDIA_SELECTED_COUNTRY_MEDIA_LIST_" + tag, countryTag);

        editor.apply();
    }

    /**
     * Pairs with getSelectedLanguageMediaListByType through the
     * "MEDIA_SELECTED_LANGUAGE_MEDIA_LIST_" prefix.
     */
    public static void  setSelectedLanguageMediaListByType(Context context, String tag, String languageTag) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("MEDIA_SELECTED_LANGUAGE_MEDIA_LIST_" + tag, languageTag);

        editor.apply();
    }

    /**
     * Returns null when nothing is stored for that type; none of these values are cached in
     * fields.
     */
    public static String getSelectedCountryByType(Context context, String type) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        return prefs.getString("MEDIA_SELECTED_COUNTRY_" + type, null);
    }

    public static String getSelectedLanguageByType(Context context, String type) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        return prefs.getString("MEDIA_SELECTED_LANGUAGE_" + type, null);
    }

    public static String getSelectedCountryMediaListByType(Context context, String type) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        return prefs.getString("MEDIA_SELECTED_COUNTRY_MEDIA_LIST_" + type, null);
    }

    public static String getSelectedLanguageMediaListByType(Context context, String type) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        return prefs.getString("MEDIA_SELECTED_LANGUAGE_MEDIA_LIST_" + type, null);
    }

    /**
     * Single-key counterpart of the per-type setters, read back by getSelectedCountrySample.
     */
    public static void setSelectedCountrySample(Context context, String selectedCountry) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("SAMPLE_SELECTED_COUNTRY", selectedCountry);

        editor.apply();
    }

    /**
     * Read back by getSelectedLanguageSample; no field holds the value.
     */
    public static void setSelectedLanguageSample(Context context, String selectedLanguage) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("SAMPLE_SELECTED_LANGUAGE", selectedLanguage);

        editor.apply();
    }

    public static String getSelectedCountrySample(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        return prefs.getString("SAMPLE_SELECTED_COUNTRY", null);
    }

    public static String getSelectedLanguageSample(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        return prefs.getString("SAMPLE_SELECTED_LANGUAGE", null);
    }

    /**
     * Writes "APP_VERSION_NAME", a different key from the "SharedPreferenceVersion" key that
     * checkForUpdate compares.
     */
    public static void setAppVersionName(Context context, String versionName) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("APP_VERSION_NAME", versionName);
        editor.apply();

    }

    /**
     * Null clears the limit by storing 0, which setFromSharedPreferences reads back as null.
     */
    public static void setAutoLoginUntilDate(Context context, Calendar autoLoginUntilDate) {

        Globals.autoLoginUntilDate = autoLoginUntilDate;
        long tempMs = 0;
        if (autoLoginUntilDate != null) {
            tempMs = autoLoginUntilDate.getTimeInMillis();
        }

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("AUTO_LOGIN_UNTIL_DATE", tempMs);

        editor.apply();

    }

        /**
         * The passed Calendar is itself cut to midnight before being stored and kept, so the
         * caller's object changes too. Null stores 0, which the next load turns into the current
         * moment rather than null.
         */
        public static void setAutoLoggedDate(Context context, Calendar autoLoggedDate) {

        long tempMs = 0;
        if (autoLoggedDate != null) {
            autoLoggedDate.set(Calendar.HOUR_OF_DAY, 0); // Note 12 or 24 is the same, zeroing out the time so it will not effect the date.
            autoLoggedDate.set(Calendar.MINUTE, 0);
            autoLoggedDate.set(Calendar.SECOND, 0);
            autoLoggedDate.set(Calendar.MILLISECOND, 0);

            tempMs = autoLoggedDate.getTimeInMillis();
        }

        Globals.autoLoggedDate = autoLoggedDate;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("AUTO_LOGGED_DATE", tempMs);

        editor.apply();

    }

    /**
     * Updates the field and "REQUIRE_LOGIN_TEXT" together; the load default is "".
     */
    public static void setRequiredLoginText(Context context, String requireLoginText) {

        Globals.requireLoginText = requireLoginText;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("REQUIRE_LOGIN_TEXT", Globals.requireLoginText);

        editor.apply();
    }

    /**
     * Writes "SessionId", the key read at load; clearAll empties both the key and the field.
     */
    public static void setSessionId(Context context, String sessId) {
        sessionId = sessId;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SessionId", sessionId);
        editor.apply();
    }

    /**
     * Stores the raw int and gives the field the enum from Types.RoleType.of; the app-menu lookups
     * compare entries with that enum's value.
     */
    public static void setAppMode(Context context, int appMode) {
        Globals.appMode = Types.RoleType.of(appMode);
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AppMode", appMode);
        editor.apply();
    }

    public static void setAlreadyShowedInitialAction(Context context, boolean alreadyShowedInitialAction) {
        Globals.alreadyShowedInitialAction = alreadyShowedInitialAction;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ALREADY_SHOWED_INITIAL_ACTION", alreadyShowedInitialAction);
        editor.apply();
    }

    /**
     * Writes when the new tag differs from the current one or the current one is -1. Current 5 and
     * new 5 writes nothing; current -1 and new -1 writes -1 again.
     */
    public static void setInviteSendToKeyDefaultMethod(Context context, int inviteSendToKeyDefaultServerTag) {

        if ((Globals.inviteSendToKeyDefaultServerTag == -1) ||
                (Globals.inviteSendToKeyDefaultServerTag != inviteSendToKeyDefaultServerTag)) {
            Globals.inviteSendToKeyDefaultServerTag = inviteSendToKeyDefaultServerTag;
            SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SharedPreferenceInviteSendToKeyDefaultServerTag", inviteSendToKeyDefaultServerTag);
            editor.apply();
        }
    }

    /**
     * Uses the same write rule as setInviteSendToKeyDefaultMethod, with its own key.
     */
    public static void setInviteReminderDefaultTag(Context context, int inviteReminderDefaultServerTag) {

        if ((Globals.inviteReminderDefaultServerTag == -1) ||
                (Globals.inviteReminderDefaultServerTag != inviteReminderDefaultServerTag)) {
            Globals.inviteReminderDefaultServerTag = inviteReminderDefaultServerTag;
            SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SharedPreferenceInviteReminderDefaultTag", inviteReminderDefaultServerTag);
            editor.apply();
        }
    }

    /**
     * Uses the same write rule as setInviteSendToKeyDefaultMethod; note that its load default is
     * 3, not -1.
     */
    public static void setInviteDripCampaignDefaultTag(Context context, int inviteDripCampaignDefaultServerTag) {

        if ((Globals.inviteDripCampaignDefaultServerTag == -1) ||
                (Globals.inviteDripCampaignDefaultServerTag != inviteDripCampaignDefaultServerTag)) {
            Globals.inviteDripCampaignDefaultServerTag = inviteDripCampaignDefaultServerTag;
            SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SharedPreferenceInviteDripCampaignDefaultTag", inviteDripCampaignDefaultServerTag);
            editor.apply();
        }
    }

    /**
     * commit writes synchronously, so the field changes only after the write returns; the boolean
     * result of commit is ignored.
     */
    public static void setGroupTextShowSendDialog(Context context, boolean groupTextShowSendDialog) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SharedPreferenceGroupTextShowSendDialog", groupTextShowSendDialog);
        editor.commit();
        groupTextShowSendDialogB = groupTextShowSendDialog;
    }

    /**
     * Same order as setGroupTextShowSendDialog: synchronous commit first, then the field.
     */
    public static void setShareToInstagramDoNotShowDialog(Context context, boolean shareToInstagramDoNotShowDialog) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SharedPreferenceShareToInstagramDoNotShow", shareToInstagramDoNotShowDialog);
        editor.commit();
        shareToInstagramDoNotShowDialogB = shareToInstagramDoNotShowDialog;
    }

    /**
     * Same commit-then-field order as the other dialog flags.
     */
    public static void setCreditPurchaseTextDoNotShowDialog(Context context, boolean creditPurchaseDoNotShowDialog) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SharedPreferenceCreditPurchaseDoNotShow", creditPurchaseDoNotShowDialog);
        editor.commit();
        creditPurchaseTextDoNotShowDialogB = creditPurchaseDoNotShowDialog;
    }

    /**
     * Measures once through Lib and reuses the value; a result of 0 is not cached.
     */
    public static int getStatusBarHeight(Activity activity) {

        if (statusBarHeight == 0) {
            statusBarHeight = Lib.getStatusBarHeight(activity);
        }

        return statusBarHeight;
    }

    /**
     * Stores the enum's integer value, the one that Types.ViewType.of turns back into the enum at
     * load.
     */
    public static void setEventListView(Context context, Types.ViewType eventListViewType) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SharedPreferencesEventListViewIndex", eventListViewType.getValue());
        editor.commit();
        Globals.eventListViewType = eventListViewType;
    }

    /**
     * autoLoginDate must not be null, since its millis are read directly; it uses the key that the
     * load step seeds with now plus one day.
     */
    public static void setAutoLoginDate(Context context, Calendar autoLoginDate) {
        Globals.autoLoginDate = autoLoginDate;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("SharedPreferencesAutoLoginDate", autoLoginDate.getTimeInMillis());

        editor.apply();
    }

    /**
     * dict must hold all five keys, the version and offset as Integer and the rest as String; a
     * missing Integer throws when unboxed. eulaDict in memory is not changed here and is rebuilt
     * from these keys on the next load.
     */
    public static void setAcceptEula(Context context, Map<String, Object> dict) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("AcceptEULAVersion", (Integer) dict.get("AcceptEULAVersion"));
        editor.putString("AcceptEULAText", (String) dict.get("AcceptEULAText"));
        editor.putString("AcceptEULALabel", (String) dict.get("AcceptEULALabel"));
        editor.putInt("AcceptEULALabelTopOffset", (Integer) dict.get("AcceptEULALabelTopOffset"));
        editor.putString("AcceptEULAButtonLabel", (String) dict.get("AcceptEULAButtonLabel"));
        editor.commit();
    }

    /**
     * Removes the five keys so the next load sets eulaDict to null; the current eulaDict is left
     * as it is.
     */
    public static void clearAcceptEula(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("AcceptEULAVersion");
        editor.remove("AcceptEULAText");
        editor.remove("AcceptEULALabel");
        editor.remove("AcceptEULALabelTopOffset");
        editor.remove("AcceptEULAButtonLabel");
        editor.commit();
    }

    /**
     * Writes with commit, so the value is on disk when this returns.
     */
    public static void setMediaGridCellCacheSize(Context context, int cacheSize) {

       Globals.mediaGridCellCacheSize = cacheSize;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SharedPreferenceMediaGridCellCacheSize", Globals.mediaGridCellCacheSize);
        editor.commit();
    }

    /**
     * Clamps to the range 0 to 99, so "150" is stored as "99" and "-3" as "0"; text in range is
     * stored as given. Text that is not a number throws NumberFormatException before anything
     * changes.
     */
    public static void setUnreadAlertCount(Context context, String unreadAlertCount) {

        int unreadAlertCountInt = Integer.parseInt(unreadAlertCount);

        if (unreadAlertCountInt > 99) {
            unreadAlertCount = String.valueOf(99);
        } else if (unreadAlertCountInt < 0) {
            unreadAlertCount = String.valueOf(0);
        }

        sUnreadAlerts = unreadAlertCount;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SharedPreferenceUnreadAlertCount", unreadAlertCount);
        editor.apply();

        try {
            // A failure of the badge library is caught, so the count stays saved and the broadcast
            // below still goes out.
            ShortcutBadger.applyCount(context, Integer.parseInt(unreadAlertCount));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The "MSG_ALERT_BADGE_CHANGE" broadcast carries no extras; receivers read sUnreadAlerts
        // for the new count.
        Intent intent = new Intent("MSG_ALERT_BADGE_CHANGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Ids above the HELP_PAGE_INDEX_OFFSET resource are reduced modulo that offset. With an offset
     * of 1000, id 1005 becomes index 5, while id 1000 is not reduced. A '1' at the resulting index
     * means help exists.
     */
    public static Boolean helpExistsForView(Context context, Integer viewId) {
        if (viewId > context.getResources().getInteger(R.integer.HELP_PAGE_INDEX_OFFSET)) {
            viewId = viewId % context.getResources().getInteger(R.integer.HELP_PAGE_INDEX_OFFSET);
        }

        // An index past the end of the string returns false rather than throwing.
        if (helpBitArray.length() > viewId) {
            return helpBitArray.charAt(viewId) == '1';
        }
        else {
            return false;
        }

    }

    /**
     * Compares the version stored under "SharedPreferenceVersion" with appVersion. Nothing stored
     * is reported as an install, a different version as an upgrade, and the same version does
     * nothing. Both reporting paths store the new version and clear the image cache before
     * enqueuing the message.
     */
    public static void checkForUpdate(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String eraseCache = preferences.getString("SharedPreferenceVersion", null);
        String currentVersion = Globals.appVersion;

        if(eraseCache == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SharedPreferenceVersion", currentVersion);
            editor.commit();
            NmApplication.getPicassoCache().clear();

            upgrade(context, currentVersion, Types.UpgradeType.UPGRADE_TYPE_INSTALL);
        } else if (!(currentVersion.equals(eraseCache))) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SharedPreferenceVersion", currentVersion);
            editor.commit();
            NmApplication.getPicassoCache().clear();

            upgrade(context, currentVersion, Types.UpgradeType.UPGRADE_TYPE_UPGRADE);

        }

    }

    /**
     * Wraps an UpgradeMessage in a RequestObject and hands it to the ServiceApiHelper queue;
     * nothing is sent from here directly.
     */
    private static void upgrade(Context context, String currentVersion, Types.UpgradeType upgradeType) {

        RequestObject requestObject = new RequestObject(UpgradeMessage.create(currentVersion, upgradeType), 70);

        ServiceApiHelper.getInstance(context).enqueue(requestObject, false, null);


    }

    /**
     * Searches the current role's "main" menu, an array of rows where each row is an array of
     * buttons, for the first button whose "action" equals doUrl and whose "label" has "KEY". That
     * key is resolved as a string resource name in this package, and "" is returned when no button
     * matches.
     */
    public static String getTitleForUrlIcon(Context context, String doUrl) {

        String titleStr = "";

        try {
            if (Branding.appMenus != null) {

                JSONArray jArr = Globals.getAppMenusArrayForKey("main");

                if (jArr != null) {

                    int nLoop = jArr.length();
                    for (int ii = 0; ii < nLoop; ii++) {
                        try {
                            JSONArray subJArr = jArr.getJSONArray(ii);

                            int nSubLoop = subJArr.length();
                            for (int jj = 0; jj < nSubLoop; jj++) {
                                JSONObject btnObj = subJArr.getJSONObject(jj);

                                if (btnObj.has("action")) {
                                    String btnActionStr = btnObj.getString("action");
                                    if (btnActionStr.equals(doUrl)) {
                                        if (btnObj.has("label")) {
                                            JSONObject labelObj = btnObj.getJSONObject("label");
                                            if (labelObj.has("KEY")) {
                                                String keyStr = labelObj.getString("KEY");
                                                // getIdentifier returns 0 when no string resource
                                                // has that name.
                                                int stringIdentifier = context.getResources().getIdentifier(keyStr, "string", context.getPackageName());
                                                titleStr = LocStringUtil.getString(context, stringIdentifier);
                                                return titleStr;
                                            }
                                        }

                                    }

                                }

                            }

                        } catch (JSONException e) {
                            // A malformed row is skipped, and the search goes on with the next
                            // row.
                            e.printStackTrace();
                        }

                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return titleStr;

    }

    /**
     * Uses the same entry choice as getAppMenusObjectForKey but only checks whether the key
     * exists; returns false when appMenus is null or the JSON is malformed.
     */
    public static Boolean hasAppMenusObjectForKey(String key) {

        boolean keyExists = false;

        if (Branding.appMenus == null) {
            return keyExists;
        }

        JSONObject lastAppModeObj = null;

        try {

            JSONArray appArray = Branding.appMenus.getJSONArray("app");
            int nLoop = appArray.length();
            for (int ii = 0; ii < nLoop; ii++) {
                JSONObject appObj = appArray.getJSONObject(ii);
                // A missing "appmode" throws JSONException, which ends the search with false.
                int appModeTmp = appObj.getInt("appmode");

                // An exact role match wins at once; otherwise the last entry with appmode 1 is
                // used. With entries for appmode 1 and 2 and a role value of 3, the appmode-1
                // entry is checked.
                if (appModeTmp == Globals.appMode.getValue()) {
                    return  appObj.has(key);
                }
                else if (appModeTmp == 1) {
                    lastAppModeObj = appObj;
                }
            }

            if (lastAppModeObj != null) { // Globals App Mode should be last, but we wanted to use it as last resort.
                return lastAppModeObj.has(key);
            }

        } catch (JSONException ignored) {}

            return keyExists;
    }

    /**
     * Chooses the entry for the current role, falling back to the last appmode-1 entry, and
     * returns its object under key. A missing "app" array, missing key or non-object value returns
     * null. Branding.appMenus must be non-null here, because unlike hasAppMenusObjectForKey there
     * is no null check.
     */
    public static JSONObject  getAppMenusObjectForKey(String key){
        try {


            JSONArray appArray = Branding.appMenus.getJSONArray("app");
            JSONObject lastAppModeObj = null;
            int nLoop = appArray.length();
            for (int ii = 0; ii < nLoop; ii++) {
                JSONObject appObj = appArray.getJSONObject(ii);
                int appModeTmp = appObj.getInt("appmode");

                if (appModeTmp == Globals.appMode.getValue()) {
                    return  appObj.getJSONObject(key);
                }
                else if (appModeTmp == 1) {
                    lastAppModeObj = appObj;
                }
            }

            if (lastAppModeObj != null) { // Globals App Mode should be last, but we wanted to use it as last resort.
                return lastAppModeObj.getJSONObject(key);
            }

            else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uses the same entry choice as getAppMenusObjectForKey but returns a JSON array, or null on
     * any JSONException or when no entry matches.
     */
    public static JSONArray getAppMenusArrayForKey(String key) {
        try {

            JSONArray appArray = Branding.appMenus.getJSONArray("app");
            JSONObject lastAppModeObj = null;
            int nLoop = appArray.length();
            for (int ii = 0; ii < nLoop; ii++) {
                JSONObject appObj = appArray.getJSONObject(ii);
                int appModeTmp = appObj.getInt("appmode");

                if (appModeTmp == Globals.appMode.getValue()) {
                    return  appObj.getJSONArray(key);
                }
                else if (appModeTmp == 1) {
                    lastAppModeObj = appObj;
                }
            }

            if (lastAppModeObj != null) { // Globals App Mode should be last, but we wanted to use it as last resort.
                return lastAppModeObj.getJSONArray(key);
            }

            else {
                return null;
            }

        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Clears every key in the file, including the stored version and the branding value, then
     * resets five fields. The other fields keep their values until setFromSharedPreferences runs
     * again.
     */
    public static void clearAll(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        clearVariables();
    }

    /**
     * userId becomes 0, matching the load default rather than the field's initial -1.
     */
    private static void clearVariables() {

        bannerId = "0";
        brandingId = "0";
        userId = 0;
        userSignature = "";
        sessionId = "";
    }

}
