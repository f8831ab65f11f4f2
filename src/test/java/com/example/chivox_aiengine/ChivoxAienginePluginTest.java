/*
 * Drives the speech engine plugin as the Dart side would, and checks both its replies and the
 * calls it makes back on the callback channel. Each test launches the app anew and opens sessions
 * on an engine id that aiengineNew returns, passing arguments as a positional list. Callbacks
 * carry the callback id the caller chose. The expected levels, sizes and codes are those that the
 * Engine class computes and returns.
 */
package com.example.chivox_aiengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wang.into.english.Dart;

@RunWith(RobolectricTestRunner.class)
public class ChivoxAienginePluginTest {
  /**
   * Gives each test its own empty folder for save files, serial files and unpacked resources.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private BinaryMessenger messenger;
  /**
   * A live record, in order, of the calls the plugin makes to Dart on the callback channel;
   * lastCallback reads its newest entry.
   */
  private List<MethodCall> callbacks;

  @Before
  public void start() throws Exception {
    messenger = Dart.start();
    callbacks = messenger.invoked("com.chivox.aiengine/callback");
  }

  /**
   * Sends the arguments as one positional list, then runs the main looper until the reply arrives,
   * failing after 30 seconds.
   */
  private BinaryMessenger.Reply call(String method, Object... arguments) throws Exception {
    return Dart.await(messenger.invokeMethod("com.chivox.aiengine/call", method, new ArrayList<>(Arrays.asList(arguments))));
  }

  private String newEngine() throws Exception {
    // A non-empty config lets engine creation succeed, and the reply value is the new engine's id
    // string.
    return (String) call("aiengineNew", "{\"appKey\":\"app\",\"secretKey\":\"secret\"}").value;
  }

  private static Map<String, Object> source(String srcType, Map<String, Object> innerRecorderParam) {
    Map<String, Object> source = new HashMap<>();
    source.put("srcType", srcType);
    source.put("innerRecorderParam", innerRecorderParam);
    return source;
  }

  private List<?> lastCallback() {
    MethodCall callback = callbacks.get(callbacks.size() - 1);
    assertEquals("aiengine_callback", callback.method);
    return (List<?>) callback.arguments;
  }

  @Test
  public void platformVersionAndDeviceId() throws Exception {
    assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion").value);
    String deviceId = (String) call("getDeviceId").value;
    assertFalse(deviceId.isEmpty());
    // The id is the same on each call because it is a name-based UUID of the build fingerprint and
    // the Android ID.
    assertEquals(deviceId, call("getDeviceId").value);
  }

  @Test
  public void aiengineNewGivesAnIdOrTheCreateError() throws Exception {
    assertFalse(newEngine().isEmpty());
    // An empty config makes Engine.create fail with ERR_CFG, which comes back as the error code
    // "60001".
    assertEquals("60001", call("aiengineNew", "{}").errorCode);
  }

  @Test
  public void outerFeedSessionReportsIntensityAndResult() throws Exception {
    String engineId = newEngine();
    String tokenId = (String) call("aiengineStart", engineId, source("outerFeed", null), "{}", "cb1").value;
    assertFalse(tokenId.isEmpty());

    byte[] audio = {0, 0x40, 0, (byte) 0xc0, 0, 0, 0, 0}; // 16384, -16384, 0, 0
    // Only the first 4 bytes count. Samples 16384 and -16384 give an RMS of 16384, and 100 * 16384
    // / 32768 = 50.
    assertNull(call("aiengineFeed", engineId, audio, 4).errorCode);
    // The list holds the callback id, then the result's type, last flag, token id, text, data and
    // recording path.
    assertEquals(Arrays.asList("cb1", "soundIntensity", false, tokenId, "{\"sound_intensity\":50}", null, null), lastCallback());

    assertNull(call("aiengineStop", engineId).errorCode);
    List<?> result = lastCallback();
    assertEquals(Arrays.asList("cb1", "evalResult", true, tokenId), result.subList(0, 4));
    JSONObject text = new JSONObject((String) result.get(4));
    // This is 4, not 8, because stop measures only what feed kept.
    assertEquals(4, text.getInt("audio_bytes"));
    assertEquals(50, text.getInt("sound_intensity"));

    assertNull(call("aiengineDelete", engineId).value);
    // Once deleted, the engine id can no longer start a session.
    assertEquals("error", call("aiengineStart", engineId, source("outerFeed", null), "{}", "cb2").errorCode);
  }

