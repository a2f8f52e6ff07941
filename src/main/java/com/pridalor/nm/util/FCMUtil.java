/*
 * Fetches the device's Firebase instance token and registers it with the server through
 * ServiceApiHelper. It stores the unread alert count from the reply in Globals, then calls an
 * optional listener. getToken is the asynchronous entry point; FCMService also calls handleToken
 * directly with a token it has received.
 */
package com.pridalor.nm.util;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.message.PushDataMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import org.json.JSONObject;

public class FCMUtil {
    private static final String TAG = FCMUtil.class.getSimpleName();

    /**
     * Called after a successful server reply has been handled; never called on a failed fetch or a
     * failed request.
     */
    public interface FCMUtilListener {
        void onCompleted();
    }

    public static void getToken(FragmentActivity activity, FCMUtilListener listener){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // A failed token fetch is only logged, and the listener is not called.
                    if (!task.isSuccessful()) {
                        Log.e(TAG,"getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    String token = "";
                    // A null result leaves the token empty, and the empty token is still sent.
                    if (task.getResult() != null) {
                        token = task.getResult().getToken();
                    }

                    handleToken(activity, listener, token);
                });
    }

    public static void handleToken(Context activity, FCMUtilListener listener, String token) {
        RequestObject requestObject = new RequestObject(PushDataMessage.create(token, null), 6);
        ServiceApiHelper.getInstance(activity).enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                try {
                    int unreadCount = 0;
                    // A reply without UnreadAlertCount resets the stored count to 0.
                    if (jsonObject.has("UnreadAlertCount")) {
                        unreadCount = jsonObject.getInt("UnreadAlertCount");
                    }
                    Globals.setUnreadAlertCount(activity, String.valueOf(unreadCount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The listener runs even if storing the count threw.
                if (listener != null) {
                    listener.onCompleted();
                }
            }

            // Message and HTTP failures are ignored, so the listener is not called on either.
            @Override
            public void onMsgFailure(String msg) {

            }

            @Override
            public void onHttpFailure() {

            }
        });
    }
}
