/*
 * Runs one JSON POST per helper on a shared daemon thread pool, then turns the reply into the
 * callback's type and hands it back on the main thread. enqueue optionally shows progress and
 * submits run; run calls post, which builds the envelope and retries send on IOException, then
 * parses the envelope and picks one of three outcomes: payload, refusal, or failure. Every
 * outcome, including an exception, goes through deliver, which drops it once stopped is set,
 * clears this call's progress, runs side effects such as settings, cache or an alert, and only
 * then the callback. stopped is read by the worker between retries and by the main thread in
 * deliver.
 */
package com.pridalor.nm.rest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.CacheHelper;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Banner;
import com.pridalor.nm.model.message.MessageJson;
import com.pridalor.nm.model.rest.request.RequestObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends one request to the server and answers on the main thread. getInstance gives a new helper
 * for every call, so stopCall ends only the caller's own call.
 *
 * The body is {"pridaLorApi":{"Request":{...}}}; the reply holds the payload under "Response" or a
 * refusal under "Error" {"Text"}. A transport failure is retried after Globals.connectRetryWaitSec
 * seconds, up to maxConnectAllowRetryWithoutCancelCnt times while progress blocks the user and up
 * to maxConnectTotalRetryCnt times otherwise; request numbers in Globals.doNotResendMsg are never
 * sent twice.
 */
public class ServiceApiHelper {

    /**
     * At most one method runs per call, and none once the call is stopped: onMsgReceive for a
     * Response payload, onMsgFailure with the Error text, which may be null, and onHttpFailure for
     * transport, HTTP status, parse or conversion failures.
     */
    public interface CallBack<T> {
        void onMsgReceive(T msg);

        void onMsgFailure(String errorMessage);

        void onHttpFailure();
    }

    /**
     * The cached pool starts a thread for each concurrent call and reuses idle ones; the threads
     * are daemons, so a pending call does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ServiceApiHelper");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Each attempt can block up to 15 s connecting and up to 60 s on each read; with 2 retries and
     * a 5 s wait, a call can take about 3 × 75 + 2 × 5 = 235 s before onHttpFailure.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    private final Context context;
    /**
     * The handler is bound to the main looper, so the worker's posts run on the UI thread in the
     * order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean errorAlerts = true;
    private boolean useCacheKey = false;
    /**
     * True only from the moment enqueue shows progress until deliver or stopCall removes it, so
     * each helper removes its progress at most once.
     */
    private boolean progressShown = false;
    private volatile boolean stopped = false;
    /**
     * Only the latest enqueue's future is kept; a second enqueue on the same helper replaces it,
     * and stopCall then cancels only that one.
     */
    private Future<?> future;

    private ServiceApiHelper(Context context) {
        this.context = context;
    }

    public static ServiceApiHelper getInstance(Context context) {
        return new ServiceApiHelper(context);
    }

    /**
     * Passing false suppresses only the dialogs from showErrorAlert; the callbacks still run.
     */
    public void enableErrorAlerts(boolean enable) {
        errorAlerts = enable;
    }

    /**
     * Whether a cacheable request keeps its reply under its cache key (request number, sub type).
     */
    public void shouldUseCacheKey(boolean use) {
        useCacheKey = use;
    }

    public <T> void enqueue(RequestObject requestObject, boolean showProgress, CallBack<T> callBack) {
        enqueue(requestObject, showProgress, callBack, false);
    }

    /**
     * With cacheable set, a reply is saved with CacheHelper when shouldUseCacheKey(true) was called.
     */
    public <T> void enqueue(RequestObject requestObject, boolean showProgress, CallBack<T> callBack,
                            boolean cacheable) {
        // Progress is shown, and later removed, only for an Activity context, but showProgress is
        // still passed on and selects the retry limit in post.
        if (showProgress && context instanceof Activity) {
            progressShown = true;
            runOnMain(() -> Lib.ShowProgress(context));
        }
        // Computed now, so a later shouldUseCacheKey call does not change this call.
        final boolean saveToCache = cacheable && useCacheKey;
        future = EXECUTOR.submit(() -> run(requestObject, showProgress, callBack, saveToCache));
    }

    /**
     * Ends the call: no callback follows, and a progress indicator this call showed is removed.
     */
    public void stopCall() {
        // Set before cancelling, so a worker still in post stops retrying and any delivery already
        // posted drops itself.
        stopped = true;
        if (future != null) {
            // cancel(true) interrupts the worker; a Thread.sleep in post's retry wait then throws
            // InterruptedException, which run treats as a failure that deliver discards.
            future.cancel(true);
        }
        // Removed here because deliver returns early once stopped and would never remove it.
        if (progressShown) {
            progressShown = false;
            runOnMain(Lib::RemoveProgress);
        }
    }

