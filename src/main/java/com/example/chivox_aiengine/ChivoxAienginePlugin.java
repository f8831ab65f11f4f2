/*
 * Exposes a native audio evaluation engine library to Flutter through two method channels:
 * requests arrive on the call channel and are dispatched by method name to handlers, and
 * asynchronous output goes back to Dart by invoking aiengine_callback on the callback channel.
 * Engines are created on the Android side and cached in a map under random UUID keys. Dart holds
 * only these keys and passes them to the start, feed, stop, cancel, delete, serial-number and
 * provision calls. Session results and resource-extraction progress are tagged with a callback id
 * chosen by Dart. onAttachedToEngine must run before any call, and onAttachedToActivity before
 * start or extractRes, because their callbacks are posted to the UI thread through the stored
 * activity.
 */
package com.example.chivox_aiengine;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.chivox.aiengine.AudioSrc;
import com.chivox.aiengine.Engine;
import com.chivox.aiengine.EvalResult;
import com.chivox.aiengine.EvalResultListener;
import com.chivox.aiengine.ResTool;
import com.chivox.aiengine.RetValue;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/** ChivoxAienginePlugin */
public class ChivoxAienginePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Kept from onAttachedToEngine so handleToolExtractRes can map Flutter asset names to packaged
   * asset paths.
   */
  FlutterPlugin.FlutterPluginBinding binding; // 可用于获取 asset 路径
  /**
   * The call channel receives requests handled by onMethodCall; the callback channel has no
   * handler and is only used to push aiengine_callback invocations to Dart.
   */
  private MethodChannel channel, callbackChannel; // 方法调用通道和回调方法通道
  private Context context; // 上下文，onAttachedToEngine 后
  private Activity activity; // Activity 操作，onAttachedToActivity 后
  // Android 侧 Engine 缓存，Flutter 侧持有 engineId
  private Map<String, Engine> engines = new HashMap<String, Engine>();

  /**
   * Both channels share the same binary messenger and must match the channel names used on the
   * Dart side; the application context is kept rather than an activity so engine creation does not
   * depend on activity attachment.
   */
  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.chivox.aiengine/call");
    channel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
    callbackChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.chivox.aiengine/callback");
    binding = flutterPluginBinding;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Dispatches by exact method name, and each handler reads its arguments from a positional
    // list; any unknown name replies notImplemented, which Dart sees as a missing plugin method.
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("aiengineNew")) {
      handleAiengineNew(call, result);
    } else if (call.method.equals("aiengineDelete")) {
      handleAiengineDelete(call, result);
    } else if (call.method.equals("aiengineStart")) {
      handleAiengineStart(call, result);
    } else if (call.method.equals("aiengineFeed")) {
      handleAiengineFeed(call, result);
    } else if (call.method.equals("aiengineStop")) {
      handleAiengineStop(call, result);
    } else if (call.method.equals("aiengineCancel")) {
      handleAiengineCancel(call, result);
    } else if (call.method.equals("getDeviceId")) {
      handleGetDeviceId(call, result);
    } else if (call.method.equals("getSerialNumber")) {
      handleGetSerialNumber(call, result);
    } else if (call.method.equals("clearSavedSerialNumber")) {
      handleClearSavedSerialNumber(call, result);
    } else if (call.method.equals("getProvision")) {
      handleGetProvision(call, result);
    } else if (call.method.equals("extractRes")) {
      handleToolExtractRes(call, result);
    } else if (call.method.equals("loadNativeCfg")) {
      handleToolLoadNativeCfg(call, result);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // Flutter's engine ids die with it, so the cached engines are destroyed too.
    for (Engine engine : engines.values()) {
      engine.destroy();
    }
    engines.clear();
  }

  // Engine Methods

  public void handleAiengineNew(@NonNull MethodCall call, @NonNull Result result) {
    // Argument 0 is the engine config as a JSON string; malformed JSON is reported as java_error
    // before any engine creation starts.
    ArrayList<Object> arguments = call.arguments();
    String cfgJson = (String)arguments.get(0);
    JSONObject cfg;
    try {
      cfg = new JSONObject(cfgJson);
    } catch(JSONException e) {
      result.error("java_error", e.getMessage(), null);
      return;
    }
    // 此 engineId 并非引擎 id，是插件内部的对象 id
    String engineId = UUID.randomUUID().toString();
    // Engine.create reports through a callback, so a lock and condition let this handler block
    // until that callback has run and then reply to Dart from the calling thread.
    Lock lock = new ReentrantLock();
    Condition condition = lock.newCondition();
    RetValue[] retErr = new RetValue[1]; // 使用数组突破 final
    final Engine.CreateCallback cb = new Engine.CreateCallback() {
      @Override
      public void onSuccess(Engine localEngine) {
        // Storing the engine before signalling lets the wait loop detect success by the map key,
        // so a signal sent before the wait begins is not lost.
        engines.put(engineId, localEngine);
        lock.lock();
        condition.signal();
        lock.unlock();
      }
      @Override
      public void onFail(RetValue error) {
        // Setting retErr first makes the wait loop's exit condition true for the failure case.
        retErr[0] = error; lock.lock();
        condition.signal();
        lock.unlock();
      }
    };
    Engine.create(context, cfg, cb);
    lock.lock();
    try {
      // Waits until the create callback has stored an engine or an error, which may be before the
      // wait starts. An interrupt reports java_error, and no id is returned.
      while (!engines.containsKey(engineId) && retErr[0] == null) {
        condition.await();
      }
    } catch (InterruptedException e) {
      result.error("java_error", e.getMessage(), null);
      return;
    } finally {
      lock.unlock();
    }
    // Success returns the plugin's UUID, not anything from the engine; failure turns the library's
    // numeric error id into the Flutter error code string, e.g. errId 5 becomes "5", with the
    // library's error text as message.
    if (engines.containsKey(engineId)) {
      result.success(engineId);
    } else {
      result.error(String.valueOf(retErr[0].errId), retErr[0].error, null);
    }
  }

  public void handleAiengineDelete(@NonNull MethodCall call, @NonNull Result result) {
    // An unknown or already deleted id also replies success, so deleting twice gives Dart the same
    // answer.
    ArrayList<Object> arguments = call.arguments();
    String engineId = (String)arguments.get(0);
    if (engines.containsKey(engineId)) {
        // The native engine is destroyed before its map entry is dropped, so the id can no longer
        // reach a destroyed engine afterwards.
        engines.get(engineId).destroy();
        engines.remove(engineId);
        result.success(null);
    } else {
      result.success(null);
    }
  }

  // 组装传给 Flutter 侧 aiengine_callback 的参数
  static public List<Object> makeAiEngineCallbackArgs(String callbackId, String evalResultType, EvalResult evalResult) {
    // Builds the fixed positional list [callbackId, type, isLast, tokenId, text, data,
    // recFilePath]; changing the order changes what each index means on the Dart side. A null
    // tokenId becomes an empty string, while text, data and recFilePath are passed as returned.
    List<Object> args = new ArrayList<Object>();
    args.add(callbackId);
    args.add(evalResultType);
    args.add(evalResult.isLast());
    args.add(evalResult.tokenId() == null ? "" : evalResult.tokenId());
    args.add(evalResult.text());
    args.add(evalResult.data());
    args.add(evalResult.recFilePath());
    return args;
  }

  public void handleAiengineStart(@NonNull MethodCall call, @NonNull Result result) {
    // Arguments are engine id, audio source map, start config JSON string and a callback id; the
    // callback id is captured by the listener so every result sent back carries it.
    ArrayList<Object> arguments = call.arguments();
    String engineId = (String) arguments.get(0);
    Map<String, Object> audioSrcRaw = (Map<String, Object>) arguments.get(1);
    String startCfgJson = (String) arguments.get(2);
    String callbackId = (String) arguments.get(3);// 用这个才能实现异步回调
    // The map from Dart is wrapped as JSON so the same getString/getJSONObject accessors and
    // JSONException handling apply to it and to the start config.
    final JSONObject audioSrcCfg = new JSONObject(audioSrcRaw);
    Engine engine = engines.get(engineId);
    StringBuilder eid = new StringBuilder(); // 使用 StringBuilder 接收 start 返回的 id
    AudioSrc audioSrc;
    JSONObject startCfg; // start 所用参数
    try {
      startCfg = new JSONObject(startCfgJson);
      // Only innerRecorder and outerFeed are accepted; any other value replies error -1 naming the
      // value, and a missing srcType throws JSONException, which is also reported as -1.
      String srcType = audioSrcCfg.getString("srcType");
      if (srcType.equals("innerRecorder")||srcType.equals("outerFeed")) {
        if (srcType.equals("outerFeed")) { // 外部音频输入
          audioSrc = new AudioSrc.OuterFeed();
        } else { // 内录音频输入
          AudioSrc.InnerRecorder audioSrcInnerRecorder = new AudioSrc.InnerRecorder();
          // innerRecorderParam must exist for innerRecorder or getJSONObject throws; each key in
          // it is optional and leaves recordParam's existing value when absent, e.g.
          // {"sampleRate":16000} changes only the sample rate.
          JSONObject innerRecorderParam = audioSrcCfg.getJSONObject("innerRecorderParam");
          if (innerRecorderParam.has("duration")) {
            audioSrcInnerRecorder.recordParam.duration = innerRecorderParam.getInt("duration");
          }
          if (innerRecorderParam.has("channel")) { // 通道数
            audioSrcInnerRecorder.recordParam.channel = innerRecorderParam.getInt("channel");
          }
          if (innerRecorderParam.has("sampleBytes")) { // 采样的字节数
            audioSrcInnerRecorder.recordParam.sampleBytes = innerRecorderParam.getInt("sampleBytes");
          }
          if (innerRecorderParam.has("sampleRate")) { // 采样率
            audioSrcInnerRecorder.recordParam.sampleRate = innerRecorderParam.getInt("sampleRate");
          }
          if (innerRecorderParam.has("saveFile")) {
            audioSrcInnerRecorder.recordParam.saveFile = new File(innerRecorderParam.getString("saveFile"));
          }
          audioSrc = audioSrcInnerRecorder;
        }
      } else {
        result.error("-1", "invalid param audioSrc: 'srcType' not valid: " + srcType, null);
        return;
      }
    } catch(JSONException e) {
      System.out.println(e.getMessage());
      System.out.println(e.toString());
      result.error("-1", e.getMessage(), null);
      return;
    }
    // The listener maps each engine callback to a type string (error, evalResult, binResult, vad,
    // soundIntensity, other) and posts the same aiengine_callback invocation to the UI thread,
    // because MethodChannel.invokeMethod must run on the platform thread.
    RetValue startRes = engine.start(context, audioSrc, eid, startCfg, new EvalResultListener() {
      @Override
      public void onError(String s, EvalResult evalResult) {
        System.out.println(evalResult.type() + ", " + evalResult.tokenId() + ", " + evalResult.text());
          List<Object> args = makeAiEngineCallbackArgs(callbackId, "error", evalResult);
          // 回调可能不在主线程，invokeMethod 需切到 UI 线程
          activity.runOnUiThread(new Runnable() {
              public void run() {
                  callbackChannel.invokeMethod("aiengine_callback", args);
              }
          });
      }

      @Override
      public void onEvalResult(String s, EvalResult evalResult) {
          // The args list is built on the callback thread before posting, so the runnable only
          // sends values already read from the EvalResult.
          List<Object> args = makeAiEngineCallbackArgs(callbackId, "evalResult", evalResult);
          activity.runOnUiThread(new Runnable() {
              public void run() {
                  callbackChannel.invokeMethod("aiengine_callback", args);
              }
          });
      }

      @Override
      public void onBinResult(String s, EvalResult evalResult) {
        // Binary results log the payload length instead of text; the data itself travels in slot 5
        // of the args list.
        System.out.println(evalResult.type() + ", " + evalResult.tokenId() + ", " + evalResult.data().length);
          List<Object> args = makeAiEngineCallbackArgs(callbackId, "binResult", evalResult);
          activity.runOnUiThread(new Runnable() {
              public void run() {
                  callbackChannel.invokeMethod("aiengine_callback", args);
              }
          });
      }

      @Override
      public void onVad(String s, EvalResult evalResult) {
        System.out.println(evalResult.type() + ", " + evalResult.tokenId() + ", " + evalResult.text());
          List<Object> args = makeAiEngineCallbackArgs(callbackId, "vad", evalResult);
          activity.runOnUiThread(new Runnable() {
              public void run() {
                  callbackChannel.invokeMethod("aiengine_callback", args);
              }
          });
      }

      @Override
      public void onSoundIntensity(String s, EvalResult evalResult) {
        System.out.println(evalResult.type() + ", " + evalResult.tokenId() + ", " + evalResult.text());
          List<Object> args = makeAiEngineCallbackArgs(callbackId, "soundIntensity", evalResult);
          activity.runOnUiThread(new Runnable() {
              public void run() {
                  callbackChannel.invokeMethod("aiengine_callback", args);
              }
          });
      }

      @Override
      public void onOther(String s, EvalResult evalResult) {
        System.out.println(evalResult.type() + ", " + evalResult.tokenId() + ", " + evalResult.text());
          List<Object> args = makeAiEngineCallbackArgs(callbackId, "other", evalResult);
          activity.runOnUiThread(new Runnable() {
              public void run() {
                  callbackChannel.invokeMethod("aiengine_callback", args);
              }
          });
      }
    });
    // A null RetValue is treated like errId 0: both reply with the token id written into eid. A
    // nonzero errId becomes the error code string, with the RetValue's text as message.
    if (startRes != null) {
      if (startRes.errId == 0) {
        result.success(eid.toString());
      } else {
        result.error(String.valueOf(startRes.errId), startRes.toString(), null);
      }
    } else {
      result.success(eid.toString());
    }
  }

  /**
   * Arguments are engine id, the audio bytes and a count, all passed straight to engine.feed; the
   * byte[] cast relies on the standard codec delivering Dart's Uint8List as a Java byte array.
   */
  public void handleAiengineFeed(@NonNull MethodCall call, @NonNull Result result) {
    ArrayList<Object> arguments = call.arguments();
    String engineId = (String)arguments.get(0);
    byte[] data = (byte[])arguments.get(1);
    int count = (int)arguments.get(2);
    Engine engine = engines.get(engineId);
    // Reply mapping matches start: null or errId 0 succeed with null, any other errId is sent as
    // the error code string.
    RetValue feedRes = engine.feed(data, count);
    if (feedRes != null) {
      if (feedRes.errId == 0) {
        result.success(null);
      } else {
        result.error(String.valueOf(feedRes.errId), feedRes.toString(), null);
      }
    } else {
      result.success(null);
    }
  }

  public void handleAiengineStop(@NonNull MethodCall call, @NonNull Result result) {
    ArrayList<Object> arguments = call.arguments();
    String engineId = (String)arguments.get(0);
    Engine engine = engines.get(engineId);
    // Same null-or-zero success mapping as feed.
    RetValue stopRes = engine.stop();
    if (stopRes != null) {
      if (stopRes.errId == 0) {
        result.success(null);
      } else {
        result.error(String.valueOf(stopRes.errId), stopRes.toString(), null);
      }
    } else {
      result.success(null);
    }
  }

  public void handleAiengineCancel(@NonNull MethodCall call, @NonNull Result result) {
    ArrayList<Object> arguments = call.arguments();
    String engineId = (String)arguments.get(0);
    Engine engine = engines.get(engineId);
    // Any return value of cancel is not inspected; Dart receives a null success.
    engine.cancel();
    result.success(null);
  }

  // Engine util Methods
  public void handleGetDeviceId(@NonNull MethodCall call, @NonNull Result result) {
    // Needs only the application context, so it works before any engine is created.
    result.success(Engine.getDeviceId(context));
  }

  public void handleGetSerialNumber(@NonNull MethodCall call, @NonNull Result result) {
    ArrayList<Object> arguments = call.arguments();
    // The engine found by id is passed together with the request map converted to JSON; the
    // returned object's toString is sent, so Dart receives text rather than a map.
    String engineId = (String) arguments.get(0);
    Map<String, Object> snReqParamRaw = (Map<String, Object>) arguments.get(1);
    JSONObject snReqParam = new JSONObject(snReqParamRaw);
    Engine engine = engines.get(engineId);
    result.success(Engine.getSerialNumber(context, engine, snReqParam).toString());
  }

  public void handleClearSavedSerialNumber(@NonNull MethodCall call, @NonNull Result result) {
    ArrayList<Object> arguments = call.arguments();
    // The path names the saved serial-number file; the library's return value is passed through to
    // Dart unchanged.
    String snFilePath = (String)arguments.get(0);
    result.success(Engine.clearSavedSerialNumber(context, snFilePath));
  }

  public void handleGetProvision(@NonNull MethodCall call, @NonNull Result result) {
    ArrayList<Object> arguments = call.arguments();
    // Same shape as getSerialNumber: engine by id, request map as JSON, and the result returned as
    // its string form.
    String engineId = (String) arguments.get(0);
    Map<String, Object> proReqParamRaw = (Map<String, Object>) arguments.get(1);
    JSONObject proReqParam = new JSONObject(proReqParamRaw);
    Engine engine = engines.get(engineId);
    result.success(Engine.getProvision(context, engine, proReqParam).toString());
  }

  // Tool Methods

  public void handleToolExtractRes(@NonNull MethodCall call, @NonNull Result result) {
    ArrayList<Object> arguments = call.arguments();
    // Each tail is joined to the prefix with '/' and resolved through Flutter's asset lookup, e.g.
    // prefix "assets" and tail "res.zip" give the key "assets/res.zip", which maps to a packaged
    // path that the AssetManager can open.
    String assetPrefix = (String) arguments.get(0);
    List<String> assetTails = (List<String>) arguments.get(1);
    String dstDirPath = (String) arguments.get(2);
    String callbackId = (String) arguments.get(3);
    File dstDir = new File(dstDirPath);
    List<String> assets = new ArrayList<String>();
    for (String assetTail : assetTails) {
      String assetFilePath = binding.getFlutterAssets().getAssetFilePathByName(assetPrefix + "/" + assetTail);
      System.out.println(assetFilePath);
      assets.add(assetFilePath);
    }
    // 解压进度通过 callbackChannel 回调给 Flutter 侧
    final ResTool.ExtractHint hint = new ResTool.ExtractHint() {
      @Override
      public void onProgress(final float p) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            // Progress sends only [callbackId, progress], so the same aiengine_callback method
            // receives a two-element list here instead of the seven-element list used for engine
            // results.
            final List<Object> args = new ArrayList<Object>();
            args.add(callbackId);
            args.add(p);
            callbackChannel.invokeMethod("aiengine_callback", args);
          }
        });
      }
    };
    String errInfo = ResTool.extract(context.getAssets(), assets.toArray(new String[0]), dstDir, hint);
    // A null error string means extraction succeeded; any non-null string is reported as the
    // message with code -1.
    if (errInfo != null) {
      result.error("-1", errInfo , null);
    } else {
      result.success(null);
    }
  }

  public void handleToolLoadNativeCfg(@NonNull MethodCall call, @NonNull Result result) {
    ArrayList<Object> arguments = call.arguments();
    // matchList is converted to a String array for the library, and the returned config object is
    // sent to Dart as its string form.
    String srcDirPath = (String) arguments.get(0);
    List<String> matchList = (List<String>) arguments.get(1);
    File srcDir = new File(srcDirPath);
    result.success(ResTool.loadNativeCfg(srcDir,  matchList.toArray(new String[0])).toString());
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // The activity is captured here and again on reattach; the handlers use it only to post
    // channel invocations to the UI thread.
    activity = binding.getActivity();
  }

  /**
   * Both detach callbacks leave the stored activity reference unchanged.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
  }
}
