package com.pridalor.nm;

import android.app.Application;

import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.vimeo.networking.Configuration;
import com.vimeo.networking.VimeoClient;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Holds whether an activity of the app is in the foreground, installs Picasso with a memory cache
 * the app can clear, and sets up the Vimeo client that the media grid uses.
 */
public class NmApplication extends Application {
    private static boolean activityVisible;
    private static LruCache picassoCache;

    @Override
    public void onCreate() {
        super.onCreate();
        if (picassoCache == null) {
            picassoCache = new LruCache(this);
            try {
                Picasso.setSingletonInstance(new Picasso.Builder(this).memoryCache(picassoCache).build());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        initVimeoClient();
    }

    /**
     * Video details are fetched from the app's backend under ApiDistro + "/vimeo", which stands in
     * for the Vimeo API. Each request is sent to the current host with the session as its token.
     */
    private void initVimeoClient() {
        try {
            if (Branding.hostStr == null || Branding.apiDistro == null) {
                Branding.init(this);
            }
            Configuration configuration = new Configuration.Builder(getPackageName())
                    .setBaseUrl(Branding.hostStr + Branding.apiDistro + "/vimeo/")
                    .enableCertPinning(false)
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        String base = Branding.hostStr + Branding.apiDistro + "/vimeo";
                        String path = request.url().encodedPath();
                        HttpUrl url = HttpUrl.parse(path.startsWith(Branding.apiDistro + "/vimeo/") ?
                                Branding.hostStr + path : base + path);
                        if (url != null) {
                            url = url.newBuilder().encodedQuery(request.url().encodedQuery()).build();
                            request = request.newBuilder()
                                    .url(url)
                                    .header("Authorization", "Bearer " + Globals.sessionId)
                                    .build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            VimeoClient.initialize(configuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static LruCache getPicassoCache() {
        return picassoCache;
    }
}
