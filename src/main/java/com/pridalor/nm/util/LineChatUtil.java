/*
 * Opens the app that Lib finds for send method 5, using the package name exists() keeps in a
 * static field. Without a successful earlier exists() call, sendMessage() does nothing.
 */
package com.pridalor.nm.util;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.libs.Lib;

public class LineChatUtil {
    private static String url;
    public static boolean exists(FragmentActivity activity) {
        // A later call that finds nothing sets the field back to null and disables sending.
        url = Lib.isAppInstalled(activity, 5);
        return url != null;
    }

    /**
     * Opens the app; callers put the text on the clipboard first.
     */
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
