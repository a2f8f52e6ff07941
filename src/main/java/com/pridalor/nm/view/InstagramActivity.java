/*
 * Prepares a picture or video file for sharing to Instagram, driven by the launch extras. With a
 * not-allowed message it only shows that message. Otherwise it checks external storage and the
 * write permission, shows an optional instructions dialog, and then starts a download through
 * InstagramUtil behind a progress indicator. Two local broadcasts steer the flow: one announcing
 * that Instagram started finishes the activity, and one announcing a granted permission resumes at
 * the instructions dialog. The posting flag tells the dialog's dismiss listener whether the user
 * continued or backed out, in which case the activity finishes.
 */
package com.pridalor.nm.view;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.InstagramUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.PermissionUtil;

public class InstagramActivity extends AppCompatActivity {

    /**
     * Message text from the caller; when present, it replaces the whole sharing flow.
     */
    private String instagramNotAllowed;
    /**
     * The permission receiver is registered only when the permission is still missing, so this
     * flag makes onDestroy unregister it only in that case.
     */
    private boolean isOnPermissionGrantedRegistered = false;
    private String instagramFileName = null;
    private InstagramUtil.InstagramType type = null;
    /**
     * Set false before the instructions dialog is shown and true when its button is pressed; the
     * dismiss listener finishes the activity only while it is false.
     */
    private boolean posting;

    /**
     * Finishes this activity when the MSG_INSTAGRAM_ACTIVITY_STARTED local broadcast arrives; it
     * stays registered from onCreate until onDestroy whenever a file name was given.
     */
    private BroadcastReceiver onInstagramStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context localContext, Intent callerIntent) {
            finish();
        }
    };

    private BroadcastReceiver onPermissionGranted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context localContext, Intent callerIntent) {
            // The extra carries an array of permission names. The flow continues only if
            // write-storage is among them, and the dialog would be shown once per matching entry.
            if (callerIntent.hasExtra("MSG_PERMISSION_NAME")) {
                String[] permissionName = callerIntent.getStringArrayExtra("MSG_PERMISSION_NAME");

                for (String name : permissionName) {
                    if (name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        onShowDialogForInstructions();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every API level except Android 8.0 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The not-allowed extra wins over any file extras, and no receivers are registered on
            // that path.
            if (extras.containsKey("INSTAGRAM_NOT_ALLOWED")) {
                instagramNotAllowed = extras.getString("INSTAGRAM_NOT_ALLOWED");
                onShowDialogInstagramNotAllowed();
            } else {
                // The picture extra is checked first, so if both extras are present the picture is
                // shared.
                if (extras.containsKey("INSTAGRAM_GRAPHIC_FILENAME")) {
                    instagramFileName = getIntent().getStringExtra("INSTAGRAM_GRAPHIC_FILENAME");
                    type = InstagramUtil.InstagramType.PICTURE;
                } else if (extras.containsKey("INSTAGRAM_VIDEO_FILENAME")) {
                    instagramFileName = getIntent().getStringExtra("INSTAGRAM_VIDEO_FILENAME");
                    type = InstagramUtil.InstagramType.VIDEO;
                }

                if (instagramFileName != null) {
                    // The started receiver is registered before any dialog appears, so the
                    // broadcast finishes the activity whenever it arrives during the later steps.
                    IntentFilter filter = new IntentFilter("MSG_INSTAGRAM_ACTIVITY_STARTED");
                    LocalBroadcastManager.getInstance(this).registerReceiver(onInstagramStarted, filter);

                    // Storage is checked before the permission. Missing storage ends the flow with
                    // a message, a missing permission defers the instructions until the granted
                    // broadcast, and otherwise the instructions show at once.
                    if(!Lib.isSDCardPresent()) {
                        onShowDialogForMissingExternalStorage();
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        IntentFilter intentFilter = new IntentFilter("MSG_PERMISSION_GRANTED");
                        LocalBroadcastManager.getInstance(this).registerReceiver(onPermissionGranted, intentFilter);
                        isOnPermissionGrantedRegistered = true;

                        // After this request, the flow resumes only if a MSG_PERMISSION_GRANTED
                        // broadcast naming write-storage arrives.
                        PermissionUtil.get(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        onShowDialogForInstructions();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the registration in onCreate, where the started receiver is registered only when
        // a file name was set.
        if (instagramFileName != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onInstagramStarted);

            if (isOnPermissionGrantedRegistered) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(onPermissionGranted);
                isOnPermissionGrantedRegistered = false;
            }
        }
    }

    private void onShowDialogInstagramNotAllowed() {
        Lib.ShowAlertDialog(this,
                null,
                instagramNotAllowed,
                LocStringUtil.getString(this, R.string.OK_LBL_TAG),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Dialog) v.getTag()).dismiss();
                        // Closes the message and the activity together.
                        finish();
                    }
                });
    }

    private void onShowDialogForMissingExternalStorage() {
        Lib.ShowAlertDialog(this, "",
                LocStringUtil.getString(this, R.string.INSTAGRAM_NO_EXTERNAL_STORAGE),
                LocStringUtil.getString(this, R.string.OK_LBL_TAG),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming ends the activity.
                        finish();
                    }
                });
    }

    private void onShowDialogForInstructions() {
        // When the user has opted out of this dialog, the download starts straight away.
        if(!Globals.shareToInstagramDoNotShowDialogB) {
            posting = false;

            Lib.ShowAlertDialogWithCheckbox(
                    null,
                    this,
                    LocStringUtil.getString(this, R.string.POST_CONTINUE_TO_INSTAGRAM_ANDROID_MSG),
                    LocStringUtil.getString(this, R.string.DIALOG_DO_NOT_SHOW_AGAIN),
                    LocStringUtil.getString(this, R.string.OK_LBL_TAG),
                    null,
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Set before cancel(), because cancel also fires the dismiss listener,
                            // which must see that the user chose to continue and keep the activity
                            // open for the download.
                            posting = true;

                            Dialog dialog = (Dialog) v.getTag();

                            CheckBox cb = (CheckBox) dialog.findViewById(R.id.generalDialogMsgCB);

                            // The checkbox choice is saved through Globals, so later shares skip
                            // this dialog.
                            if (cb.isChecked()) {
                                Globals.setShareToInstagramDoNotShowDialog(InstagramActivity.this, true);
                            }

                            onCreateContinue();

                            dialog.cancel();

                        }
                    },
                    null,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal other than through the button, such as pressing back,
                            // ends the activity.
                            if(!InstagramActivity.this.posting) {
                                finish();
                            }
                        }
                    }
            );
        } else {
            onCreateContinue();
        }
    }

    public void onCreateContinue() {
        // Does nothing without a file name. Otherwise it shows a progress indicator and hands the
        // file name and its picture or video type to InstagramUtil.
        if(instagramFileName != null) {
            Lib.ShowProgress(this);
			
			InstagramUtil.downloadWithTransferUtility(this, instagramFileName, type);
        }
    }
}
