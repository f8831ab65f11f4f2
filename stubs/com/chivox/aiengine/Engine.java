// Stand-in for the speech engine SDK (not served): the maker's engine scores speech with its own
// native code and servers. This one keeps a session's audio and reports what it can compute from it:
// its size and sound level. Licences come from the maker's server, which always refuses here.
package com.chivox.aiengine;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Engine {
  public static final int ERR_CFG = 60001, ERR_NO_SESSION = 60002, ERR_DESTROYED = 60003, ERR_IO = 60004,
      ERR_LICENCE = 60010;

  public interface CreateCallback {
    void onSuccess(Engine engine);

    void onFail(RetValue error);
  }

  private static final RetValue OK = new RetValue(0, null);

  private boolean destroyed;
  private String tokenId;
  private AudioSrc audioSrc;
  private EvalResultListener listener;
  private ByteArrayOutputStream audio;

  /** Starts in the background and answers from another thread. */
  public static void create(Context context, JSONObject cfg, CreateCallback callback) {
    new Thread(() -> {
      if (cfg == null || cfg.length() == 0) {
        callback.onFail(new RetValue(ERR_CFG, "engine cfg is empty"));
      } else {
        callback.onSuccess(new Engine());
      }
    }).start();
  }

  public synchronized RetValue start(Context context, AudioSrc audioSrc, StringBuilder eid, JSONObject startCfg,
      EvalResultListener listener) {
    if (destroyed) {
      return new RetValue(ERR_DESTROYED, "engine destroyed");
    }
    tokenId = UUID.randomUUID().toString().replace("-", "");
    this.audioSrc = audioSrc;
    this.listener = listener;
    audio = new ByteArrayOutputStream();
    eid.append(tokenId);
    return OK;
  }

  public synchronized RetValue feed(byte[] data, int count) {
    RetValue closed = checkSession();
    if (closed != null) {
      return closed;
    }
    audio.write(data, 0, count);
    listener.onSoundIntensity(tokenId, new EvalResult("soundIntensity", false, tokenId,
        "{\"sound_intensity\":" + level(data, count) + "}", null, null));
    return OK;
  }

  public synchronized RetValue stop() {
    RetValue closed = checkSession();
    if (closed != null) {
      return closed;
    }
    byte[] bytes = audio.toByteArray();
    String recFilePath = null;
    if (audioSrc instanceof AudioSrc.InnerRecorder) {
      File saveFile = ((AudioSrc.InnerRecorder) audioSrc).recordParam.saveFile;
      if (saveFile != null) {
        try (FileOutputStream out = new FileOutputStream(saveFile)) {
          out.write(bytes);
        } catch (IOException e) {
          return new RetValue(ERR_IO, e.toString());
        }
        recFilePath = saveFile.getAbsolutePath();
      }
    }
    String text;
    try {
      text = new JSONObject().put("tokenId", tokenId).put("audio_bytes", bytes.length)
          .put("sound_intensity", level(bytes, bytes.length)).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    audio = null;
    listener.onEvalResult(tokenId, new EvalResult("evalResult", true, tokenId, text, null, recFilePath));
    return OK;
  }

  public synchronized RetValue cancel() {
    audio = null;
    return OK;
  }

  public synchronized void destroy() {
    audio = null;
    destroyed = true;
  }

  private RetValue checkSession() {
    if (destroyed) {
      return new RetValue(ERR_DESTROYED, "engine destroyed");
    }
    return audio == null ? new RetValue(ERR_NO_SESSION, "no session started") : null;
  }

  /** Root mean square of the 16-bit little-endian samples, as a percentage of full scale. */
  static int level(byte[] data, int count) {
    int samples = count / 2;
    if (samples == 0) {
      return 0;
    }
    double sum = 0;
    for (int i = 0; i < samples; i++) {
      int sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
      sum += (double) sample * sample;
    }
    return (int) Math.round(100 * Math.sqrt(sum / samples) / 32768);
  }

  public static String getDeviceId(Context context) {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return UUID.nameUUIDFromBytes((Build.FINGERPRINT + androidId).getBytes(StandardCharsets.UTF_8)).toString();
  }

  public static RetValue getSerialNumber(Context context, Engine engine, JSONObject param) {
    return new RetValue(ERR_LICENCE, "licence server refused the serial number request");
  }

  public static RetValue getProvision(Context context, Engine engine, JSONObject param) {
    return new RetValue(ERR_LICENCE, "licence server refused the provision request");
  }

  /** Deletes the saved serial number file; true when it is gone. */
  public static boolean clearSavedSerialNumber(Context context, String path) {
    File file = new File(path);
    return file.delete() || !file.exists();
  }
}
