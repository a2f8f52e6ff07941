package com.pridalor.nm.push;

import android.app.Dialog;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;
import com.pridalor.nm.AppTestBase;
import com.pridalor.nm.service.FCMService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Activates the seeded account, and plays Firebase's host by handing pushes to FCMService. */
abstract class PushTestBase extends AppTestBase {

    /** The seen alert ids and the local broadcast receivers live as long as the process; each test starts a fresh one. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(FCMService.class, "alertIds", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    protected void openHome() {
        activateToHome();
        waitForText("Dana Reyes");
    }

    /** A push as Firebase delivers it: the data keys as key, value pairs. */
    protected void push(String... keyValues) {
        push(Robolectric.buildService(FCMService.class).create().get(), keyValues);
    }

    /** A push to a service instance that Firebase keeps for the next one. */
    protected void push(FCMService service, String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();
    }

    protected static String actions(String... identifiersAndPriorities) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < identifiersAndPriorities.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"identifier\":\"").append(identifiersAndPriorities[i])
                    .append("\",\"btnLblTag\":\"").append(identifiersAndPriorities[i]).append("\",\"priority\":")
                    .append(identifiersAndPriorities[i + 1]).append("}");
        }
        return json.append("]").toString();
    }

    /** An object of a list in the backend's state, by its id. */
    protected JsonObject stored(String list, String idKey, int id) {
        for (JsonElement e : backend.data().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(idKey).getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the shown text. */
    protected void click(String text) {
        clickable(text).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
