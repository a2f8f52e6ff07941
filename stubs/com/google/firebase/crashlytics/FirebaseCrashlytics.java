// Stand-in for Firebase's crash-reporting service (com.google.firebase.crashlytics.FirebaseCrashlytics),
// which cannot be reached from here: it keeps the user id that reports would carry, and sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
