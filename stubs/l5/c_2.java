// Stand-in for the obfuscated name l5.c_2 of Flutter's EventChannel (io.flutter.plugin.common), which is
// not served: d is setStreamHandler; d_2 is the StreamHandler (a = onListen, b = onCancel), b_2 the
// EventSink. The Dart side's "listen" and "cancel" arrive as method calls through the messenger, and
// events go back to it.
package l5;

import io.flutter.embedding.engine.dart.DartExecutor;

public class c_2 {
    private final DartExecutor messenger;
    private final String name;

    public c_2(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void d(d_2 handler) {
        messenger.setMessageHandler(name, (call, result) -> {
            if ("listen".equals(call.a)) {
                handler.a(call.b, event -> messenger.send(name, event));
                result.success(null);
            } else if ("cancel".equals(call.a)) {
                handler.b(call.b);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface b_2 {
        void success(Object event);
    }

    public interface d_2 {
        void a(Object arguments, b_2 events);

        void b(Object arguments);
    }
}
