/*
 * Holds one process-wide string that reads "Foreground" until it is changed, and exposes it
 * through static accessors and through Companion. NotificationService reads it to decide whether a
 * message is shown.
 */
package com.example.flutter_now_tech_in_apps;

import android.app.Application;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseApplication extends Application {
    public static final Companion Companion = new Companion(null);
    /**
     * This is static and lives for the process, with no synchronisation between threads.
     */
    private static String appState = "Foreground";

    public static final String getAppState() {
        return appState;
    }

    public static final void setAppState(String state) {
        appState = state;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getAppState() {
            return BaseApplication.getAppState();
        }

        public final void setAppState(String state) {
            // Only the Companion setter rejects null. The static setter stores whatever it is
            // given.
            Intrinsics.checkNotNullParameter(state, "<set-?>");
            BaseApplication.setAppState(state);
        }
    }
}
