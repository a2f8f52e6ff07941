// Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterEngine, obfuscated a_2), which is not
// served: it runs no Dart and holds only the messenger of its channels. k is getDartExecutor.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class a_2 {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor k() {
        return dartExecutor;
    }
}
