/*
 * Requests runtime permissions through Dexter and reports the result for the whole set at once.
 * One overload posts a local broadcast, MSG_PERMISSION_GRANTED or MSG_PERMISSION_DENIED, with the
 * names under MSG_PERMISSION_NAME. The other calls a PermissionUtilListener. Both skip any
 * rationale UI and go straight on to the system prompt. The granted list is reported only when
 * every permission was granted. Otherwise only the denied names are sent.
 */
package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionUtil {

    /**
     * Broadcast variant: the result reaches only receivers registered with LocalBroadcastManager
     * for those actions in this process.
     */
    public static void get(final Activity activity, final String... permissions){

        Dexter.withContext(activity)
                .withPermissions(permissions)

                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            // In this branch every requested permission was granted, so the array
                            // lists all of them.
                            String[] granted = new String[report.getGrantedPermissionResponses().size()];
                            for(int i = 0; i < report.getGrantedPermissionResponses().size(); i++){
                                granted[i] = report.getGrantedPermissionResponses().get(i).getPermissionName();
                            }
                            Intent intent = new Intent("MSG_PERMISSION_GRANTED");
                            intent.putExtra("MSG_PERMISSION_NAME", granted);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                        else {
                            // In a mixed result only denials are reported. For example, requesting
                            // CAMERA and RECORD_AUDIO with only audio refused sends just the
                            // RECORD_AUDIO name, and CAMERA is not mentioned.
                            String[] denied = new String[report.getDeniedPermissionResponses().size()];
                            for(int i = 0; i < report.getDeniedPermissionResponses().size(); i++){
                                denied[i] = report.getDeniedPermissionResponses().get(i).getPermissionName();
                            }

                            Intent intent = new Intent("MSG_PERMISSION_DENIED");
                            intent.putExtra("MSG_PERMISSION_NAME", denied);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing without showing any explanation makes the system prompt
                        // appear again directly.
                        token.continuePermissionRequest();
                    }

                })
                .check();
    }

    public interface PermissionUtilListener{
        void onPermissionsGranted(String[] permissions);
        void onPermissionsDenied(String[] permissions);
    }

    /**
     * Check if needed permissions are granted, if not request them, notifying caller using interface.
     *
     * @param listener interface to notify caller of grant and denial.
     * @param permissions e.g. Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
     * Manifest.permission.CAMERA
     */
    public static void get(final Activity activity, final PermissionUtilListener listener, final String... permissions){

        // Listener variant with the same granted/denied rules as the broadcast one. Nothing is
        // sent anywhere else.
        Dexter.withContext(activity)
                .withPermissions(permissions)

                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            String[] granted = new String[report.getGrantedPermissionResponses().size()];
                            for(int i = 0; i < report.getGrantedPermissionResponses().size(); i++){
                                granted[i] = report.getGrantedPermissionResponses().get(i).getPermissionName();
                            }
                            // With a null listener the result is silently dropped.
                            if(listener != null){
                                listener.onPermissionsGranted(granted);
                            }
                        }
                        else {
                            String[] denied = new String[report.getDeniedPermissionResponses().size()];
                            for(int i = 0; i < report.getDeniedPermissionResponses().size(); i++){
                                denied[i] = report.getDeniedPermissionResponses().get(i).getPermissionName();
                            }

                            if(listener != null){
                                listener.onPermissionsDenied(denied);
                            }
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt, as in the broadcast variant.
                        token.continuePermissionRequest();
                    }




                })
                .check();
    }
}
