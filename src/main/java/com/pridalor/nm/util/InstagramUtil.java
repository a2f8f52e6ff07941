/*
 * Downloads an object from the bucket named by Globals.BUCKET_NAME into the mkInstagram folder of
 * the external cache, then offers it through a share chooser aimed at the package that exists()
 * found. exists() has to run first, because it fills the static INSTAGRAM_URL that the share
 * intent is restricted to. downloadWithTransferUtility turns the URL into a key and initializes
 * the mobile client, and only then does downloadFile start the transfer. When the transfer
 * completes, the listener launches the chooser and broadcasts MSG_INSTAGRAM_ACTIVITY_STARTED
 * locally. The state lives in static fields, so each download overwrites the file and observer of
 * the one before.
 */
package com.pridalor.nm.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;

import java.io.File;

public class InstagramUtil {
    private static final String TAG = InstagramUtil.class.getSimpleName();
    public enum InstagramType {
        PICTURE,
        VIDEO
    }

    private static File savedFile;
    /**
     * Holds the package string that exists() got back. It stays null until exists() finds the app.
     */
    private static String INSTAGRAM_URL;
    private static final String CACHE_FOLDER = "mkInstagram";

    private static TransferObserver downloadObserver;

    public static boolean exists(Context context) {

        // The value returned is kept as well as tested, because the share intent later uses it as
        // its target package.
        INSTAGRAM_URL = Lib.isAppInstalled(context, 11);
        return INSTAGRAM_URL != null;
    }

    public static void downloadWithTransferUtility(final Context context, String imgUrl, final InstagramType myType){
        // Every occurrence of "bucket/" is removed, not only a leading one. For example, with
        // bucket "b", "b/img/x.jpg" becomes the key "img/x.jpg".
        final String key = imgUrl.replace(Globals.BUCKET_NAME+"/","");
        // The download starts only after the client initializes. On initialization failure it is
        // never started; the error is logged and the progress indicator removed.
        AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails userStateDetails) {
                Log.i(TAG, "AWSMobileClient initialized. User State is " + userStateDetails.getUserState());
                downloadFile(context, key, myType);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Initialization error.", e);
                Lib.RemoveProgress();

            }
        });

    }

    private static void downloadFile(final Context context, String key, final InstagramType myType){
        final TransferUtility transferUtility = AWSUtil.getTransferUtility(context);

        File root = null;
        try {
            root = context.getExternalCacheDir();
        } catch (Exception e) {
        }
        // The key may contain slashes, which become nested folders under mkInstagram. If the cache
        // dir lookup left root null, File(File, String) treats the child as a relative path on its
        // own.
        final File file = new File(root, CACHE_FOLDER + "/" + key );
        savedFile = file;


        // The transfer is started before the listener is attached on the next call, and it reports
        // through that listener.
        final TransferObserver observer = transferUtility.download(Globals.BUCKET_NAME, key,file);
        downloadObserver = observer;

        // Attach a listener to the observer
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED triggers sharing. Every other state change is ignored here.
                if (TransferState.COMPLETED == state) {
                    try {

                        Uri uri = Uri.fromFile(file);

                        // Stays empty if myType is neither PICTURE nor VIDEO, for example when it
                        // is null.
                        String mime = "";
                        if(myType == InstagramType.PICTURE){
                            mime = "image/*";
                        }
                        else if(myType == InstagramType.VIDEO){
                            mime = "video/*";
                        }

                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // If exists() was never called or found nothing, this is null, and
                        // setPackage(null) leaves the intent unrestricted.
                        shareIntent.setPackage(INSTAGRAM_URL);
                        shareIntent.setType(mime);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri );
                        // The progress indicator is removed before the chooser opens, so it is not
                        // left on screen behind it.
                        Lib.RemoveProgress();
                        context.startActivity(Intent.createChooser(shareIntent,  context.getString(R.string.CHOOSE_INSTAGRAM_FEED_APP_MSG)));

                        Intent intent = new Intent("MSG_INSTAGRAM_ACTIVITY_STARTED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        // Detaching the listener stops any further state callbacks from sharing
                        // the same file again.
                        observer.cleanTransferListener();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

            }

            @Override
            public void onProgressChanged(int id, long current, long total) {

            }

            @Override
            public void onError(int id, Exception ex) {
                // A failed transfer detaches the listener and drops the progress indicator without
                // telling the caller anything.
                observer.cleanTransferListener();
                Lib.RemoveProgress();
            }

        });

    }

    /**
     * Deletes the whole mkInstagram cache folder, but only when Lib.isSDCardPresent() is true and
     * WRITE_EXTERNAL_STORAGE is granted. Otherwise it does nothing.
     */
    public static void cleanUp(Context context) {
        if (Lib.isSDCardPresent() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            try {
                File file = new File(context.getExternalCacheDir() + "/" + CACHE_FOLDER + "/");
                deleteRecursive(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //recursively delete a file or a directory with its contents
    private static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their parent because File.delete() fails on a non-empty
        // directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

}
