/*
 * Builds a mailto: ACTION_SENDTO intent, so only mail apps can answer it, fills recipients,
 * subject and body, and starts it; any failure, including no app to handle it, is printed and
 * ignored.
 */
package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends through the device's own mail app, as opposed to the e-mail the server sends.
 */
public class EmailUtil {
    public static void sendMessageOther(Activity activity, String toAddress, String subject, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            if (toAddress != null && !toAddress.isEmpty()) {
                // Splits on commas or semicolons with any surrounding spaces, so "x , y;z" gives
                // three recipients; a null or empty address leaves the recipients to the user.
                intent.putExtra(Intent.EXTRA_EMAIL, toAddress.split("\\s*[,;]\\s*"));
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