  @Test
  public void innerRecorderSavesToItsFile() throws Exception {
    String engineId = newEngine();
    File saveFile = new File(tmp.getRoot(), "rec.wav");
    Map<String, Object> param = new HashMap<>();
    param.put("sampleRate", 16000);
    param.put("saveFile", saveFile.getPath());
    assertNull(call("aiengineStart", engineId, source("innerRecorder", param), "{}", "cb1").errorCode);
    assertNull(call("aiengineStop", engineId).errorCode);
    assertTrue(saveFile.exists());
    // Nothing is recorded, so stop writes an empty file. The seventh callback entry is that file's
    // absolute path.
    assertEquals(saveFile.getAbsolutePath(), lastCallback().get(6));
  }

  @Test
  public void cancelDropsTheSessionAndErrorsAnswerCodes() throws Exception {
    String engineId = newEngine();
    // Microphone input, and an inner recorder without its parameters, are both refused with "-1"
    // and leave no session, so a feed then gets ERR_NO_SESSION.
    assertEquals("-1", call("aiengineStart", engineId, source("microphone", null), "{}", "cb1").errorCode);
    assertEquals("-1", call("aiengineStart", engineId, source("innerRecorder", null), "{}", "cb1").errorCode);
    assertEquals("60002", call("aiengineFeed", engineId, new byte[4], 4).errorCode);

    assertNull(call("aiengineStart", engineId, source("outerFeed", null), "{}", "cb1").errorCode);
    // Cancel drops the kept audio, so the later stop finds no session and no callback is ever
    // sent.
    assertNull(call("aiengineCancel", engineId).errorCode);
    assertEquals("60002", call("aiengineStop", engineId).errorCode);
    assertTrue(callbacks.isEmpty());
  }

  @Test
  public void licenceCallsAreRefusedAndTheSavedSerialIsCleared() throws Exception {
    String engineId = newEngine();
    // The refusal comes back as a normal reply whose JSON carries the licence error 60010 as
    // errId.
    assertEquals(60010, new JSONObject((String) call("getSerialNumber", engineId, new HashMap<>()).value).getInt("errId"));
    assertEquals(60010, new JSONObject((String) call("getProvision", engineId, new HashMap<>()).value).getInt("errId"));
    File serial = tmp.newFile("serial.txt");
    assertEquals(true, call("clearSavedSerialNumber", serial.getPath()).value);
    assertFalse(serial.exists());
  }

  @Test
  public void extractResUnpacksAssetsAndLoadNativeCfgFindsThem() throws Exception {
    File dst = new File(tmp.getRoot(), "res");
    assertNull(call("extractRes", "res", Arrays.asList("eval.zip"), dst.getPath(), "cb1").errorCode);
    // The last callback is progress 1.0 under the caller's id.
    assertEquals(Arrays.asList("cb1", 1.0f), lastCallback());
    assertEquals("word model\n", new String(Files.readAllBytes(new File(dst, "eval.en.word.score/res.dat").toPath())));

    // In both cases the prefix maps to the absolute path of the unpacked folder whose name begins
    // with it.
    JSONObject cfg = new JSONObject((String) call("loadNativeCfg", dst.getPath(), Arrays.asList("eval.en", "vad")).value);
    assertEquals(new File(dst, "eval.en.word.score").getAbsolutePath(), cfg.getString("eval.en"));
    assertEquals(new File(dst, "vad.v1").getAbsolutePath(), cfg.getString("vad"));

    // A zip name that is not among the assets is answered with "-1".
    assertEquals("-1", call("extractRes", "res", Arrays.asList("none.zip"), dst.getPath(), "cb2").errorCode);
  }
}
