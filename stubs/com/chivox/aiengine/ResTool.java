// Stand-in for the speech engine SDK (not served): its resource tools do plain file work, for real.
package com.chivox.aiengine;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ResTool {
  public interface ExtractHint {
    void onProgress(float p);
  }

  /** Unpacks each .zip asset into dstDir and copies any other; null when all are in place. */
  public static String extract(AssetManager assets, String[] paths, File dstDir, ExtractHint hint) {
    dstDir.mkdirs();
    for (int i = 0; i < paths.length; i++) {
      try (InputStream in = assets.open(paths[i])) {
        if (paths[i].endsWith(".zip")) {
          unzip(in, dstDir);
        } else {
          Files.copy(in, new File(dstDir, new File(paths[i]).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      } catch (IOException e) {
        return "extract " + paths[i] + " failed: " + e;
      }
      if (hint != null) {
        hint.onProgress((i + 1f) / paths.length);
      }
    }
    return null;
  }

  private static void unzip(InputStream in, File dstDir) throws IOException {
    ZipInputStream zip = new ZipInputStream(in);
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
      File out = new File(dstDir, entry.getName());
      if (entry.isDirectory()) {
        out.mkdirs();
      } else {
        out.getParentFile().mkdirs();
        Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Maps each item of matchList to the absolute path of the entry in srcDir whose name starts with it. */
  public static JSONObject loadNativeCfg(File srcDir, String[] matchList) {
    JSONObject cfg = new JSONObject();
    File[] entries = srcDir.listFiles();
    for (String match : matchList) {
      for (File entry : entries == null ? new File[0] : entries) {
        if (entry.getName().startsWith(match)) {
          try {
            cfg.put(match, entry.getAbsolutePath());
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
          break;
        }
      }
    }
    return cfg;
  }
}
