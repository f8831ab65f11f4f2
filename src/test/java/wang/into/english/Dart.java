package wang.into.english;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android would and plays the Dart side through the engine's messenger. */
public final class Dart {
  private Dart() {
  }

  /** Starts the launcher activity that the manifest names, as Android would. */
  public static MainActivity launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends MainActivity> activity =
        Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
    return Robolectric.buildActivity(activity, launch).setup().get();
  }

  /** The messenger of the launched app's engine, for playing the Dart side. */
  public static BinaryMessenger start() throws ClassNotFoundException {
    return launch().getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  /** Runs the main looper until the condition holds, for at most 30 seconds. */
  public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  public static BinaryMessenger.Reply await(BinaryMessenger.Reply reply) throws InterruptedException {
    idleUntil(() -> reply.done);
    return reply;
  }
}
