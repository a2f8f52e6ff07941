/*
 * Resolves display strings, first from the JSON in Branding.strings, keyed by entry name and then
 * by language code, with "en" as the fallback language. The int overload falls back further to the
 * app's own string resource. The two key overloads fall back to an empty string instead.
 */
package com.pridalor.nm.util;

import android.content.Context;

import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;

import org.json.JSONObject;

public class LocStringUtil {

    /**
     * A null context returns an empty string at once. Any exception while resolving also ends in
     * an empty string.
     */
    public static String getString(Context context, int resourceId){
        String result = "";

        if(context == null){
            return "";
        }

        try {
            if(Branding.strings != null){
                // Looks up the resource's entry name, so that R.string.OK_LBL_TAG is looked up in
                // Branding.strings as "OK_LBL_TAG".
                String entryName = context.getResources().getResourceEntryName(resourceId);

                if(Branding.strings.has(entryName)){
                    try {
                        JSONObject json = Branding.strings.getJSONObject(entryName);
                        String lang = Lib.getLanguage();
                        // Converts Android-style region codes to the JSON keys. "zh-rCN" is looked
                        // up as "zh-Hans" and "zh-rTW" as "zh-Hant".
                        if(lang.equals("zh-rCN")){
                            lang = "zh-Hans";
                        }
                        if(lang.equals("zh-rTW")){
                            lang = "zh-Hant";
                        }
                        if(json.has(lang)){
                            return json.getString(lang);
                        }
                        else if(json.has("en")){
                            return json.getString("en");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            // This line is reached when Branding.strings is null, lacks the entry, has neither the
            // language nor "en", or fails to parse.
            result = context.getString(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Unlike the int overload, there is no zh mapping and no resource fallback. "zh-rCN" is looked
     * up literally, and a miss gives "".
     */
    public static String getString(String key){
        String result = "";

        if(Branding.strings != null){
            if(Branding.strings.has(key)){
                try {
                    JSONObject json = Branding.strings.getJSONObject(key);
                    String lang = Lib.getLanguage();

                    if(json.has(lang)){
                        return json.getString(lang);
                    }
                    else if(json.has("en")){
                        return json.getString("en");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return result;
    }

    /**
     * Get String resource for key from Branding.strings.
     *
     * @param strictLanguage if TRUE it will not default to "en", if no resource found for current language.
     */
    public static String getString(String key, boolean strictLanguage){
        // When strictLanguage is true, a missing current-language entry returns "" even when an
        // "en" entry exists.
        String result = "";

        if(Branding.strings != null){
            if(Branding.strings.has(key)){
                try {
                    JSONObject json = Branding.strings.getJSONObject(key);
                    String lang = Lib.getLanguage();

                    if(json.has(lang)){
                        return json.getString(lang);
                    }
                    else if(!strictLanguage && json.has("en")){
                        return json.getString("en");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return result;
    }
}
