/*
 * Holds an app's branding settings in static fields that the rest of the program reads directly:
 * API host, colors, fonts, image names, menus and display strings. init runs first. It lists the
 * root asset files, then fills the fields from a branding JSON string saved in shared preferences;
 * if there is none, it parses a plist-style XML resource through getHashMapResource and saves that
 * as JSON for later runs. initWithJson maps each JSON key onto a field with a fallback, checking
 * font names against the listed assets through addFontFileExt. toMap writes the fields back under
 * largely the same keys so that areBrandingEqual can compare them with newly received JSON, and
 * brandingExists reports whether menus and an app name are loaded.
 */
package com.pridalor.nm.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridalor.nm.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Has no instances; all state is static, so every load replaces the values seen by the whole
 * process.
 */
public class Branding {
    /**
     * initWithJson keeps a value that already contains "staging" or "prod-clone" instead of
     * overwriting it from JSON, and each successful load copies the result into hostStr.
     */
    public static String apiHostRelease;
    public static String hostStr;
    public static String apiDistro;
    public static String appPackage;
    public static String appleAppStoreId;
    public static String aboutAppName;
    /**
     * These image names start with these defaults, and initWithJson resets them to the same
     * strings whenever the JSON lacks the matching key.
     */
    public static String appLogoMain = "bkg_header.png";
    public static String appLogoLowerBackground = "android_lower_background.png";
    public static String appLogoLowerBackgroundLogin = "/android_lower_background_login.png";
    /**
     * A packed ARGB int as returned by Color.parseColor. The alpha variants, the toolbar and main
     * view colors, and several grid and menu fallbacks are derived from it.
     */
    public static int appDefaultColor;
    public static int appDefaultColorDark;
    /**
     * Copies of appDefaultColor with the alpha replaced by 25 of 255 (about 10%) and by 128 of 255
     * (about 50%). Both initWithJson and toMap recompute them.
     */
    public static int appDefaultColorAlpha10;
    public static int appDefaultColorAlpha50;
    public static boolean appColorIsWhite;
    public static int appToolbarColor;
    public static boolean USE_FORGET_PASSWORD;
    public static boolean ShowMainViewLines;
    public static int mainViewColor;
    public static int mainViewBackgroundColor;

    /**
     * Kept apart from mainViewBottomBackgroundColor further down. This one is read from
     * "AndroidMainVIewBottomBackgroundColor" and the other from "MainViewBottomBackgroundColor";
     * both fall back to white.
     */
    public static int mainVIewBottomBackgroundColor;

    public static String backgroundImgBaseUrl;
    public static String bannerImageBaseUrl;
    public static boolean UseLoginBackgroundView;
    public static int alertIconTopMargin;

    public static int mediaSectionHeaderBgColor;
    public static int mediaSectionTypeTextColor;
    public static int appMainViewTextColor;
    public static int AppMainViewTopMenuTextColor;

    public static int AppMainViewBottomMenuTextColor;

    public static int mediaGridDropDownBackgroundColor;
    public static int mediaGridDropDownLblColor;
    public static boolean mediaGridDropDownIndicatorIsWhite;

    public static int mediaGridCategoryBackgroundColor;
    public static int mediaGridCategoryLblColor;
    public static int mediaGridSubCategoryBackgroundColor;
    public static int mediaGridSubCategoryLblColor;
    /**
     * Starts true and falls back to true when the key is missing, unlike the other IsWhite flags,
     * which fall back to false.
     */
    public static boolean mediaGridSubCategoryRightArrowIsWhite = true;

    public static int mediaGridShareButtonBorderColor;

    public static int mediaGridMediaTitleColor;

    public static String appFont;
    public static String appFontBold;
    public static String appFontBoldItalic;
    public static String appFontItalic;
    public static String mediaGridCategoryFont;
    public static String mediaGridSubCategoryFont;
    public static String mediaGridMediaTitleFont;
    /**
     * Declared as Number but filled only from getInt or int literals, so toMap stores Integer
     * values, which areBrandingEqual turns into decimal text.
     */
    public static Number mediaGridCategoryFontSize;
    public static Number mediaGridSubCategoryFontSize;
    public static Number mediaGridMediaTitleFontSize;
    public static String mainViewFont;
    public static int mainViewFontSize;
    public static boolean mediaGridTitleUnderThumbnail;

    /**
     * Heights fall back to 0 when their keys are missing; toMap writes them whenever they are
     * non-null.
     */
    public static Number mediaGridRowAndroidHeight;
    public static Number mediaGridCategoryAndroidHeight;
    public static Number mediaGridSubCategoryAndroidHeight;

    /**
     * Width in pixels of the letter "A" drawn in the subcategory font at two below its configured
     * size. It is 0 when the measurement throws.
     */
    public static int pixelsInSubCategory;

    /**
     * Parsed from the "AppMenus" text, or an empty object when the key is missing; brandingExists
     * treats an empty object as no branding.
     */
    public static JSONObject appMenus;

    /**
     * Null when the "Strings" value is missing or is not valid JSON; toMap then leaves the key
     * out.
     */
    public static JSONObject strings;
    public static boolean HideMenuLogout;

    public static boolean mediaGridPostShareIsWhite;
    public static int mediaGridPostShareBackgroundColor;
    public static int mediaGridPostShareLblColor;
    public static int mediaGridPostShareDisableLblColor;

    /**
     * areBrandingEqual compares this value before anything else, and a change there broadcasts an
     * image cache clear.
     */
    public static String modDateTime;
    public static int appWhiteColorPressed;
    public static int Gray;
    /**
     * These fixed colors are set by init before any branding is read, because initWithJson uses
     * appListColor and appListDisableColor as fallbacks.
     */
    public static int appListColor;
    public static int appListDisableColor;
    public static int appTopToolbarColor;
    public static int appMainViewLeftMenuColor;
    public static String appNavigationFont;
    public static int appNavigationFontSize;
    public static int appNavigationFontColor;
    public static int appDefaultColorLight;
    public static int appAccentColor;

    public static int mainViewTopBackgroundColor;
    public static int mainViewBottomBackgroundColor;
    public static int mainViewGridColor;
    /**
     * Read from text in the JSON. Any value above 0 sets isDarkModeEnabled; 0 (from a missing key
     * or an empty string) clears it.
     */
    public static int darkModePercentage;
    public static int appDefaultTextColor;
    public static boolean isDarkModeEnabled;

