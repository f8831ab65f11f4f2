// Stand-in for Flutter's messenger (the engine is a host program, not served). There is no codec:
// arguments pass as the Java objects Flutter's standard codec gives (ArrayList, HashMap, Integer,
// byte[]). It keeps each channel's handler by name and lets the code that plays the Dart side call a
// method, listen on an event channel, and see each invokeMethod that native code makes.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
  private final Map<String, List<MethodCall>> invoked = new ConcurrentHashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
  }

  void invokedByNative(String channel, MethodCall call) {
    invoked.computeIfAbsent(channel, name -> new CopyOnWriteArrayList<>()).add(call);
  }

  /** The method and event channels that have a handler. */
  public Set<String> channels() {
    Set<String> names = new TreeSet<>(methodHandlers.keySet());
    names.addAll(streamHandlers.keySet());
    return names;
  }

  /** Sends a call as Dart would; the reply may come later, from the main looper. */
  public Reply invokeMethod(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return reply;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    } catch (Exception e) {
      reply.error("error", e.getMessage(), Log.getStackTraceString(e));
    }
    return reply;
  }

  /** Listens on an event channel with an argument, as Dart's receiveBroadcastStream does. */
  public Events listen(String channel, Object arguments) {
    Events events = new Events();
    streamHandlers.get(channel).onListen(arguments, events);
    return events;
  }

  /** The calls native code made on a channel, in order. */
  public List<MethodCall> invoked(String channel) {
    return invoked.computeIfAbsent(channel, name -> new CopyOnWriteArrayList<>());
  }

  public static class Reply implements MethodChannel.Result {
    public volatile boolean done, notImplemented;
    public volatile Object value, errorDetails;
    public volatile String errorCode, errorMessage;

    @Override
    public void success(Object result) {
      value = result;
      done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
      errorCode = code;
      errorMessage = message;
      errorDetails = details;
      done = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      done = true;
    }
  }

  public static class Events implements EventChannel.EventSink {
    public final List<Object> received = new CopyOnWriteArrayList<>();
    public volatile boolean ended;

    @Override
    public void success(Object event) {
      received.add(event);
    }

    @Override
    public void error(String code, String message, Object details) {
      received.add("error " + code + ": " + message);
    }

    @Override
    public void endOfStream() {
      ended = true;
    }
  }
}