    private <T> void run(RequestObject requestObject, boolean showProgress, CallBack<T> callBack,
                         boolean saveToCache) {
        String reply;
        try {
            // post throws after the last failed attempt, on a non-200 status, on an error building
            // the JSON, or when interrupted; every case ends in onHttpFailure.
            reply = post(requestObject, showProgress);
        } catch (Exception e) {
            deliverHttpFailure(callBack);
            return;
        }

        JSONObject api;
        try {
            // The reply must be a JSON object that holds a "pridaLorApi" object; anything else is
            // handled as a transport failure.
            api = new JSONObject(reply).getJSONObject("pridaLorApi");
        } catch (Exception e) {
            deliverHttpFailure(callBack);
            return;
        }

        // Response is checked before Error, so a reply carrying both is treated as success.
        JSONObject response = api.optJSONObject("Response");
        if (response != null) {
            Object msg;
            try {
                // Conversion runs on the worker, so a Gson failure becomes onHttpFailure instead
                // of an exception on the main thread.
                msg = convert(response, callBack);
            } catch (Exception e) {
                deliverHttpFailure(callBack);
                return;
            }
            // Settings and the cache are written before the callback runs, so the callback already
            // sees the updated Globals and branding.
            deliver(() -> {
                applySettings(response);
                if (saveToCache) {
                    Integer subType = requestObject.getSubType();
                    // A null subType gives a null level, a non-negative one gives its digits, for
                    // example 3 gives "3", and a negative one, such as -1, gives "".
                    String nodeLevel = subType == null ? null : (subType >= 0 ? String.valueOf(subType) : "");
                    CacheHelper.getInstance(context).saveJsonToCache(response,
                            String.valueOf(requestObject.getMessageType()), nodeLevel);
                }
            }, () -> {
                if (callBack != null) {
                    @SuppressWarnings("unchecked")
                    T typed = (T) msg;
                    callBack.onMsgReceive(typed);
                }
            });
            return;
        }

        JSONObject error = api.optJSONObject("Error");
        if (error != null) {
            // isNull covers both a missing key and a JSON null, so either one yields a null text.
            String text = error.isNull("Text") ? null : error.optString("Text", null);
            deliver(() -> showErrorAlert(text), () -> {
                if (callBack != null) {
                    callBack.onMsgFailure(text);
                }
            });
            return;
        }
        // An envelope with neither Response nor Error is treated as a transport failure.
        deliverHttpFailure(callBack);
    }

    private String post(RequestObject requestObject, boolean showProgress) throws Exception {
        JSONObject request = new JSONObject();
        request.put("MessageType", requestObject.getMessageType());
        if (requestObject.getSubType() != null) {
            // SubType is sent only when the request sets one.
            request.put("SubType", requestObject.getSubType().intValue());
        }
        request.put("SessionId", orEmpty(Globals.sessionId));
        request.put("UserId", Globals.userId);
        request.put("DeviceId", orEmpty(Globals.deviceId));
        request.put("AppVersion", orEmpty(Globals.appVersion));
        request.put("Platform", "Android");
        request.put("Message", MessageJson.toWire(requestObject.getMessage()));
        // The body is encoded once as UTF-8, matching the Content-Type header, and the same bytes
        // are reused on every attempt.
        byte[] body = new JSONObject().put("pridaLorApi", new JSONObject().put("Request", request))
                .toString().getBytes(StandardCharsets.UTF_8);

        // With no doNotResendMsg set, every message type may be retried.
        boolean resend = Globals.doNotResendMsg == null ||
                !Globals.doNotResendMsg.contains(requestObject.getMessageType());
        // retries counts the extra attempts after the first, so 2 allows up to 3 sends and 0
        // allows exactly one.
        int retries = !resend ? 0 :
                (showProgress ? Globals.maxConnectAllowRetryWithoutCancelCnt : Globals.maxConnectTotalRetryCnt);
        for (int attempt = 0; ; attempt++) {
            try {
                return send(body);
            } catch (IOException e) {
                // attempt starts at 0, so the exception propagates after retries + 1 failures, or
                // at once when the call was stopped.
                if (attempt >= retries || stopped) {
                    throw e;
                }
                // A negative wait counts as 0, and the long multiplication keeps large second
                // counts from overflowing an int.
                Thread.sleep(Math.max(0, Globals.connectRetryWaitSec) * 1000L);
            }
        }
    }

