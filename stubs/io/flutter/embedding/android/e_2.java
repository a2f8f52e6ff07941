// Stand-in for the Flutter embedding's activity (io.flutter.embedding.android.FlutterActivity, obfuscated
// e_2), which is not served: a plain activity that makes a stand-in engine on create and hands it to the
// engine hook o (configureFlutterEngine), so that a subclass registers its channels there. No Dart runs;
// the Dart side is played through getFlutterEngine().k() (see DartExecutor).
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.a_2;

public class e_2 extends FragmentActivity {
    private a_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new a_2();
        o(flutterEngine);
    }

    // configureFlutterEngine
    public void o(a_2 flutterEngine) {
    }

    public a_2 getFlutterEngine() {
        return flutterEngine;
    }

    public FragmentActivity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }
}
