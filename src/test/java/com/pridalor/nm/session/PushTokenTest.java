/*
 * Tests when the push token reaches the backend. A token renewed before activation is not stored,
 * activation sends the instance token, and a later renewal also stores the unread count.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertFalse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pridalor.nm.service.FCMService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTokenTest extends SessionTestBase {

    private String storedToken() {
        JsonElement t = backend.data().getAsJsonObject("Account").get("PushToken");
        return t == null ? null : t.getAsString();
    }

    @Test
    public void theTokenIsSentOnActivationAndWhenRenewedWithTheUnreadCountStored() {
        FCMService service = Robolectric.setupService(FCMService.class);
        startApp();
        // With no activation yet, 500 ms pass and the account still has no PushToken.
        service.onNewToken("before-activation");
        settle(500);
        assertFalse(backend.data().getAsJsonObject("Account").has("PushToken"));

        fillAndActivate(LOGIN_ID, PASSWORD);
        // Activation sends the token that FirebaseInstanceId reports, not the earlier
        // "before-activation" value.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitFor("the token", () -> token.equals(storedToken()));

        // Every seeded alert is marked UNREAD, and after the renewal the test expects the stored
        // count to be "7".
        for (JsonElement a : backend.data().getAsJsonArray("Alerts")) {
            ((JsonObject) a).addProperty("Status", "UNREAD");
        }
        service.onNewToken("renewed");
        waitFor("the renewed token", () -> "renewed".equals(storedToken()));
        waitFor("the unread count", () -> "7".equals(prefs().getString("SharedPreferenceUnreadAlertCount", null)));
    }
}
