/*
 * Checks whether a particular app is installed through Lib.isAppInstalled and launches it by
 * package name. exists must be called before sendMessage, since it stores the package name in a
 * static field that sendMessage reads; until then sendMessage does nothing.
 */
package com.pridalor.nm.util;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.libs.Lib;

public class FacebookMessengerUtil {
    private static String url;
    public static boolean exists(FragmentActivity activity) {
        url = Lib.isAppInstalled(activity, 4);
        return url != null;
    }

    public static void sendMessage(FragmentActivity activity, String text) {
        if (url != null) {
            try {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(url);
                if (intent != null) {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
