/*
 * Sends a text link through an ACTION_SEND intent, choosing between the installed share handlers
 * by package-name search. If no handler matches, or the intent cannot resolve, the user sees an
 * alert instead.
 */
package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;

import java.util.List;

public class ShareUtil {

    public static void shareToFacebook(Activity activity, String dynamicLink, String closeButtonKey){
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = activity.getPackageManager();
        // Lists every activity that accepts plain-text ACTION_SEND. Each match is counted and the
        // last one's package is remembered.
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        int count = 0;
        String packageName = "";
        if(!activityList.isEmpty()){
            String searchStr ="com.facebook.katana";
            for(ResolveInfo app : activityList) {
                // Matching is a lowercase substring test, so the package only has to contain the
                // search string.
                if ((app.activityInfo.packageName.toLowerCase().contains(searchStr))) {
                    packageName = app.activityInfo.packageName;
                    count++;
                }
            }
        }

        if(count == 0){
            Lib.ShowSimpleAlertDialog(activity,
                    LocStringUtil.getString(activity,R.string.FACEBOOK_NOT_INSTALLED_MSG));
        }
        else if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // The intent is pinned only when exactly one package matched. With several matches it
            // is left open to the system's resolution.
            if(count == 1){
                intent.setPackage(packageName);
            }
            intent.putExtra(Intent.EXTRA_TEXT, dynamicLink);
            // The share is started with request code 2, so its result comes back to the activity's
            // onActivityResult under that code.
            activity.startActivityForResult(intent, 2);
        }
        else {
            Lib.ShowSimpleAlertDialog(activity,
                    LocStringUtil.getString(activity,R.string.FACEBOOK_NOT_AVAILABLE_MSG));
        }
    }
}
