package com.pridalor.nm.util;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.helper.Globals;

import org.json.JSONObject;

/**
 * Sends a share from the Flutter host through the app its "method" names by "MethodApp", the send
 * method number the server uses (1 text, 2 e-mail, 3 WhatsApp, 4 Messenger, 5 LINE, 6 WeChat,
 * 8 KakaoTalk, 9 Google Voice, 10 Telegram). Other numbers send nothing, as in the app's own send flows.
 */
public final class MethodAppUtil {
    private MethodAppUtil() {
    }

    public static void sendEmail(FragmentActivity activity, JSONObject method, String address, String subject, String text) {
        if (method.optInt("MethodApp") == 2) {
            EmailUtil.sendMessageOther(activity, address, subject, text);
        }
    }

    public static void sendMessage(FragmentActivity activity, JSONObject method, String text, String phoneNumber) {
        // The chat apps are looked up in the app's share package lists, loaded at the app's start.
        if (Globals.shareAppPackageNames.isEmpty()) {
            Globals.setFromSharedPreferences(activity);
        }
        switch (method.optInt("MethodApp")) {
            case 1:
                SmsUtil.sendSmsMsg(activity, phoneNumber, text);
                break;
            case 3:
                if (WhatsAppUtil.exists(activity)) {
                    WhatsAppUtil.sendMessage(activity, text, phoneNumber);
                }
                break;
            case 4:
                if (FacebookMessengerUtil.exists(activity)) {
                    FacebookMessengerUtil.sendMessage(activity, text);
                }
                break;
            case 5:
                if (LineChatUtil.exists(activity)) {
                    LineChatUtil.sendMessage(activity, text);
                }
                break;
            case 6:
                if (WeChatUtil.exists(activity)) {
                    WeChatUtil.sendMessage(activity, text);
                }
                break;
            case 8:
                if (KakaoTalkUtil.exists(activity)) {
                    KakaoTalkUtil.sendMessage(activity, text);
                }
                break;
            case 9:
                if (GoogleVoiceUtil.exists(activity)) {
                    GoogleVoiceUtil.sendMessage(activity, text);
                }
                break;
            case 10:
                if (TelegramAppUtil.exists(activity)) {
                    TelegramAppUtil.sendMessage(activity, text);
                }
                break;
            default:
                break;
        }
    }
}
