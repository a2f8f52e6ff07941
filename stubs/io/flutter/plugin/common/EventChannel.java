// Stand-in for Flutter's io.flutter.plugin.common.EventChannel, with its StreamHandler and EventSink, which
// is not served. The Dart side's "listen" and "cancel" arrive as method calls through the messenger, and
// events go back to it.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class EventChannel {
    private final DartExecutor messenger;
    private final String name;

    public EventChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, (call, result) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, event -> messenger.send(name, event));
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }
}
