/*
 * Drives the real MainActivity under Robolectric against the server named by the ujian.server
 * property, playing the phone user. It saves that URL where the app reads it and starts the
 * activity. If the activity opened the notification-policy settings, it grants DND access, then
 * taps the pin button. It then pumps the main looper until the overlay is gone and a ping log line
 * has appeared, or 20 seconds pass. Finally it prints the URL the WebView last loaded.
 */
package id.sch.alirsyad.ujian

import android.app.NotificationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The start: Android starts this app, here Robolectric is the Android. Not a test (the normal run leaves it
// out by its name): mvn test -Dtest=ExamLauncher -Dujian.server=http://127.0.0.1:PORT/siswa/
@RunWith(RobolectricTestRunner::class)
class ExamLauncher {
    @Test
    fun launch() {
        // Sends the app's Log calls to stdout, so the ping result can be read when this is run by
        // hand.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val server = System.getProperty("ujian.server") ?: error("give the server as -Dujian.server=URL")
        // Written with commit(), which is synchronous, before the activity is built, so the saved
        // URL is in place when setup() runs.
        app.getSharedPreferences("AL_IRSYAD_CBT_PREFS", 0).edit().putString("SERVER_URL", server).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(activity.mainLooper)
        // Child order under the root is what the loop relies on: 0 is the WebView and 2 is the
        // overlay.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The phone user: grants DND access in the settings the app opened, then taps the pin button
        if (shadowOf(activity).nextStartedActivity?.action == Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        }
        // Advances the fake clock so posted checks can refresh the overlay after access was
        // granted, before the pin button is searched for.
        looper.idleFor(1, TimeUnit.SECONDS)
        // Returns only leaf views; Buttons are leaves, so none are missed.
        fun buttons(view: View): List<View> = if (view is ViewGroup) (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) } else listOf(view)
        // With no matching button, for example when the overlay has already closed, nothing is
        // tapped.
        buttons(root).filterIsInstance<Button>().firstOrNull { it.text.startsWith("2. Sematkan") }?.performClick()

        val end = System.currentTimeMillis() + 20_000
        // Keeps looping while the overlay still shows or no ping log exists yet, so both must
        // happen, or the 20 s deadline must pass, before it ends.
        while (System.currentTimeMillis() < end && (root.getChildAt(2).visibility != View.GONE ||
                    ShadowLog.getLogs().none { it.msg.startsWith("REST API Status") || it.msg.startsWith("Native REST API Ping failed") })) {
            looper.idleFor(100, TimeUnit.MILLISECONDS)
            // idleFor only moves Robolectric's clock, so a real sleep gives the background ping
            // thread wall time to finish.
            Thread.sleep(100)
        }
        println("Loaded URL: " + shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
    }
}
