// Stand-in for the Flutter engine's DartExecutor, the messenger between the app and Dart, which is not
// served. The app's channels register their handlers here by channel name; with no Dart, a caller (a test
// or the start example) plays the Dart side: it calls a method on a channel and gets the reply, or listens
// to an event channel. Calls arrive on the caller's thread, as Flutter's arrive on the main thread.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.EventSink> dartListeners = new HashMap<>();

    public DartExecutor getBinaryMessenger() {
        return this;
    }

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** An event from the app to the Dart side listening on the channel; dropped when none listens. */
    public void send(String channel, Object event) {
        EventChannel.EventSink listener = dartListeners.get(channel);
        if (listener != null) {
            listener.success(event);
        }
    }

    /** The Dart side calls a method; a channel without a handler answers not implemented, as in Flutter. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side starts listening to an event channel; its events go to listener. */
    public void listen(String channel, Object arguments, EventChannel.EventSink listener, MethodChannel.Result result) {
        dartListeners.put(channel, listener);
        invokeMethod(channel, "listen", arguments, result);
    }

    public void cancel(String channel, Object arguments, MethodChannel.Result result) {
        dartListeners.remove(channel);
        invokeMethod(channel, "cancel", arguments, result);
    }
}
