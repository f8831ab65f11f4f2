/*
 * Launches the whole app and checks what its start sets up: the application class, two SDK
 * settings, the window's layout flag, and exactly the five channels listed by its engine's
 * messenger. It also checks that MainActivity restarts itself in a new task when an intent extra
 * names its own task as the browser's. Finally, it checks that the backDesktop call moves the task
 * to the back.
 */
package wang.into.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.jiguang.api.utils.JCollectionAuth;

import com.umeng.commonsdk.UMConfigure;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void start() throws Exception {
    // Starting the app has set the analytics SDK key and switched the push SDK's collection auth
    // off.
    assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
    assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.sAppkey);
    assertEquals(Boolean.FALSE, JCollectionAuth.auth);

    MainActivity activity = Dart.launch();
    // False means the window lays its content out behind the system bars.
    assertEquals(false, ReflectionHelpers.getField(activity.getWindow(), "mDecorFitsSystemWindows"));
    BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    System.out.println("running, channels: " + messenger.channels());
    assertEquals(new TreeSet<>(Arrays.asList("awesome_channel_name", "flutter.awesome.des3plugin",
        "com.chivox.aiengine/call", "com.example.s3Flutter/aws_s3", "com.example.s3Flutter/uploading_status")),
        messenger.channels());
  }

  @Test
  public void relaunchesInItsOwnTaskWhenStartedInTheBrowsersTask() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity = controller.get();
    // A browser task id equal to the activity's own task makes the activity finish and restart
    // itself in a new task.
    activity.getIntent().putExtra("org.chromium.chrome.extra.TASK_ID", activity.getTaskId());
    controller.setup();
    assertTrue(activity.isFinishing());
    Intent restarted = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restarted.getComponent().getClassName());
    assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra("org.chromium.chrome.extra.TASK_ID", activity.getTaskId() + 1)).setup();
    assertFalse(other.get().isFinishing());
    assertNotNull(other.get().getFlutterEngine());
  }

  @Test
  public void backDesktopMovesTheTaskBack() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    BinaryMessenger.Reply reply = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .invokeMethod("awesome_channel_name", "backDesktop", null);
    // backDesktop answers true once it has moved the task to the back.
    assertEquals(Boolean.TRUE, Dart.await(reply).value);
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }
}
