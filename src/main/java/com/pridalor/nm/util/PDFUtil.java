/*
 * Downloads a PDF from the bucket into the mkPDFs folder of the external cache and reports
 * progress, a viewable URI or an error to a PDFUtilListener. Each downloadWithTransferUtility call
 * builds its own PDFUtil, so the listener and target file belong to that one download. After a
 * completion or an error, clear() drops the listener, and no later callback reaches it.
 * showPdfViaIntent opens a returned URI in a viewer, and cleanUp deletes the cache folder.
 */
package com.pridalor.nm.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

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

public class PDFUtil {
    private static final String TAG = PDFUtil.class.getSimpleName();

    private static final String CACHE_FOLDER = "mkPDFs";
    private File savedFile;

    private PDFUtilListener listener;

    public interface PDFUtilListener {
        void onPDFDownloaded(Uri uri);
        void onProgress(int progress);
        void onError(String error);
    }

    /**
     * Private, so instances exist only through downloadWithTransferUtility.
     */
    private PDFUtil(PDFUtilListener listener){
        this.listener = listener;
    }

    public static void downloadWithTransferUtility(final Context context, String fileUrl, final PDFUtilListener listener) {
        // Removes every "bucket/" occurrence to form the object key, as in "b/docs/f.pdf" becoming
        // "docs/f.pdf".
        final String key = fileUrl.replace(Globals.BUCKET_NAME + "/", "");
        final PDFUtil pdfUtil = new PDFUtil(listener);
        AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails userStateDetails) {
                Log.i(TAG, "AWSMobileClient initialized. User State is " + userStateDetails.getUserState());
                pdfUtil.downloadPDF(context, key);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Initialization error.", e);
                // A failed client initialization reaches the listener as onError, and the instance
                // is then cleared.
                pdfUtil.notifyError(e.getMessage());
            }
        });

    }

    public static void showPdfViaIntent(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");

            // The viewer is launched only when Lib.isIntentAvailable accepts the intent together
            // with the package name passed. Otherwise the user is asked to install a PDF reader.
            if(Lib.isIntentAvailable(context, intent, "com.google.android.apps.docs")){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the viewer open the content URI that FileProvider produces
                // on newer API levels.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                }
                catch (Exception e) {
                    // A launch failure, such as no activity resolving, shows the same install
                    // prompt as the unavailable case.
                    Lib.ShowSimpleAlertDialog(
                            context,
                            "",
                            LocStringUtil.getString(context,R.string.INSTALL_PDF_READER_LBL),
                            LocStringUtil.getString(context,R.string.OK_LBL_TAG));
                }
            }
            else{
                Lib.ShowSimpleAlertDialog(
                        context,
                        "",
                        LocStringUtil.getString(context,R.string.INSTALL_PDF_READER_LBL),
                        LocStringUtil.getString(context,R.string.OK_LBL_TAG));
            }
        }
        catch (Exception e) {
           e.printStackTrace();
        }
    }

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
        // Tolerates a null file and a null listFiles() result, and removes children before their
        // directory.
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (File child : files) {
                        deleteRecursive(child);
                    }
                }
            }

            fileOrDirectory.delete();
        }
    }

    private void downloadPDF(final Context context, final String key){
        try {
            final TransferUtility transferUtility = AWSUtil.getTransferUtility(context);

            File root = null;
            try {
                root = context.getExternalCacheDir();
            } catch (Exception e) {
            }
            // If the cache dir is unavailable, root is null and the key is used as a relative
            // path.
            savedFile = new File(root, CACHE_FOLDER + "/" + key);


            TransferObserver downloadObserver = transferUtility.download(Globals.BUCKET_NAME, key, savedFile);

            // Attach a listener to the observer
            downloadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(final int id, final TransferState state) {
                    if (TransferState.COMPLETED == state) {

                        Uri uri = Uri.fromFile(savedFile);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(
                                    context,
                                    context.getString(R.string.file_provider_authority),
                                    savedFile);
                        }

                        // Completion is reported only while the listener is set. clear() then
                        // makes any repeated COMPLETED callback a no-op toward the listener.
                        if(listener != null && uri != null){
                            listener.onPDFDownloaded(uri);
                            clear();
                        }
                    }

                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    if(current > 0 && total > 0){
                        // The multiplication is done in long before dividing, so large sizes don't
                        // overflow. For example, 2,500 of 10,000 bytes gives 25. The guard above
                        // skips total 0.
                        int progressPercentage = (int) (current * 100 / total);
                        if(listener != null){
                            listener.onProgress(progressPercentage);
                        }
                    }
                }

                @Override
                public void onError(int id, Exception ex) {
                    // The exception message may be null and is passed on as it is.
                    notifyError(ex.getMessage());
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
            // Synchronous failures while starting the transfer are routed to the same error path
            // as transfer errors.
            notifyError(ex.getMessage());
        }

    }

    /**
     * Clears the instance even when no listener is set, which ends all further notifications.
     */
    private void notifyError(String message){
        if(listener != null){
            listener.onError(message);
        }
        clear();
    }

    private void clear(){
        listener = null;
        savedFile = null;
    }
}