    private String send(byte[] body) throws IOException {
        // The URL is rebuilt on each attempt, so a branding change applied in between takes effect
        // on the next send.
        URL url = new URL(Branding.hostStr + Branding.apiDistro + "/api");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // Fixed-length mode sends Content-Length and streams the body without buffering it;
            // the bytes written must equal body.length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // This is an IllegalStateException, not an IOException, so post's loop does not catch
            // it and a non-200 status is never retried.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + status);
            }
            // The bytes are collected in 8 KiB chunks and decoded once at the end, so a multi-byte
            // character split across two chunks stays intact.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after every attempt, whether it succeeded or failed.
            connection.disconnect();
        }
    }

    /**
     * The payload as the callback's type argument: the JSONObject itself, or a response class
     * parsed by Gson.
     */
    private static Object convert(JSONObject response, CallBack<?> callBack) {
        // For example, CallBack<JSONObject> gets the object itself, CallBack<String> gets its JSON
        // text, and a response class gets a Gson-parsed instance; a null callback skips the type
        // lookup.
        Type type = callBack == null ? JSONObject.class : callbackType(callBack.getClass());
        if (type == null || type == JSONObject.class || type == Object.class) {
            return response;
        }
        if (type == String.class) {
            return response.toString();
        }
        return new Gson().fromJson(response.toString(), type);
    }

    private static Type callbackType(Class<?> clazz) {
        // Superclasses are walked, so a callback class extending a class that implements
        // CallBack<X> still yields X; at each level only the directly declared interfaces are
        // examined.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType &&
                        ((ParameterizedType) type).getRawType() == CallBack.class) {
                    Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                    // A type variable or wildcard argument gives null, and convert then falls back
                    // to the JSONObject itself.
                    return argument instanceof Class || argument instanceof ParameterizedType ? argument : null;
                }
            }
        }
        return null;
    }

    /**
     * Settings that a reply may carry: a changed branding (applied, kept, and announced with
     * MSG_NEW_BRANDING), the help pages that exist, the send methods in their order, the main
     * view's banners, a success tip (shown full screen through FULL_SCREEN_HTML) and a remote wipe
     * (data cleared, then MSG_DELETE_DATA_INTENT closes the app).
     */
    private void applySettings(JSONObject response) {
        // A JSONException from any step skips every later step, including editor.apply() when the
        // failing step comes before it.
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
            JSONObject branding = response.optJSONObject("Branding");
            if (branding != null) {
                // The raw branding is saved even when it is unchanged; the comparison runs before
                // initWithJson, so the broadcast is sent only for a change.
                editor.putString("SharedPreferenceBranding", branding.toString());
                if (!Branding.areBrandingEqual(context, branding)) {
                    Branding.initWithJson(context, branding);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MSG_NEW_BRANDING"));
                }
            }
            if (response.has("HelpBitArray")) {
                Globals.helpBitArray = response.getString("HelpBitArray");
                editor.putString("SharedPreferenceHelpBitArrayStr", Globals.helpBitArray);
            }
            if (response.has("SHARED_METHOD_SEQUENCE")) {
                Globals.setMethodsSequence(response.getJSONArray("SHARED_METHOD_SEQUENCE"));
            }
            if (response.has("Banners")) {
                // String.valueOf keeps Banners as JSON text whatever its JSON type, and both
                // Globals and the preference hold the same string.
                Globals.bannersArrayStr = String.valueOf(response.get("Banners"));
                editor.putString("SharedPreferenceBannerArrayStr", Globals.bannersArrayStr);
                Banner.verifyBannersSizes(context, Globals.bannersArrayStr);
            }
            // apply() writes to disk asynchronously, and every preference change above is saved in
            // this one write.
            editor.apply();
            if (response.has("SuccessTipHtml")) {
                Intent tip = new Intent("FULL_SCREEN_HTML");
                tip.putExtra("MSG_SUCCESS_TIPS_HTML", response.getString("SuccessTipHtml"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(tip);
            }
            // optInt returns 0 for a missing or non-numeric value, so only an explicit 1 wipes the
            // data.
            if (response.optInt("DeleteData") == 1) {
                Globals.clearAll(context);
                CacheHelper.getInstance(context).deleteAll();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MSG_DELETE_DATA_INTENT"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deliverHttpFailure(CallBack<?> callBack) {
        // A null text is passed, so the alert carries no server message.
        deliver(() -> showErrorAlert(null), () -> {
            if (callBack != null) {
                callBack.onHttpFailure();
            }
        });
    }

    /**
     * On the main thread, unless the call was stopped: removes the progress this call showed, then
     * runs first and then.
     */
    private void deliver(Runnable first, Runnable then) {
        // stopped is checked when the runnable runs rather than when it is posted, so a stop in
        // between still suppresses the delivery.
        mainHandler.post(() -> {
            if (stopped) {
                return;
            }
            if (progressShown) {
                progressShown = false;
                Lib.RemoveProgress();
            }
            first.run();
            then.run();
        });
    }

    private void showErrorAlert(String text) {
        // An alert appears only when alerts are enabled, the context is an Activity and
        // NmApplication reports a visible activity.
        if (errorAlerts && context instanceof Activity && NmApplication.isActivityVisible()) {
            Lib.ShowErrorAlertDialog(context, text, false);
        }
    }

    private void runOnMain(Runnable runnable) {
        // Called on the main thread, enqueue shows progress at once, before the worker can start.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
