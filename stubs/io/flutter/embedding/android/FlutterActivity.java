// Stand-in for the Flutter embedding's activity, io.flutter.embedding.android.FlutterActivity, which is not
// served: a plain activity that makes a stand-in engine on create and hands it to configureFlutterEngine,
// so that a subclass registers its channels there. No Dart runs; the Dart side is played through
// getFlutterEngine().getDartExecutor() (see DartExecutor).
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public FragmentActivity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }
}
