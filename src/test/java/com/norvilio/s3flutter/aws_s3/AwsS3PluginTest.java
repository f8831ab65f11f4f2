/*
 * Runs the S3 plugin against an S3Proxy server started once for the class on a local port, backed
 * by a transient blob store, and points AwsUtil's endpoint property at that server. The store is
 * wrapped so that latches can hold two transfers part-way. The put of held.bin waits until the
 * cancel test releases it, and the joining of parts.bin's parts waits until the multipart test
 * releases it. Each test launches the app and calls the method channel with a file path, object
 * key, optional customer key and aws_json. It listens on the status stream for that key and
 * compares the stored or downloaded bytes with the random source file.
 */
package com.norvilio.s3flutter.aws_s3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.util.Md5Utils;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.blobstore.BlobStore;
import org.gaul.s3proxy.blobstore.ForwardingBlobStore;
import org.gaul.s3proxy.blobstore.domain.MultipartUpload;
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;

import wang.into.english.Dart;

@RunWith(RobolectricTestRunner.class)
public class AwsS3PluginTest {
  private static final String CHANNEL = "com.example.s3Flutter/aws_s3";
  private static final String STREAM = "com.example.s3Flutter/uploading_status";
  /**
   * Dummy credentials suffice because the server checks none. The bucket and region give the
   * default bucket and the client's region.
   */
  private static final String AWS_JSON = "{\"bucket\":\"bucket\",\"region\":\"us-east-1\",\"credentials\":"
      + "{\"key\":\"AKID\",\"secret\":\"SECRET\",\"token\":\"TOKEN\",\"expire\":3600}}";
  private static BlobStore store;
  private static S3Proxy s3Proxy;
  /**
   * The first latch tells the test that a put of held.bin has reached the server; the second lets
   * that put go on once the cancel has been checked.
   */
  private static final CountDownLatch held = new CountDownLatch(1), cancelled = new CountDownLatch(1);
  /**
   * One SSE-C key for parts.bin, shared by the test and the store, because the store must add it
   * when joining the parts.
   */
  private static final String partsKey = customerKey();
  private static final CountDownLatch joining = new CountDownLatch(1), joined = new CountDownLatch(1);

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private BinaryMessenger messenger;

