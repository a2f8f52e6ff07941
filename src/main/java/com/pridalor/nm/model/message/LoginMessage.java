/*
 * Holds login credentials and the device id. Gson leaves out null fields, so passing only a
 * session id and device id sends just those two keys, and a credential login can leave the session
 * id null.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 26: logs in with a login id and password, or with a session.
 */
public class LoginMessage {

    @SerializedName("LoginId")
    private String loginId;
    @SerializedName("Password")
    private String password;
    @SerializedName("SessionId")
    private String sessionId;
    @SerializedName("DeviceId")
    private String deviceId;

    public static LoginMessage create(String loginId, String password, String sessionId, String deviceId) {
        LoginMessage message = new LoginMessage();
        message.loginId = loginId;
        message.password = password;
        message.sessionId = sessionId;
        message.deviceId = deviceId;
        return message;
    }
}
