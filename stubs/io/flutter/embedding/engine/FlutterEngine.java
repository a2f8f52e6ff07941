// Stand-in for the Flutter engine, io.flutter.embedding.engine.FlutterEngine, which is not served: it runs
// no Dart and holds only the messenger of its channels.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
