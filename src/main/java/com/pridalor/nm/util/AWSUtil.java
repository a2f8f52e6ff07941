package com.pridalor.nm.util;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;

/**
 * The bucket's files are served by the app's backend under ApiDistro + "/s3" (path-style
 * "/s3/<bucket>/<key>"), which stands in for S3 and needs no signed requests.
 */
public class AWSUtil {
    public static TransferUtility getTransferUtility(Context context) {
        // Transfers check the network through it; it pauses and resumes them when it drops.
        TransferNetworkLossHandler.getInstance(context.getApplicationContext());
        AmazonS3Client s3Client = new AmazonS3Client(new AnonymousAWSCredentials(),
                Region.getRegion(Regions.fromName(Globals.BUCKET_REGION)));
        s3Client.setEndpoint(Branding.hostStr + Branding.apiDistro + "/s3");
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return TransferUtility.builder()
                .context(context.getApplicationContext())
                .s3Client(s3Client)
                .defaultBucket(Globals.BUCKET_NAME)
                .build();
    }
}
