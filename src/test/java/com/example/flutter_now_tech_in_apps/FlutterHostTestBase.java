package com.example.flutter_now_tech_in_apps;

import android.content.Intent;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/** Starts MainActivity with the stand-in engine; the tests play the Dart side through its messenger. */
@RunWith(RobolectricTestRunner.class)
public abstract class FlutterHostTestBase {
    static final String FLUTTER_MOBILE = "flutterMobile";
    static final String PUSH = "pushNotificationChannel";
    static final String PUSH_EVENTS = "pushNotificationEventChannel";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected DartExecutor dart;

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        return activity;
    }

    /** Ends the activity, so that its local receiver does not outlive the test. */
    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** What the Dart side got back: a value, an error code, "not implemented", or nothing yet. */
    static final class Reply implements MethodChannel.Result {
        boolean answered;
        boolean notImplemented;
        Object value;
        String errorCode;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }
}
