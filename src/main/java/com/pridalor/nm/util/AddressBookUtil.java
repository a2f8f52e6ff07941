package com.pridalor.nm.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

/**
 * Opens the contact picker. The picked contact comes back to StartupActivity with request code
 * 12345. Without READ_CONTACTS the permission is asked for first; once granted, the caller opens
 * the picker again.
 */
public class AddressBookUtil {
    private static final int REQUEST_PICK_CONTACT = 12345;

    public static void open(Activity activity) {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.get(activity, Manifest.permission.READ_CONTACTS);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            activity.startActivityForResult(intent, REQUEST_PICK_CONTACT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
