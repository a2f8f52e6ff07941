/*
 * Opens the device's SMS composer with a prefilled number and text, and posts a receipt of the
 * outcome to the server through ServiceApiHelper. A launch that returns normally is recorded as
 * sent=1 with SMSFailureNotUsed. A launch that throws is recorded as 0 with SMSFailureFailed and
 * the exception text appended. A device with no SMS handler is recorded as 0 with
 * SMSFailureNotCapable. Null or empty input posts no receipt and only shows an alert.
 */
package com.pridalor.nm.util;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.message.SmsReceiptMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

public class SmsUtil {
    private static final String TAG = "SmsUtil";

    /**
     * getValue() gives the numeric code 0 to 3 carried in each receipt.
     */
    public enum StatusCode {
        SMSFailureNotUsed(0),
        SMSFailureNotCapable(1),
        SMSFailureCanceled(2),
        SMSFailureFailed(3);

        private int value;

        StatusCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static void sendSmsMsg(final FragmentActivity activity, final String phoneNumber, final String message) {
        if (phoneNumber != null && message != null && phoneNumber.length() > 0 && message.length() > 0) {
            // The number goes into an smsto: URI, which ACTION_SENDTO routes to SMS apps.
            Uri uri = Uri.parse("smsto:"  + phoneNumber);
            Intent smsIntent = new Intent (Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", message);
            if(Lib.isIntentAvailable(activity, smsIntent)){
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(smsIntent);
                    // The receipt is sent as soon as startActivity returns. Sent here means the
                    // composer opened, not that a message went out.
                    sendSMS(activity, 1, StatusCode.SMSFailureNotUsed, phoneNumber, message);
                    }
                    catch (Exception ex) {
                    ex.printStackTrace();

                    sendSMS(activity, 0, StatusCode.SMSFailureFailed, phoneNumber, message + " : " + ex.getLocalizedMessage());

                    Lib.ShowSimpleAlertDialog(activity, null,
                        LocStringUtil.getString(activity,R.string.SMS_FAILED_MSG_TAG) + " " + ex.getLocalizedMessage(),
                       LocStringUtil.getString(activity,R.string.OK_LBL_TAG));
                        }
                    }
            else {
                sendSMS(activity, 0, StatusCode.SMSFailureNotCapable, phoneNumber, message);

                Lib.ShowSimpleAlertDialog(activity,
                        LocStringUtil.getString(activity,R.string.SMS_FAILED_MSG_TAG));
                    }
                }
        else {
            Lib.ShowSimpleAlertDialog(activity,
                    LocStringUtil.getString(activity,R.string.SMS_FAILED_MSG_TAG));
            }
        }

    private static void sendSMS(final FragmentActivity activity, final int sent, final StatusCode statusCode, final String phoneNumber, final String message ) {

        ///prepare sms message receipt
        SmsReceiptMessage msg = SmsReceiptMessage.create(sent, statusCode, phoneNumber, message);
        // The receipt message is wrapped in a RequestObject together with 60, then handed to the
        // helper below.
        RequestObject request = new RequestObject(msg, 60);
        ServiceApiHelper helper = ServiceApiHelper.getInstance(activity);
        // Alerts are switched off on the helper before enqueueing, so posting the receipt runs
        // with error alerts disabled.
        helper.enableErrorAlerts(false);
        helper.enqueue(request, false, null);
        }
    }
