/*
 * Hosts the Flutter UI and answers a "backDesktop" call from Dart by sending the app to the
 * background. On creation it draws edge to edge, removes the Android 12+ splash screen without an
 * exit animation, and relaunches itself in a new task when it was started inside the browser's
 * task.
 */
package wang.into.english

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.window.SplashScreenView

import androidx.core.view.WindowCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    private var _rational: Rational? = null
    private var channel: MethodChannel? = null

    companion object {
        const val METHOD_CHANNEL_NAME = "awesome_channel_name"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL_NAME).apply {
            setMethodCallHandler { methodCall, result ->
                when (methodCall.method) {
                    "backDesktop" -> {
                        // The reply is sent before moving to the background. Any other method name
                        // gets no reply.
                        result.success(true)
                        // With false, the task moves back only when this activity is the root of
                        // its task.
                        moveTaskToBack(false)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate so the content lays out behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { view: SplashScreenView -> view.remove() }
        }
        super.onCreate(savedInstanceState)

        // Launched inside the browser's task: restart in a new task of our own
        if (intent.getIntExtra("org.chromium.chrome.extra.TASK_ID", -1) == this.taskId) {
            // The same intent is reused with FLAG_ACTIVITY_NEW_TASK, so the restarted activity
            // keeps its extras.
            this.finish()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

}