    /**
     * Must run before initWithJson or addFontFileExt, because it fills assetFiles and the list
     * colors those use. A saved branding string takes precedence over the XML resource.
     */
    public static void init(Context cxt) {
        Gray = Color.parseColor("#c8c8c8");
        appListColor = Color.parseColor("#474747");
        appListDisableColor = Color.parseColor("#4747474c");
        appWhiteColorPressed=Color.parseColor("#dcdcdc");
        // The fonts start at the string-resource defaults, so they hold a usable name even when no
        // branding loads.
        appFont = cxt.getResources().getString(R.string.AppDefaultFont);
        appFontBold = cxt.getResources().getString(R.string.AppDefaultFontBold);
        appFontBoldItalic = cxt.getResources().getString(R.string.AppDefaultFontBoldItalic);
        appFontItalic = cxt.getResources().getString(R.string.AppDefaultFontItalic);
        try {
            // Only the asset root is listed, so addFontFileExt finds fonts stored directly there
            // and not in subfolders. If listing fails, the list is empty and font names pass
            // through addFontFileExt unchanged.
            String[] assets = cxt.getAssets()
                    .list("");
            assetFiles = new ArrayList<>(Arrays.asList(assets));
        } catch (IOException e) {
            assetFiles = new ArrayList<>();
        }
        // The same preference file and key are written in the XML branch below, so that branch
        // runs only until its first successful save.
        SharedPreferences pref = cxt.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String brandingString = pref.getString("SharedPreferenceBranding", null);
        if(brandingString != null)
        {
            try {
                // A stored string that is not valid JSON throws here and is only logged, so the
                // static fields keep their previous values.
                initWithJson(cxt, new JSONObject(brandingString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // This is the first-run path. The XML is parsed into a map, only a few fields are set
            // directly, and the map is then saved so that the next init call goes through
            // initWithJson and fills the full set.
            Map<String, Object> map = getHashMapResource(cxt, R.xml.branding);
            if (map != null && map.size() > 0) {
                apiHostRelease = (String) map.get("ApiHostRelease");
                hostStr=apiHostRelease;
                apiDistro = (String) map.get("ApiDistro");
                backgroundImgBaseUrl = (String) map.get("BackgroundImageBaseUrl");
                // A value that Color.parseColor cannot read throws from here to the caller of
                // init, because this branch has no catch.
                appDefaultColor = Color.parseColor((String) map.get("AppDefaultColor"));
                appDefaultTextColor= appListColor;

                // The flag changes only for a non-empty value: "YES" gives true and any other text
                // gives false. A missing key leaves the flag as it was.
                if(map.containsKey("UseLoginBackgroundView") && (String) map.get("UseLoginBackgroundView") != null)
                {
                    String useLoginBackgroundView = (String) map.get("UseLoginBackgroundView");
                    if(useLoginBackgroundView != null && !useLoginBackgroundView.isEmpty()) {
                        UseLoginBackgroundView = useLoginBackgroundView.equals("YES");
                    }
                }
                SharedPreferences.Editor editor = pref.edit();
                // Gson writes nested maps as JSON objects and strings as JSON strings, so on the
                // next init the saved text parses back into a JSONObject with the same keys.
                editor.putString("SharedPreferenceBranding",new Gson().toJson(map));
                editor.apply();
            }

        }
    }

    /**
     * Sets every field in one pass inside a single try. The first key that throws ends the pass: a
     * missing ApiHostRelease or ApiDistro, an unreadable color, non-numeric text for a size, or
     * malformed menus. Fields before that point already hold new values, and fields after it keep
     * their old ones. Most keys fall back to a fixed default when absent, so a partial JSON still
     * resets them.
     */
    public static void initWithJson(Context cxt, JSONObject json) {
        try {
                // A host that already points at a "staging" or "prod-clone" server survives a
                // reload; any other value, or none, is replaced from the JSON.
                if(apiHostRelease == null || !(apiHostRelease.contains("staging") || apiHostRelease.contains("prod-clone"))) {
                    apiHostRelease = json.getString("ApiHostRelease");
                    hostStr = apiHostRelease;
                }
                else
                {
                    hostStr = apiHostRelease;
                }
                // getString throws when the key is missing, which skips every field after this
                // one.
                apiDistro = json.getString("ApiDistro");
                if (json.has("AboutAppName"))
                    aboutAppName = json.getString("AboutAppName");
                else
                    aboutAppName = "";
                if (json.has("AndroidAppPackage"))
                    appPackage = json.getString("AndroidAppPackage");
                else
                    appPackage = "";
                if (json.has("AppleAppStoreId"))
                    appleAppStoreId = json.getString("AppleAppStoreId");
                else
                    appleAppStoreId = "";
                if (json.has("AppLogoMain"))
                    appLogoMain = json.getString("AppLogoMain");
                else
                    appLogoMain = "bkg_header.png";

                if (json.has("AppLogoLowerBackground"))
                    appLogoLowerBackground = json.getString("AppLogoLowerBackground");
                else
                    appLogoLowerBackground = "android_lower_background.png";

                if (json.has("AppLogoLowerBackgroundLogin"))
                    appLogoLowerBackgroundLogin = json.getString("AppLogoLowerBackgroundLogin");
                else
                    appLogoLowerBackgroundLogin = "/android_lower_background_login.png";


                // The inner try keeps a missing or malformed "Strings" value from aborting the
                // whole load; strings becomes null instead.
                try {
                    String stringsStr = json.getString("Strings");
                    strings = new JSONObject(stringsStr);
                } catch (Exception ex) {
                    strings = null;
                }
                // Flags count as true only for the exact text "YES"; any other value, including
                // "yes", reads as false.
                if (json.has("UseForgetPassword"))
                    USE_FORGET_PASSWORD = json.getString("UseForgetPassword").equals("YES");
                else
                    USE_FORGET_PASSWORD = false;
                if (json.has("ShowMainViewLines"))
                    ShowMainViewLines = json.getString("ShowMainViewLines").equals("YES");
                else
                    ShowMainViewLines = false;
                if (json.has("BackgroundImageBaseUrl"))
                    backgroundImgBaseUrl = json.getString("BackgroundImageBaseUrl");
                else
                    backgroundImgBaseUrl = "";

                if (json.has("BannerImageBaseUrl"))
                    bannerImageBaseUrl = json.getString("BannerImageBaseUrl");
                else
                    bannerImageBaseUrl = "";
                // getInt throws on a value it cannot read as a number, which ends the load here.
                if (json.has("AlertIconTopMargin"))
                    alertIconTopMargin = json.getInt("AlertIconTopMargin");
                else
                    alertIconTopMargin = 0;

                if (json.has("AndroidMainVIewBottomBackgroundColor"))
                    mainVIewBottomBackgroundColor = Color.parseColor(json.getString("AndroidMainVIewBottomBackgroundColor"));
                else
                    mainVIewBottomBackgroundColor = Color.WHITE;


                // There is no else here: a missing key keeps the flag from init or from an earlier
                // load.
                if (json.has("UseLoginBackgroundView")) {
                    UseLoginBackgroundView = json.getString("UseLoginBackgroundView").equals("YES");
                }
                // appToolbarColor and mainViewColor both start equal to appDefaultColor. Only
                // mainViewColor can be overridden below.
                appDefaultColor = json.has("AppDefaultColor") ? Color.parseColor(json.getString("AppDefaultColor")) : Color.WHITE;
                appToolbarColor = mainViewColor = appDefaultColor;
                mainViewBackgroundColor = Color.WHITE;
                if (json.has("MainViewColor"))
                    mainViewColor = Color.parseColor(json.getString("MainViewColor"));

                if (json.has("AndroidMainViewBackgroundColor"))
                    mainViewBackgroundColor = Color.parseColor(json.getString("AndroidMainViewBackgroundColor"));


                // set the mod date so that we know if the branding changed.
                if (json.has("ModDateTime"))
                    modDateTime = json.getString("ModDateTime");
                else
                    modDateTime = "";

                // Uses the appDefaultColor just parsed above. For 0xFF3366CC this gives 0x193366CC
                // and 0x803366CC.
                appDefaultColorAlpha10 = ColorUtils.setAlphaComponent(appDefaultColor, 25);
                appDefaultColorAlpha50 = ColorUtils.setAlphaComponent(appDefaultColor, 128);

                // json.get returns the raw value, so only a JSON string equal to "YES" matches; a
                // JSON boolean true does not.
                if (json.has("AppColorIsWhite"))
                    appColorIsWhite = json.get("AppColorIsWhite").equals("YES");
                else
                    appColorIsWhite = false;


                if (json.has("MediaSectionBackgroundColor"))
                    mediaSectionHeaderBgColor = Color.parseColor(json.getString("MediaSectionBackgroundColor"));
                else
                    mediaSectionHeaderBgColor = Color.WHITE;

                if (json.has("MediaSectionTypeLblBackgroundColor"))
                    mediaSectionTypeTextColor = Color.parseColor(json.getString("MediaSectionTypeLblBackgroundColor"));
                else
                    mediaSectionTypeTextColor = Color.BLACK;

                // Set only when the key is present. Otherwise the value from an earlier load, or
                // 0, stays, and 0 is read as "not set" in the fallbacks below.
                if (json.has("AppMainViewTextColor"))
                    appMainViewTextColor = Color.parseColor(json.getString("AppMainViewTextColor"));

                if (json.has("AppMainViewTopMenuTextColor")) {
                    AppMainViewTopMenuTextColor = Color.parseColor(json.getString("AppMainViewTopMenuTextColor"));
                } else {
                    // At this point appDefaultTextColor still holds its value from before this
                    // call, because it is reassigned from "AppTextColor" only further down. On the
                    // first load from saved JSON in a process it is still 0.
                    if (appMainViewTextColor != 0) {
                        AppMainViewTopMenuTextColor = appMainViewTextColor;
                    } else {
                        AppMainViewTopMenuTextColor = appDefaultTextColor;
                    }
                }

                if (json.has("AppMainViewBottomMenuTextColor")) {
                    AppMainViewBottomMenuTextColor = Color.parseColor(json.getString("AppMainViewBottomMenuTextColor"));
                } else {
                    if (appMainViewTextColor != 0) {
                        AppMainViewBottomMenuTextColor = appMainViewTextColor;
                    } else {
                        AppMainViewBottomMenuTextColor = appDefaultTextColor;
                    }
                }

                // toMap writes this value back under the same key spelling, so the two sides match
                // up in areBrandingEqual.
                if (json.has("MediaGridDropDownBackgoundColor"))
                    mediaGridDropDownBackgroundColor = Color.parseColor(json.getString("MediaGridDropDownBackgoundColor"));
                else
                    mediaGridDropDownBackgroundColor = Color.WHITE;

                if (json.has("MediaGridDropDownLblColor"))
                    mediaGridDropDownLblColor = Color.parseColor(json.getString("MediaGridDropDownLblColor"));
                else
                    mediaGridDropDownLblColor = appListColor;


                if (json.has("MediaGridDropDownIndicatorIsWhite"))
                    mediaGridDropDownIndicatorIsWhite = json.getString("MediaGridDropDownIndicatorIsWhite").equals("YES");
                else
                    mediaGridDropDownIndicatorIsWhite = false;


                if (json.has("MediaGridCategoryBackgroundColor"))
                    mediaGridCategoryBackgroundColor = Color.parseColor(json.getString("MediaGridCategoryBackgroundColor"));
                else
                    mediaGridCategoryBackgroundColor = appDefaultColor;

                if (json.has("MediaGridCategoryLblColor"))
                    mediaGridCategoryLblColor = Color.parseColor(json.getString("MediaGridCategoryLblColor"));
                else
                    mediaGridCategoryLblColor = Color.WHITE;

                // Falls back to mediaSectionHeaderBgColor, which is already set above. Moving this
                // block before that one would pick up the previous load's value instead.
                if (json.has("MediaGridSubCategoryBackgroundColor"))
                    mediaGridSubCategoryBackgroundColor = Color.parseColor(json.getString("MediaGridSubCategoryBackgroundColor"));
                else
                    mediaGridSubCategoryBackgroundColor = mediaSectionHeaderBgColor;

                if (json.has("MediaGridSubCategoryLblColor"))
                    mediaGridSubCategoryLblColor = Color.parseColor(json.getString("MediaGridSubCategoryLblColor"));
                else
                    mediaGridSubCategoryLblColor = Color.WHITE;

                if (json.has("MediaGridSubCategoryRightArrowIsWhite"))
                    mediaGridSubCategoryRightArrowIsWhite = json.getString("MediaGridSubCategoryRightArrowIsWhite").equals("YES");
                else
                    mediaGridSubCategoryRightArrowIsWhite = true;

                if (json.has("MediaGridShareButtonBorderColor"))
                    mediaGridShareButtonBorderColor = Color.parseColor(json.getString("MediaGridShareButtonBorderColor"));
                else
                    mediaGridShareButtonBorderColor = Color.WHITE;

                if (json.has("MediaGridMediaTitleColor"))
                    mediaGridMediaTitleColor = Color.parseColor(json.getString("MediaGridMediaTitleColor"));
                else
                    mediaGridMediaTitleColor = appListColor;


                if (json.has("MediaGridPostShareBackgroundColor"))
                    mediaGridPostShareBackgroundColor = Color.parseColor(json.getString("MediaGridPostShareBackgroundColor"));
                else
                    mediaGridPostShareBackgroundColor = Color.WHITE;
                if (json.has("MediaGridPostShareLblColor"))
                    mediaGridPostShareLblColor = Color.parseColor(json.getString("MediaGridPostShareLblColor"));
                else
                    mediaGridPostShareLblColor = appListColor;
                if (json.has("MediaGridPostShareDisableLblColor"))
                    mediaGridPostShareDisableLblColor = Color.parseColor(json.getString("MediaGridPostShareDisableLblColor"));
                else
                    mediaGridPostShareDisableLblColor = appListDisableColor;


                if (json.has("MediaGridPostShareIsWhite"))
                    mediaGridPostShareIsWhite = json.getString("MediaGridPostShareIsWhite").equals("YES");
                else
                    mediaGridPostShareIsWhite = false;


                // Each font name goes through the same steps. addFontFileExt adds ".ttf" or ".otf"
                // when such an asset exists, then Typeface.createFromAsset checks that the file
                // loads, and a failure falls back to the string resource. For example, "Body" with
                // Body.otf in the asset root becomes "Body.otf".
                if (json.has("AppFont")) {
                    appFont = json.getString("AppFont");
                    appFont = addFontFileExt(appFont);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), appFont);
                        if (typeFace == null)
                            appFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    } catch (Exception ex) {
                        appFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    }
                } else
                    appFont = cxt.getResources().getString(R.string.AppDefaultFont);


                if (json.has("AppFontBold")) {
                    appFontBold = json.getString("AppFontBold");
                    appFontBold = addFontFileExt(appFontBold);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), appFontBold);
                        if (typeFace == null)
                            appFontBold = cxt.getResources().getString(R.string.AppDefaultFontBold);
                    } catch (Exception ex) {
                        appFontBold = cxt.getResources().getString(R.string.AppDefaultFontBold);
                    }
                } else
                    appFontBold = cxt.getResources().getString(R.string.AppDefaultFontBold);

                if (json.has("AppFontBoldItalic")) {
                    appFontBoldItalic = json.getString("AppFontBoldItalic");
                    appFontBoldItalic = addFontFileExt(appFontBoldItalic);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), appFontBoldItalic);
                        if (typeFace == null)
                            appFontBoldItalic = cxt.getResources().getString(R.string.AppDefaultFontBoldItalic);
                    } catch (Exception ex) {
                        appFontBoldItalic = cxt.getResources().getString(R.string.AppDefaultFontBoldItalic);
                    }
                } else
                    appFontBoldItalic = cxt.getResources().getString(R.string.AppDefaultFontBoldItalic);

                if (json.has("AppFontItalic")) {
                    appFontItalic = json.getString("AppFontItalic");
                    appFontItalic = addFontFileExt(appFontItalic);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), appFontItalic);
                        if (typeFace == null)
                            appFontItalic = cxt.getResources().getString(R.string.AppDefaultFontItalic);
                    } catch (Exception ex) {
                        appFontItalic = cxt.getResources().getString(R.string.AppDefaultFontItalic);
                    }
                } else
                    appFontItalic = cxt.getResources().getString(R.string.AppDefaultFontItalic);


                if (json.has("MediaGridCategoryFont")) {
                    mediaGridCategoryFont = json.getString("MediaGridCategoryFont");
                    mediaGridCategoryFont = addFontFileExt(mediaGridCategoryFont);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), mediaGridCategoryFont);
                        if (typeFace == null)
                            mediaGridCategoryFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    } catch (Exception ex) {
                        mediaGridCategoryFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    }
                } else
                    mediaGridCategoryFont = cxt.getResources().getString(R.string.AppDefaultFont);


                if (json.has("MediaGridSubCategoryFont")) {
                    mediaGridSubCategoryFont = json.getString("MediaGridSubCategoryFont");
                    mediaGridSubCategoryFont = addFontFileExt(mediaGridSubCategoryFont);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), mediaGridSubCategoryFont);
                        if (typeFace == null)
                            mediaGridSubCategoryFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    } catch (Exception ex) {
                        mediaGridSubCategoryFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    }
                } else
                    mediaGridSubCategoryFont = cxt.getResources().getString(R.string.AppDefaultFont);


                if (json.has("MediaGridMediaTitleFont")) {
                    mediaGridMediaTitleFont = json.getString("MediaGridMediaTitleFont");
                    mediaGridMediaTitleFont = addFontFileExt(mediaGridMediaTitleFont);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), mediaGridMediaTitleFont);
                        if (typeFace == null)
                            mediaGridMediaTitleFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    } catch (Exception ex) {
                        mediaGridMediaTitleFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    }
                } else
                    mediaGridMediaTitleFont = cxt.getResources().getString(R.string.AppDefaultFont);

                // Font sizes fall back to 16, 16 and 12; getInt throws on a value it cannot read
                // as a number.
                if (json.has("MediaGridCategoryFontSize"))
                    mediaGridCategoryFontSize = json.getInt("MediaGridCategoryFontSize");
                else
                    mediaGridCategoryFontSize = 16;

                if (json.has("MediaGridSubCategoryFontSize"))
                    mediaGridSubCategoryFontSize = json.getInt("MediaGridSubCategoryFontSize");
                else
                    mediaGridSubCategoryFontSize = 16;

                if (json.has("MediaGridMediaTitleFontSize"))
                    mediaGridMediaTitleFontSize = json.getInt("MediaGridMediaTitleFontSize");
                else
                    mediaGridMediaTitleFontSize = 12;


                // Must follow the subcategory font and size blocks above, because it uses their
                // results. With a size of 16 the paint text size is 14 pixels, and the width of
                // the bounds of "A" at that size is stored. Any failure leaves 0.
                try {
                    Paint paint = new Paint();
                    Rect bounds = new Rect();
                    Typeface typeface = Typeface.createFromAsset(cxt.getAssets(), mediaGridSubCategoryFont);
                    paint.setTypeface(typeface);
                    paint.setTextSize(mediaGridSubCategoryFontSize.intValue() - 2);
                    paint.getTextBounds("A", 0, 1, bounds);
                    pixelsInSubCategory = bounds.width();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    pixelsInSubCategory = 0;
                }


                // Unlike the other fonts, a main view font that is missing or fails to load falls
                // back to appFontBold, which is already resolved above.
                if (json.has("MainViewFont")) {
                    mainViewFont = json.getString("MainViewFont");
                    mainViewFont = addFontFileExt(mainViewFont);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), mainViewFont);
                        if (typeFace == null)
                            mainViewFont = appFontBold;
                    } catch (Exception ex) {
                        mainViewFont = appFontBold;
                    }
                } else
                    mainViewFont = appFontBold;

                if (json.has("MainViewFontSize"))
                    mainViewFontSize = json.getInt("MainViewFontSize");
                else
                    mainViewFontSize = 16;

                if (json.has("MediaGridTitleUnderThumbnail"))
                    mediaGridTitleUnderThumbnail = json.getString("MediaGridTitleUnderThumbnail").equals("YES");
                else
                    mediaGridTitleUnderThumbnail = false;

                if (json.has("MediaGridRowAndroidHeight"))
                    mediaGridRowAndroidHeight = json.getInt("MediaGridRowAndroidHeight");
                else
                    mediaGridRowAndroidHeight = 0;

                if (json.has("MediaGridCategoryAndroidHeight"))
                    mediaGridCategoryAndroidHeight = json.getInt("MediaGridCategoryAndroidHeight");
                else
                    mediaGridCategoryAndroidHeight = 0;

                if (json.has("MediaGridSubCategoryAndroidHeight"))
                    mediaGridSubCategoryAndroidHeight = json.getInt("MediaGridSubCategoryAndroidHeight");
                else
                    mediaGridSubCategoryAndroidHeight = 0;


                 // Stored menus have their quotes escaped as "&quot;", and they are unescaped
                 // before parsing. replaceAll takes a regex, but "&quot;" contains no special
                 // characters.
                 if (json.has("AppMenus")) {
                    // new JSONObject throws on malformed menu text, which ends the load before the
                    // fields that follow.
                    String menuStr = json.getString("AppMenus");
                    menuStr = menuStr.replaceAll("&quot;", "\"");
                    appMenus = new JSONObject(menuStr);
                } else
                    appMenus = new JSONObject();

                // A numeric 1 sets the flag; any other number clears it.
                if (json.has("AppHideMenuLogout")) {
                    int hideMenuLogout = json.getInt("AppHideMenuLogout");
                    HideMenuLogout = hideMenuLogout == 1;
                } else
                    HideMenuLogout = false;
                // A white value is replaced with appListColor, the same as a missing key, so white
                // text is not used as the default text color.
                if (json.has("AppTextColor")) {
                    int color = Color.parseColor(json.getString("AppTextColor"));
                    if (color == Color.WHITE)
                        appDefaultTextColor = appListColor;
                    else
                        appDefaultTextColor = color;
                } else
                    appDefaultTextColor = appListColor;


                // Parsed again from the same key. The light-color and left-menu fallbacks below
                // use this value.
                if (json.has("AppDefaultColor")) {
                    appDefaultColor = Color.parseColor(json.getString("AppDefaultColor"));
                } else
                    appDefaultColor = Color.WHITE;

                // A missing dark color falls back to the ltGray6 color resource.
                // appNavigationFontColor falls back to this value further down, so this block must
                // stay above that one.
                if (json.has("AppDefaultColorDark")) {
                    appDefaultColorDark = Color.parseColor(json.getString("AppDefaultColorDark"));
                } else
                    appDefaultColorDark = ContextCompat.getColor(cxt, R.color.ltGray6);

                if (json.has("AppDefaultColorLight")) {
                    appDefaultColorLight = Color.parseColor(json.getString("AppDefaultColorLight"));
                } else
                    appDefaultColorLight = appDefaultColor;

                if (json.has("AppAccentColor")) {
                    appAccentColor = Color.parseColor(json.getString("AppAccentColor"));
                } else
                    appAccentColor = ContextCompat.getColor(cxt, R.color.ltGray6);

                if (json.has("AppTopToolbarColor")) {
                    appTopToolbarColor = Color.parseColor(json.getString("AppTopToolbarColor"));
                } else
                    appTopToolbarColor = Color.WHITE;

                if (json.has("AppMainViewLeftMenuColor")) {
                    appMainViewLeftMenuColor = Color.parseColor(json.getString("AppMainViewLeftMenuColor"));
                } else
                    appMainViewLeftMenuColor = appDefaultColor;

                // When the key is absent, the navigation font copies appFont. When the key is
                // present but the font fails to load, it falls back to the string resource
                // instead.
                if (json.has("AppNavigationFont")) {
                    appNavigationFont = json.getString("AppNavigationFont");
                    appNavigationFont = addFontFileExt(appNavigationFont);
                    try {
                        Typeface typeFace = Typeface.createFromAsset(cxt.getAssets(), appNavigationFont);
                        if (typeFace == null)
                            appNavigationFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    } catch (Exception ex) {
                        appNavigationFont = cxt.getResources().getString(R.string.AppDefaultFont);
                    }
                } else
                    appNavigationFont = appFont;

                if (json.has("AppNavigationFontSize"))
                    appNavigationFontSize = json.getInt("AppNavigationFontSize");
                else
                    appNavigationFontSize = 16;

                if (json.has("AppNavigationFontColor")) {
                    appNavigationFontColor = Color.parseColor(json.getString("AppNavigationFontColor"));
                }
                else
                {
                    appNavigationFontColor = appDefaultColorDark;
                }

                // Integer.parseInt throws on text such as "50%", which skips the remaining fields.
                // An empty string counts as 0.
                if (json.has("DarkModePercentage")) {
                    String darkModePercentageStr = json.getString("DarkModePercentage");
                    if(!darkModePercentageStr.isEmpty()) {
                        darkModePercentage = Integer.parseInt(darkModePercentageStr);
                    }
                    else {
                        darkModePercentage = 0;
                    }
                } else {
                    darkModePercentage = 0;
                }
                isDarkModeEnabled = darkModePercentage > 0;

                // By this point appDefaultTextColor has been updated from this JSON, so this
                // fallback uses the new value.
                if (json.has("MainViewGridColor")) {
                    mainViewGridColor = Color.parseColor(json.getString("MainViewGridColor"));
                }
                else
                {
                    if (appMainViewTextColor != 0) {
                        mainViewGridColor = appMainViewTextColor;
                    } else {
                        mainViewGridColor = appDefaultTextColor;
                    }
                }

                if (json.has("MainViewBottomBackgroundColor")) {
                    mainViewBottomBackgroundColor = Color.parseColor(json.getString("MainViewBottomBackgroundColor"));
                }
                else
                {
                    mainViewBottomBackgroundColor = Color.WHITE;
                }

                if (json.has("MainViewTopBackgroundColor")) {
                    mainViewTopBackgroundColor = Color.parseColor(json.getString("MainViewTopBackgroundColor"));
                }
                else
                {
                    mainViewTopBackgroundColor = Color.WHITE;
                }

        }  catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds the comparison form of the current branding. Colors become "#RRGGBB" with the alpha
     * byte dropped (0x803366CC becomes "#3366CC"), flags become "YES" or "NO", and text and ints
     * are stored as they are. Null text and font fields are omitted. For most colors, a 0 value
     * gets the same fallback initWithJson would use. As a side effect, the two alpha fields are
     * recomputed from appDefaultColor.
     */
    public static Map<String, Object> toMap() {

        Map<String, Object> data = new HashMap<String, Object>();
        // A null field is skipped rather than written, so areBrandingEqual does not compare that
        // key at all.
        if (apiHostRelease != null)
            data.put("ApiHostRelease", apiHostRelease);
        if (apiDistro != null)
            data.put("ApiDistro", apiDistro);
        if (aboutAppName != null)
            data.put("AboutAppName", aboutAppName);
        if (appPackage != null)
            data.put("AndroidAppPackage", appPackage);
        if (appleAppStoreId != null)
            data.put("AppleAppStoreId", appleAppStoreId);

        //UseForgetPassword
        if (USE_FORGET_PASSWORD)
            data.put("UseForgetPassword", "YES");
        else
            data.put("UseForgetPassword", "NO");

        if (ShowMainViewLines)
            data.put("ShowMainViewLines", "YES");
        else
            data.put("ShowMainViewLines", "NO");

        if (backgroundImgBaseUrl != null)
            data.put("BackgroundImageBaseUrl", backgroundImgBaseUrl);

        if (bannerImageBaseUrl != null)
            data.put("BannerImageBaseUrl", bannerImageBaseUrl);
        if (appLogoMain != null && !appLogoMain.isEmpty())
            data.put("AppLogoMain", appLogoMain);
        if (appLogoLowerBackground != null && !appLogoLowerBackground.isEmpty())
            data.put("AppLogoLowerBackground", appLogoLowerBackground);
        if (appLogoLowerBackgroundLogin != null && !appLogoLowerBackgroundLogin.isEmpty())
            data.put("AppLogoLowerBackgroundLogin", appLogoLowerBackgroundLogin);


        // Stored as an Integer; areBrandingEqual converts it to decimal text before comparing.
        data.put("AlertIconTopMargin", alertIconTopMargin);
        // "%06X" prints six uppercase hex digits of the low 24 bits, so transparency is lost:
        // 0x193366CC and 0xFF3366CC both give "#3366CC".
        data.put("AppDefaultColor", String.format("#%06X", (0xFFFFFF & appDefaultColor)));
        data.put("AppDefaultColorDark", String.format("#%06X", (0xFFFFFF & appDefaultColorDark)));
        data.put("AppMainViewLeftMenuColor", String.format("#%06X", (0xFFFFFF & appMainViewLeftMenuColor)));
        data.put("AppDefaultColorLight", String.format("#%06X", (0xFFFFFF & appDefaultColorLight)));
        data.put("AppAccentColor", String.format("#%06X", (0xFFFFFF & appAccentColor)));
        data.put("AppTopToolbarColor", String.format("#%06X", (0xFFFFFF & appTopToolbarColor)));
        data.put("AndroidMainVIewBottomBackgroundColor", String.format("#%06X", (0xFFFFFF & mainVIewBottomBackgroundColor)));
        data.put("MainViewColor", String.format("#%06X", (0xFFFFFF & mainViewColor)));
        data.put("AndroidMainViewBackgroundColor", String.format("#%06X", (0xFFFFFF & mainViewBackgroundColor)));

        // Written even when null, unlike the text fields above.
        data.put("ModDateTime", modDateTime);

        // Writing these fields here means that calling toMap also refreshes them. With the alpha
        // removed, their hex forms equal the AppDefaultColor entry.
        appDefaultColorAlpha10 = ColorUtils.setAlphaComponent(appDefaultColor, 25);
        data.put("AppDefaultColorAlpha10", String.format("#%06X", (0xFFFFFF & appDefaultColorAlpha10)));
        appDefaultColorAlpha50 = ColorUtils.setAlphaComponent(appDefaultColor, 128);
        data.put("AppDefaultColorAlpha50", String.format("#%06X", (0xFFFFFF & appDefaultColorAlpha50)));


        if (appColorIsWhite)
            data.put("AppColorIsWhite", "YES");
        else
            data.put("AppColorIsWhite", "NO");

        data.put("UseLoginBackgroundView", UseLoginBackgroundView ? "YES" : "NO");

        data.put("AppTextColor", String.format("#%06X", (0xFFFFFF & appDefaultTextColor)));
        data.put("MediaSectionBackgroundColor", String.format("#%06X", (0xFFFFFF & mediaSectionHeaderBgColor)));
        data.put("MediaSectionTypeLblBackgroundColor", String.format("#%06X", (0xFFFFFF & mediaSectionTypeTextColor)));

        // A 0 color counts as unset; for this key the fallback is 0 itself, written as "#000000".
        if (mainViewGridColor != 0) {
            data.put("MainViewGridColor", String.format("#%06X", (0xFFFFFF & mainViewGridColor)));
        } else {
            data.put("MainViewGridColor", String.format("#%06X", (0xFFFFFF & 0)));
        }

        if (mainViewBottomBackgroundColor != 0) {
            data.put("MainViewBottomBackgroundColor", String.format("#%06X", (0xFFFFFF & mainViewBottomBackgroundColor)));
        } else {
            data.put("MainViewBottomBackgroundColor", String.format("#%06X", (0xFFFFFF & Color.WHITE)));
        }

        if (mainViewTopBackgroundColor != 0) {
            data.put("MainViewTopBackgroundColor", String.format("#%06X", (0xFFFFFF & mainViewTopBackgroundColor)));
        } else {
            data.put("MainViewTopBackgroundColor", String.format("#%06X", (0xFFFFFF &Color. WHITE)));
        }

        // A zero main view text color is written as appDefaultTextColor, the same fallback
        // initWithJson uses for the menu and grid colors.
        if (appMainViewTextColor != 0) {
            data.put("AppMainViewTextColor", String.format("#%06X", (0xFFFFFF & appMainViewTextColor)));
        } else {
            data.put("AppMainViewTextColor", String.format("#%06X", (0xFFFFFF & appDefaultTextColor)));
        }

        // The fallback here is appMainViewTextColor, which can itself be 0 and then gives
        // "#000000".
        if (AppMainViewTopMenuTextColor != 0) {
            data.put("AppMainViewTopMenuTextColor", String.format("#%06X", (0xFFFFFF & AppMainViewTopMenuTextColor)));
        } else {
            data.put("AppMainViewTopMenuTextColor", String.format("#%06X", (0xFFFFFF & appMainViewTextColor)));
        }

        if (AppMainViewBottomMenuTextColor != 0) {
            data.put("AppMainViewBottomMenuTextColor", String.format("#%06X", (0xFFFFFF & AppMainViewBottomMenuTextColor)));
        } else {
            data.put("AppMainViewBottomMenuTextColor", String.format("#%06X", (0xFFFFFF & appMainViewTextColor)));
        }

        if (mediaGridDropDownBackgroundColor != 0) {
            data.put("MediaGridDropDownBackgoundColor", String.format("#%06X", (0xFFFFFF & mediaGridDropDownBackgroundColor)));
        } else {
            data.put("MediaGridDropDownBackgoundColor", String.format("#%06X", (0xFFFFFF & Color.WHITE)));
        }

        if (mediaGridDropDownLblColor != 0) {
            data.put("MediaGridDropDownLblColor", String.format("#%06X", (0xFFFFFF & mediaGridDropDownLblColor)));
        } else {
            data.put("MediaGridDropDownLblColor", String.format("#%06X", (0xFFFFFF & appListColor)));
        }

        if (mediaGridDropDownIndicatorIsWhite)
            data.put("MediaGridDropDownIndicatorIsWhite", "YES");
        else
            data.put("MediaGridDropDownIndicatorIsWhite", "NO");

        if (mediaGridCategoryBackgroundColor != 0) {
            data.put("MediaGridCategoryBackgroundColor", String.format("#%06X", (0xFFFFFF & mediaGridCategoryBackgroundColor)));
        } else {
            data.put("MediaGridCategoryBackgroundColor", String.format("#%06X", (0xFFFFFF & appDefaultColor)));
        }

        if (mediaGridCategoryLblColor != 0) {
            data.put("MediaGridCategoryLblColor", String.format("#%06X", (0xFFFFFF & mediaGridCategoryLblColor)));
        } else {
            data.put("MediaGridCategoryLblColor", String.format("#%06X", (0xFFFFFF & Color.WHITE)));
        }

        if (mediaGridSubCategoryBackgroundColor != 0) {
            data.put("MediaGridSubCategoryBackgroundColor", String.format("#%06X", (0xFFFFFF & mediaGridSubCategoryBackgroundColor)));
        } else {
            data.put("MediaGridSubCategoryBackgroundColor", String.format("#%06X", (0xFFFFFF & mediaSectionHeaderBgColor)));
        }


        if (mediaGridSubCategoryLblColor != 0) {
            data.put("MediaGridSubCategoryLblColor", String.format("#%06X", (0xFFFFFF & mediaGridSubCategoryLblColor)));
        } else {
            data.put("MediaGridSubCategoryLblColor", String.format("#%06X", (0xFFFFFF & Color.WHITE)));
        }

        if (mediaGridSubCategoryRightArrowIsWhite)
            data.put("MediaGridSubCategoryRightArrowIsWhite", "YES");
        else
            data.put("MediaGridSubCategoryRightArrowIsWhite", "NO");


        if (mediaGridShareButtonBorderColor != 0) {
            data.put("MediaGridShareButtonBorderColor", String.format("#%06X", (0xFFFFFF & mediaGridShareButtonBorderColor)));
        } else {
            data.put("MediaGridShareButtonBorderColor", String.format("#%06X", (0xFFFFFF & Color.WHITE)));
        }

        if (mediaGridMediaTitleColor != 0) {
            data.put("MediaGridMediaTitleColor", String.format("#%06X", (0xFFFFFF & mediaGridMediaTitleColor)));
        } else {
            data.put("MediaGridMediaTitleColor", String.format("#%06X", (0xFFFFFF & appListColor)));
        }

        if (appFont != null)
            data.put("AppFont", appFont);
        if (appFontBold != null)
            data.put("AppFontBold", appFontBold);
        if (appFontBoldItalic != null)
            data.put("AppFontBoldItalic", appFontBoldItalic);
        if (appFontItalic != null)
            data.put("AppFontItalic", appFontItalic);
        if (mediaGridCategoryFont != null)
            data.put("MediaGridCategoryFont", mediaGridCategoryFont);
        if (mediaGridSubCategoryFont != null)
            data.put("MediaGridSubCategoryFont", mediaGridSubCategoryFont);
        if (mediaGridMediaTitleFont != null)
            data.put("MediaGridMediaTitleFont", mediaGridMediaTitleFont);

        // Sizes go in as numbers; areBrandingEqual turns them into text before comparing.
        if (mediaGridCategoryFontSize != null)
            data.put("MediaGridCategoryFontSize", mediaGridCategoryFontSize);

        if (mediaGridSubCategoryFontSize != null)
            data.put("MediaGridSubCategoryFontSize", mediaGridSubCategoryFontSize);
        if (mediaGridMediaTitleFontSize != null)
            data.put("MediaGridMediaTitleFontSize", mediaGridMediaTitleFontSize);

        if (mainViewFont != null)
            data.put("MainViewFont", mainViewFont);

        // A zero main view size is written as 16, the same default initWithJson uses.
        if (mainViewFontSize != 0) {
            data.put("MainViewFontSize", mainViewFontSize);
        } else {
            data.put("MainViewFontSize", 16);
        }
        if (mediaGridTitleUnderThumbnail)
            data.put("MediaGridTitleUnderThumbnail", "YES");
        else
            data.put("MediaGridTitleUnderThumbnail", "NO");

        if (mediaGridRowAndroidHeight != null)
            data.put("MediaGridRowAndroidHeight", mediaGridRowAndroidHeight);
        if (mediaGridCategoryAndroidHeight != null)
            data.put("MediaGridCategoryAndroidHeight", mediaGridCategoryAndroidHeight);
        if (mediaGridSubCategoryAndroidHeight != null)
            data.put("MediaGridSubCategoryAndroidHeight", mediaGridSubCategoryAndroidHeight);

        // Stored as the JSONObject itself. areBrandingEqual compares its toString output with the
        // parsed incoming value.
        if (strings != null)
            data.put("Strings", strings);

        // Menus are stored as text, and areBrandingEqual parses both sides with Gson before
        // comparing them.
        if (appMenus != null)
            data.put("AppMenus", appMenus.toString());


        if (mediaGridPostShareBackgroundColor != 0) {
            data.put("MediaGridPostShareBackgroundColor", String.format("#%06X", (0xFFFFFF & mediaGridPostShareBackgroundColor)));
        } else {
            data.put("MediaGridPostShareBackgroundColor", String.format("#%06X", (0xFFFFFF & Color.WHITE)));
        }
        if (mediaGridPostShareLblColor != 0) {
            data.put("MediaGridPostShareLblColor", String.format("#%06X", (0xFFFFFF & mediaGridPostShareLblColor)));
        } else {
            data.put("MediaGridPostShareLblColor", String.format("#%06X", (0xFFFFFF & appListColor)));
        }
        if (mediaGridPostShareDisableLblColor != 0) {
            data.put("MediaGridPostShareDisableLblColor", String.format("#%06X", (0xFFFFFF & mediaGridPostShareDisableLblColor)));
        } else {
            data.put("MediaGridPostShareDisableLblColor", String.format("#%06X", (0xFFFFFF & appListDisableColor)));
        }

        if (mediaGridPostShareIsWhite)
            data.put("MediaGridPostShareIsWhite", "YES");
        else
            data.put("MediaGridPostShareIsWhite", "NO");

        // Written as YES/NO text under "HideMenuLogout", while initWithJson reads the flag as a
        // number from "AppHideMenuLogout". areBrandingEqual checks this entry only when the
        // incoming JSON has a "HideMenuLogout" key.
        if (HideMenuLogout)
            data.put("HideMenuLogout", "YES");
        else
            data.put("HideMenuLogout", "NO");

        if(appNavigationFont != null)
        {
            data.put("AppNavigationFont", appNavigationFont);
        }

        // A zero size and a zero dark-mode percentage are left out, so they take part in
        // comparison only when non-zero.
        if(appNavigationFontSize != 0)
        {
            data.put("AppNavigationFontSize", appNavigationFontSize);
        }

        // -1 is the int value of Color.WHITE, so a white navigation color is left out. The color
        // is written as a hex string.
        if(appNavigationFontColor != -1)
        {
            data.put("AppNavigationFontColor", String.format("#%06X", (0xFFFFFF & appNavigationFontColor)));
        }
        if(darkModePercentage != 0)
        {
            data.put("DarkModePercentage", darkModePercentage);
        }

        return data;
    }

    /**
     * Reads a plist-style XML resource of key, string and dict elements into a LinkedHashMap, in
     * document order. The first dict is the root; a dict under it becomes a nested map, and a dict
     * inside that becomes a second level. For example, a root holding key A with string x and key
     * B with a dict containing key C and string y gives {A: "x", B: {C: "y"}}. The method returns
     * null when parsing throws.
     */
    public static Map<String, Object> getHashMapResource(Context context, int hashMapResId) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();

        XmlResourceParser parser = context.getResources().getXml(hashMapResId);
        try {
            int eventType = parser.getEventType();
            // values go into the nested dict when one is open, otherwise into the root map
            Map<String, Object> innerDict = null;
            String key = null;
            Map<String, Object> outerDict = null;
            // The outermost dict only clears this flag and creates no map, so top-level pairs go
            // straight into map.
            boolean isRoot = true;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG || eventType == XmlResourceParser.END_TAG) {
                    // End tags get a leading slash so that a closing dict can be told apart from
                    // an opening one.
                    String name = eventType == XmlResourceParser.END_TAG ? "/" + parser.getName() : parser.getName();

                    if (name.equals("key")) {
                        parser.getAttributeValue(null, "key");
                        // nextText reads the element's text and leaves the parser on its end tag.
                        // The next() at the bottom of the loop then steps past that tag, so "/key"
                        // and "/string" never reach these branches.
                        key = parser.nextText();
                        if (key == null) {
                            parser.close();
                            return null;
                        }
                    } else if (name.equals("string")) {
                        String value = parser.nextText();
                        if (innerDict != null) {
                            innerDict.put(key, value);
                        } else if (outerDict != null) {
                            outerDict.put(key, value);
                        } else {
                            map.put(key, value);
                        }
                        // Clearing the key ties each key element to the next value only.
                        key = null;
                    } else if (name.equals("dict")) {
                        // Nesting is tracked by which maps are open, not by depth. While outerDict
                        // is open, any further dict becomes innerDict and replaces the previous
                        // one.
                        if (isRoot) {
                            isRoot = false;
                        } else if (outerDict != null) {
                            innerDict = new HashMap<String, Object>();
                            outerDict.put(key, innerDict);
                        } else {
                            outerDict = new HashMap<String, Object>();
                            map.put(key, outerDict);
                        }
                    } else if (name.equals("/dict")) {
                        if (innerDict != null) {
                            innerDict = null;
                        } else {
                            outerDict = null;
                        }
                    }
                }
                eventType = parser.next();
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The parser is closed on every exit, including the null returns.
            parser.close();
        }
    }

    /**
     * Compares the current fields, through toMap, with incoming branding JSON. Only keys present
     * on both sides are checked, so keys missing from the JSON never cause a mismatch. Any
     * exception also yields false, including a ClassCastException when the JSON holds a number
     * where text is expected.
     */
    public static boolean areBrandingEqual(Context cxt, JSONObject json) {
        if (json == null)
            return false;

        try {
            Map<String, Object> map = toMap();
            if (map == null)
                return false;

            // This check runs before the field loop, so a date change clears cached images through
            // LocalBroadcastManager even when every other value matches.
            if ((map.containsKey("ModDateTime"))) {
                if (json.has("ModDateTime")) {
                    if (!map.get("ModDateTime").equals(json.get("ModDateTime"))) {
                        Intent intent = new Intent("IMAGE_CACHE_CLEAR");
                        LocalBroadcastManager.getInstance(cxt).sendBroadcast(intent);
                        return false;
                    }
                }
            }

            Set<Map.Entry<String, Object>> kv = map.entrySet();
            Iterator<Map.Entry<String, Object>> iterator = kv.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                Object bJsonValue = null;
                if (json.has(key)) {
                    bJsonValue = json.get(key);
                    if (bJsonValue == null)
                        return false;

                    // Integer entries such as sizes and margins become decimal text (16 becomes
                    // "16") so that the text comparison below can handle them.
                    if (value instanceof Integer)
                        value = Integer.toString((int) value);

                    // Menus are compared as parsed maps, so key order and whitespace do not count.
                    // As in initWithJson, the incoming text is unescaped from "&quot;" first.
                    if (key.equals("AppMenus")) {
                        // Both menu texts are parsed into maps, so key order and spacing do not
                        // affect the result. Gson reads untyped JSON numbers as Double on both
                        // sides.
                        Gson gson = new Gson();
                        String aMenu = (String) value;
                        Map<String, Object> aStatus = gson.fromJson(aMenu, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        String bMenu = (String) bJsonValue;
                        // replace, unlike replaceAll, matches the text literally.
                        bMenu = bMenu.replace("&quot;", "\"");
                        Map<String, Object> bStatus = gson.fromJson(bMenu, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        if (!aStatus.equals(bStatus))
                            return false;
                    } else if (key.equals("Strings")) {
                        // Here value is the stored JSONObject. The incoming text is parsed, and
                        // the two are compared through their JSONObject.toString output.
                        String bFont = (String) bJsonValue;
                        bFont = bFont.replace("&quot;", "\"");
                        JSONObject f = new JSONObject(bFont);
                        if (!value.toString().equals(f.toString()))
                            return false;
                    } else if (!((String) value).toUpperCase().equals(((String) bJsonValue).toUpperCase())) {
                        // A mismatch is tolerated in two cases: when the key is ApiHostRelease and
                        // the stored value contains "staging", or, for any key, when the stored
                        // value contains "prod-clone". This mirrors initWithJson keeping such a
                        // host.
                        if (!((key.equals("ApiHostRelease") && ((String) value).contains("staging")) || ((String) value).contains("prod-clone")))
                            return false;
                        else
                            continue;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when a non-empty menu object and a non-empty about-app name are loaded. Both come
     * from initWithJson, and init's XML path sets neither.
     */
    public static boolean brandingExists() {
        if (appMenus == null)
            return false;
        if (appMenus.length() == 0)
            return false;

        if (aboutAppName == null || aboutAppName.isEmpty())
            return false;

        return true;
    }

    /**
     * Root asset file names filled by init. It stays null until init runs, so init must come
     * before any call to addFontFileExt.
     */
    public static List<String> assetFiles;

    /**
     * Returns name + ".ttf" if that asset exists, otherwise name + ".otf" if that exists,
     * otherwise the name unchanged. If both "Body.ttf" and "Body.otf" exist, "Body" becomes
     * "Body.ttf".
     */
    public static String addFontFileExt(String fontName) {

        String ttfName = fontName+".ttf";
        String otfName = fontName+".otf";
        if(assetFiles.contains(ttfName)) {
            return ttfName;
        }
        if(assetFiles.contains(otfName)) {
            return otfName;
        }
        return fontName;
    }


}
