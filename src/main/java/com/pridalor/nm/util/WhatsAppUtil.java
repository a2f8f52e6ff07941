/*
 * Opens the app that Lib finds for send method 3, using the package name that exists() keeps in a
 * static field, so exists() must run before sendMessage(). A single phone number opens a chat link
 * inside that package; otherwise the app's launch screen opens.
 */
package com.pridalor.nm.util;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.libs.Lib;

public class WhatsAppUtil {
    private static String url;
    public static boolean exists(FragmentActivity activity) {
        url = Lib.isAppInstalled(activity, 3);
        return url != null;
    }

    /**
     * With a single phone number the chat with that number opens with the text filled in. With
     * none or several, the app just opens; callers put the text on the clipboard first.
     */
    public static void sendMessage(FragmentActivity activity, String text, String phoneNumbers) {
        if (url != null) {
            try {
                Intent intent = null;
                // Splits on commas or semicolons and the spaces around them: " +1 555, 666 " gives
                // two numbers, and a blank string gives one empty entry, so both cases open the
                // app plainly.
                String[] numbers = phoneNumbers == null ? new String[0] : phoneNumbers.trim().split("\\s*[,;]\\s*");
                if (numbers.length == 1 && !numbers[0].isEmpty()) {
                    // Keeps digits only: "+1 (555) 010-2000" becomes "15550102000".
                    String phone = numbers[0].replaceAll("[^0-9]", "");
                    Uri uri = Uri.parse("https://api.whatsapp.com/send").buildUpon()
                            .appendQueryParameter("phone", phone)
                            .appendQueryParameter("text", text)
                            .build();
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage(url);
                }
                // This is also used when no activity in that package handles the chat link.
                if (intent == null || intent.resolveActivity(activity.getPackageManager()) == null) {
                    intent = activity.getPackageManager().getLaunchIntentForPackage(url);
                }
                if (intent != null) {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
