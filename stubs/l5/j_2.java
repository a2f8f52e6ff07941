// Stand-in for the obfuscated name l5.j_2 of Flutter's MethodChannel (io.flutter.plugin.common), which is
// not served: e is setMethodCallHandler, d_2 the Result the handler answers through (by its real member
// names). Calls come from the Dart side through the messenger (DartExecutor).
package l5;

import io.flutter.embedding.engine.dart.DartExecutor;

public class j_2 {
    private final DartExecutor messenger;
    private final String name;

    public j_2(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(i_2 call, d_2 result);
    }

    public interface d_2 {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