  @BeforeClass
  public static void startS3() throws Exception {
    store = new ForwardingBlobStore(new TransientNio2BlobStore()) {
      @Override
      public PutObjectResponse putBlob(PutObjectRequest request, InputStream in) {
        if (request.key().equals("held.bin")) { // keeps this upload running until the test cancels it
          held.countDown();
          try {
            cancelled.await(30, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            throw new IllegalStateException(e);
          }
        }
        return super.putBlob(request, in);
      }

      @Override
      public CompleteMultipartUploadResponse completeMultipartUpload(MultipartUpload mpu, CompleteMultipartUploadRequest request) {
        if (mpu.blobName().equals("parts.bin")) { // holds the join of the parts until the test lets it go
          // Tells the test that the join has started, so it can check that the plugin has not
          // answered yet.
          joining.countDown();
          try {
            joined.await(30, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            throw new IllegalStateException(e);
          }
          // S3 joins SSE-C parts without the key, which the SDK does not send; S3Proxy asks for it
          request = request.toBuilder().sseCustomerAlgorithm("AES256").sseCustomerKey(partsKey)
              .sseCustomerKeyMD5(Md5Utils.md5AsBase64(Base64.getDecoder().decode(partsKey))).build();
        }
        return super.completeMultipartUpload(mpu, request);
      }
    };
    store.createContainer("bucket");
    // Port 0 lets the system pick a free port, which is read back below. No authentication is
    // required, so the dummy credentials pass, and unknown request headers are not refused.
    s3Proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
        .awsAuthentication(AuthenticationType.NONE, null, null).ignoreUnknownHeaders(true).build();
    s3Proxy.start();
    // Polls every 10 ms, with no time limit, until the server reports STARTED.
    while (!s3Proxy.getState().equals("STARTED")) {
      Thread.sleep(10);
    }
    // AwsUtil reads this property each time it builds a client, so every plugin call from here on
    // reaches the local server.
    System.setProperty(AwsUtil.ENDPOINT_PROPERTY, "http://127.0.0.1:" + s3Proxy.getPort());
  }

  @AfterClass
  public static void stopS3() throws Exception {
    s3Proxy.stop();
  }

  @Before
  public void start() throws Exception {
    messenger = Dart.start();
  }

  /**
   * Returns the pending reply without waiting, so a test can act while the transfer runs. A null
   * customerKey is sent as a null map entry.
   */
  private BinaryMessenger.Reply call(String method, String filePath, String key, String customerKey, String awsJson) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("filePath", filePath);
    arguments.put("key", key);
    arguments.put("customerKey", customerKey);
    arguments.put("aws_json", awsJson);
    return messenger.invokeMethod(CHANNEL, method, arguments);
  }

  /**
   * Uses random bytes so that a short, shifted or mixed-up transfer cannot compare equal.
   */
  private File file(String name, int size) throws Exception {
    byte[] bytes = new byte[size];
    new SecureRandom().nextBytes(bytes);
    File file = tmp.newFile(name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  /**
   * Reads the stored object straight from the blob store rather than through the server.
   */
  private static byte[] stored(String key) throws Exception {
    try (InputStream in = store.getBlob("bucket", key)) {
      return in.readAllBytes();
    }
  }

  /**
   * Makes 32 random bytes, the size of an AES-256 key, encoded as the Base64 text the plugin
   * takes.
   */
  private static String customerKey() {
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    return Base64.getEncoder().encodeToString(key);
  }

  @Test
  public void uploadWithoutCustomerKeyStreamsProgress() throws Exception {
    File file = file("plain.bin", 100_000);
    BinaryMessenger.Events events = messenger.listen(STREAM, "plain.bin");
    assertEquals("success", Dart.await(call("uploadToS3", file.getPath(), "plain.bin", null, AWS_JSON)).value);
    assertArrayEquals(Files.readAllBytes(file.toPath()), stored("plain.bin"));
    assertFalse(events.received.isEmpty());
  }

  @Test
  public void uploadWithCustomerKeyReadsBackOnlyWithThatKey() throws Exception {
    File file = file("secret.bin", 100_000);
    String customerKey = customerKey();
    BinaryMessenger.Events events = messenger.listen(STREAM, "secret.bin");
    assertEquals("success", Dart.await(call("uploadToS3", file.getPath(), "secret.bin", customerKey, AWS_JSON)).value);
    // The last status of this upload is the integer 1.
    assertEquals(1, events.received.get(events.received.size() - 1));

    File back = new File(tmp.getRoot(), "back.bin");
    assertEquals("success", Dart.await(call("downloadS3File", back.getPath(), "secret.bin", customerKey, AWS_JSON)).value);
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(back.toPath()));
    // Without the key the object can't be read back, and the call is answered with code "8".
    assertEquals("8", Dart.await(call("downloadS3File", back.getPath(), "secret.bin", null, AWS_JSON)).errorCode);
  }

  @Test
  public void multipartUploadAnswersOnceThePartsAreJoined() throws Exception {
    // The file is 16 MiB plus one byte, so the upload is sent in parts and ends in the join that
    // the store holds back.
    File file = file("parts.bin", 16 * 1024 * 1024 + 1);
    BinaryMessenger.Events events = messenger.listen(STREAM, "parts.bin");
    BinaryMessenger.Reply upload = call("uploadToS3", file.getPath(), "parts.bin", partsKey, AWS_JSON);
    try {
      // Waits until the server is joining the parts and the stream has already reported 1.0. The
      // reply must still be pending, so the plugin answers only after the join.
      Dart.idleUntil(() -> joining.getCount() == 0 && events.received.contains(1.0));
      assertFalse(upload.done);
    } finally {
      // Releases the join even if an assertion fails, so the server thread is not left waiting.
      joined.countDown();
    }
    assertEquals("success", Dart.await(upload).value);
    assertArrayEquals(Files.readAllBytes(file.toPath()), stored("parts.bin"));
  }

  @Test
  public void downloadWithoutCustomerKey() throws Exception {
    File file = file("open.bin", 50_000);
    Dart.await(call("uploadToS3", file.getPath(), "open.bin", null, AWS_JSON));
    File back = new File(tmp.getRoot(), "open-back.bin");
    BinaryMessenger.Events events = messenger.listen(STREAM, "open.bin");
    // An empty customer key counts as none, which matches the upload made without one.
    assertEquals("success", Dart.await(call("downloadS3File", back.getPath(), "open.bin", "", AWS_JSON)).value);
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(back.toPath()));
    // 1.0 is the second-to-last event, so one more event follows it.
    assertEquals(1.0, events.received.get(events.received.size() - 2));
  }

  @Test
  public void cancelAbortsARunningUpload() throws Exception {
    File file = file("held.bin", 100_000);
    BinaryMessenger.Events events = messenger.listen(STREAM, "held.bin");
    BinaryMessenger.Reply upload = call("uploadToS3", file.getPath(), "held.bin", customerKey(), AWS_JSON);
    // Waits until the put is held at the server, so the cancel hits an upload that is still
    // running.
    assertTrue(held.await(30, TimeUnit.SECONDS));
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true));
    try {
      // Cancel takes the object key and is answered at once.
      assertTrue(messenger.invokeMethod(CHANNEL, "cancel", "held.bin").done);
      // the plugin's copy thread, waiting on the upload, only prints how that wait ended
      Dart.idleUntil(() -> printed.toString().contains("Copy waitForCompletion e=java.util.concurrent.CancellationException"));
      // The cancelled upload answers "8", its stream is closed, and it never reported the integer
      // 1.
      assertEquals("8", Dart.await(upload).errorCode);
      assertTrue(events.ended);
      assertFalse(events.received.contains(1));
    } finally {
      System.setOut(out);
      // Frees the held put so the server thread does not wait out its 30 seconds.
      cancelled.countDown();
    }
  }

  @Test
  public void errorsAnswerCode8() throws Exception {
    File file = file("x.bin", 10);
    // An aws_json without credentials is answered with "8".
    assertEquals("8", Dart.await(call("uploadToS3", file.getPath(), "x.bin", null, "{\"bucket\":\"bucket\",\"region\":\"us-east-1\"}")).errorCode);
    // So is a download of a key that was never stored.
    assertEquals("8", Dart.await(call("downloadS3File", file.getPath(), "missing.bin", null, AWS_JSON)).errorCode);
  }
}
