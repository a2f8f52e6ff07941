package com.example.flutter_now_tech_in_apps;

import R5.g_2;
import R5.m_2;

import android.app.Application;

public abstract class BaseApplication extends Application {
    public static final Companion Companion = new Companion(null);
    /**
     * Process-wide and starts as "Foreground"; NotificationService only compares it with
     * "Background", so any other value counts as foreground.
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

        public Companion(g_2 marker) {
            this();
        }

        public final String getAppState() {
            return BaseApplication.getAppState();
        }

        public final void setAppState(String state) {
            m_2.e(state, "<set-?>");
            BaseApplication.setAppState(state);
        }
    }
}
