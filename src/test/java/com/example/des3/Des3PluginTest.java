/*
 * Plays the Dart side of the des3 plugin's channel against a launched app. Each call sends a map
 * holding the key plus one named argument: encrypt takes a file path, while encryptData and
 * decrypt take bytes. The tests check four things: both encrypt paths give the same bytes, decrypt
 * reverses them, a short key is padded, and failures and unknown methods are answered.
 */
package com.example.des3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wang.into.english.Dart;

@RunWith(RobolectricTestRunner.class)
public class Des3PluginTest {
  /**
   * These are twelve bytes, which is not a whole number of 8-byte blocks, so the expected cipher
   * below is 16 bytes long.
   */
  private static final byte[] PLAIN = "hello, 3DES!".getBytes(StandardCharsets.UTF_8);

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private BinaryMessenger messenger;

  @Before
  public void start() throws Exception {
    messenger = Dart.start();
  }

  private BinaryMessenger.Reply call(String method, String key, String name, Object value) throws Exception {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("key", key);
    arguments.put(name, value);
    return Dart.await(messenger.invokeMethod("flutter.awesome.des3plugin", method, arguments));
  }

  @Test
  public void getPlatformVersion() throws Exception {
    // Only the method matters here, so the key is null and the argument name is a placeholder.
    assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null, "x", null).value);
  }

  @Test
  public void encryptOfAFileAndOfItsBytesAgreeAndDecryptBack() throws Exception {
    File file = tmp.newFile("plain.bin");
    Files.write(file.toPath(), PLAIN);
    byte[] fromFile = (byte[]) call("encrypt", "secret-key", "filePath", file.getPath()).value;
    byte[] fromData = (byte[]) call("encryptData", "secret-key", "data", PLAIN).value;
    assertArrayEquals(fromData, fromFile);
    // Decrypt takes the Base64 answer just as it came back and gives the original bytes.
    assertArrayEquals(PLAIN, (byte[]) call("decrypt", "secret-key", "data", fromFile).value);
  }

  @Test
  public void encryptDataPadsAShortKeyWithZeros() throws Exception {
    // openssl enc -des-ede3 -nosalt -a -K 7365637265742d6b6579 followed by 14 zero bytes
    byte[] cipher = (byte[]) call("encryptData", "secret-key", "data", PLAIN).value;
    // The answer is Base64 text returned as bytes. Its 24 characters stand for 16 cipher bytes,
    // which is two blocks.
    assertEquals("jRvZ4t6loP/M1UWSA9xw9A==", new String(cipher, StandardCharsets.US_ASCII));
  }

  @Test
  public void aMissingFileAnswersAnErrorAndAnUnknownMethodNotImplemented() throws Exception {
    // Only the presence of an error code is checked, not its value.
    assertNotNull(call("encrypt", "secret-key", "filePath", new File(tmp.getRoot(), "none").getPath()).errorCode);
    // An unknown method gets notImplemented rather than an error.
    assertTrue(call("sign", "secret-key", "data", PLAIN).notImplemented);
  }
}
