/*
 * Tests MainActivity through its real views, lifecycle calls and WebView clients, with a
 * MockWebServer receiving the native ping. Each test starts with launch(), which stores the server
 * URL and sets DND access before the activity is built. The helpers then find the WebView,
 * progress bar and overlay by their position under the content root, read the overlay's texts, tap
 * its buttons by label prefix, and call the shadow WebView's clients by hand to stand in for page
 * events. Main-thread time is moved with idle() on the paused looper. Results from background
 * threads are waited for in real time, through takeRequest or awaitLog.
 */
package id.sch.alirsyad.ujian

import android.app.NotificationManager
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Shadow used to switch, per test, whether DND policy access counts as granted.
     */
    private val nm = shadowOf(notifications)
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val server = MockWebServer()
    /**
     * Only ever handed to the clients as a URL string. The tests below expect this path to enable
     * exam-room behaviour, while hasil.php and index.php do not.
     */
    private val examRoom = "http://127.0.0.1:1/siswa/ruang_ujian.php"

    /**
     * Shuts the server down after every test, so its port and threads do not carry into the next
     * one.
     */
    @After
    fun stopServer() = server.shutdown()

    // Saves the server URL as the app keeps it, sets DND access, and starts the real activity
    private fun launch(dnd: Boolean = false, url: String = "http://127.0.0.1:1/siswa/"): ActivityController<MainActivity> {
        // commit() writes synchronously, so the value is present before the activity starts.
        app.getSharedPreferences("AL_IRSYAD_CBT_PREFS", 0).edit().putString("SERVER_URL", url).commit()
        nm.setNotificationPolicyAccessGranted(dnd)
        // setup() runs create, start, postCreate, resume and visible. Anything the activity does
        // on resume has therefore already happened when the controller comes back.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Returns null if nothing has been saved.
     */
    private fun savedUrl() = app.getSharedPreferences("AL_IRSYAD_CBT_PREFS", 0).getString("SERVER_URL", null)
    /**
     * With 0 it runs only the tasks due now. A larger value advances the fake clock and runs
     * delayed or repeating tasks up to that time.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    /**
     * Includes each ViewGroup itself as well as its descendants, depth first.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * The tests rely on the root's child order: 0 is the WebView, 1 the ProgressBar and 2 the
     * overlay.
     */
    private val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val MainActivity.webView get() = root.getChildAt(0) as WebView
    private val MainActivity.overlay get() = root.getChildAt(2)
    /**
     * Button extends TextView, so button labels are included here too.
     */
    private val MainActivity.texts get() = all(overlay).filterIsInstance<TextView>().map { it.text.toString() }
    private val MainActivity.js get() = shadowOf(webView)
    /**
     * first() throws if no overlay button has that prefix, so a missing button fails the test.
     */
    private fun MainActivity.tap(text: String) = all(overlay).filterIsInstance<Button>().first { it.text.startsWith(text) }.performClick()
    /**
     * Infix and binds tighter than !=, so this reads as (flags and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun MainActivity.keepsScreenOn() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    /**
     * The shadow WebView only records loadUrl, so onPageStarted is called by hand to let the
     * activity's client see the navigation.
     */
    private fun MainActivity.startPage(url: String) { webView.loadUrl(url); js.webViewClient.onPageStarted(webView, url, null) }
    /**
     * Returns null when no dialog has been shown since the last reset.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun press(which: Int) { dialog()!!.getButton(which).performClick(); idle() }
    /**
     * Waits up to 5 s of real time. It returns null if the app sent no request, which then fails
     * the path comparison.
     */
    private fun pingPath() = server.takeRequest(5, TimeUnit.SECONDS)?.path
    /**
     * Polls the captured logs every 20 ms and fails with the missing text once 5 s have passed.
     */
    private fun awaitLog(text: String) {
        val end = System.currentTimeMillis() + 5000
        while (ShadowLog.getLogs().none { it.msg.contains(text) }) {
            assertTrue("no log: $text", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun startShowsOverlayThenOpensExamOnceSecured() {
        val activity = launch().get()
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0 && activity.keepsScreenOn())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
        assertTrue("Fitur Keamanan Wajib Diaktifkan" in activity.texts)
        assertEquals(View.VISIBLE, activity.overlay.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        nm.setNotificationPolicyAccessGranted(true)
        // With access granted and the task pinned, the check passes, the overlay hides, and the
        // saved URL is loaded.
        activity.startLockTask()
        assertTrue(activity.checkSecurityRequirements(false))
        assertEquals(View.GONE, activity.overlay.visibility)
        assertEquals("http://127.0.0.1:1/siswa/", activity.js.lastLoadedUrl)

        activity.showExitDialog()
        assertTrue(all(dialog()!!.window!!.decorView).any { (it as? TextView)?.text == "Keluar Aplikasi Ujian" })
        // open throws if an asset is missing, and read() returns -1 only at end of stream, so each
        // file must exist and be non-empty.
        for (file in listOf("katex.min.css", "katex.min.js", "mhchem.min.js", "auto-render.min.js")) {
            assertTrue(activity.assets.open("katex/$file").use { it.read() } >= 0)
        }

        // A crash on a background thread is toasted, then that thread ends
        val crashing = Thread { throw IllegalStateException("uji") }.apply { isDaemon = true; start() }
        // Waits up to about 250 × 20 ms = 5 s for that toast, without asserting on it.
        repeat(250) { if (!ShadowToast.showedToast("Terjadi kendala sistem: uji")) Thread.sleep(20) }
        // Runs main-looper work up to 3.5 s ahead; join then waits up to 5 s, and the thread must
        // have ended.
        idle(3500)
        crashing.join(5000)
        assertFalse(crashing.isAlive)
    }

    @Test
    fun gateFollowsDndAndPinStates() {
        val activity = launch().get()
        assertTrue("BELUM DIIZINKAN" in activity.texts && "BELUM AKTIF / LAIN KALI" in activity.texts)
        // Drops the settings intent that launch itself started, so the next assertion sees only
        // the one from the tap.
        shadowOf(activity).clearNextStartedActivities()
        activity.tap("1. Izinkan Akses Jangan Ganggu (DND)")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        nm.setNotificationPolicyAccessGranted(true)
        // One second of fake time is enough for the activity to notice the new grant and refresh
        // the badges.
        idle(1000)
        assertTrue("SUDAH DIIZINKAN" in activity.texts && "BELUM AKTIF / LAIN KALI" in activity.texts)
        activity.tap("2. Sematkan Aplikasi Sekarang")
        assertTrue(activity.isLockTaskPinned())
        // Pinning must not start any activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun gateBadgesWhenPinnedWithoutDnd() {
        val activity = launch().get()
        activity.startLockTask()
        idle(1000)
        assertTrue("BELUM DIIZINKAN" in activity.texts && "SUDAH AKTIF (TERKUNCI)" in activity.texts)
        assertTrue("Aplikasi berhasil disematkan. Tombol navigasi dan Recent Apps telah terkunci." in activity.texts)
        assertTrue("1. Izinkan Akses Jangan Ganggu (DND)" in activity.texts)
        assertEquals(View.VISIBLE, activity.overlay.visibility)
    }

    @Test
    fun startWithDndGrantedPinsAndEntersExam() {
        val url = server.url("/siswa/").toString()
        val activity = launch(dnd = true, url = url).get()
        assertTrue(activity.isLockTaskPinned())
        assertEquals(View.GONE, activity.overlay.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(url, activity.js.lastLoadedUrl)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        for (stream in listOf(AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM)) {
            assertEquals(0, audio.getStreamVolume(stream))
        }
        // The ping path is derived from the saved URL: here /siswa/ becomes
        // /api/index.php?action=ping.
        assertEquals("/api/index.php?action=ping", pingPath())
    }

    @Test
    fun guardLocksAgainWhenDndIsLostAndReopensWhenItReturns() {
        val activity = launch(dnd = true).get()
        nm.setNotificationPolicyAccessGranted(false)
        idle(1000)
        assertEquals(View.VISIBLE, activity.overlay.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
        nm.setNotificationPolicyAccessGranted(true)
        idle(1000)
        assertEquals(View.GONE, activity.overlay.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun guardChecksOnFocusAndNotWhilePaused() {
        val controller = launch(dnd = true)
        val activity = controller.get()
        controller.pause()
        activity.stopLockTask()
        idle(1000)
        assertEquals(View.GONE, activity.overlay.visibility)
        activity.onWindowFocusChanged(true)
        assertEquals(View.VISIBLE, activity.overlay.visibility)
    }

    @Test
    fun pingLogsServerSuccess() {
        server.enqueue(MockResponse().setBody("{\"success\": true}"))
        launch(dnd = true, url = server.url("/ujian/siswa/login.php").toString())
        assertEquals("/ujian/api/index.php?action=ping", pingPath())
        awaitLog("REST API Status: true")
    }

    @Test
    fun pingUrlWithoutSiswaAndInvalidUrl() {
        val activity = launch().get()
        // trimEnd leaves a URL without any path, and the ping still goes to
        // /api/index.php?action=ping at the root.
        activity.saveServerUrlAndReload(server.url("/").toString().trimEnd('/'))
        assertEquals("/api/index.php?action=ping", pingPath())
        // A string that does not parse as a URL must be reported in the log rather than pinged.
        activity.saveServerUrlAndReload("bukan url")
        awaitLog("Invalid server URL for API ping")
    }

    @Test
    fun serverSettingsSaveReloadAndPing() {
        val activity = launch().get()
        val url = server.url("/siswa/").toString()
        activity.tap("Keluar Aplikasi")
        press(DialogInterface.BUTTON_NEUTRAL)
        val input = all(dialog()!!.window!!.decorView).filterIsInstance<EditText>().single()
        assertEquals("http://127.0.0.1:1/siswa/", input.text.toString())
        input.setText(" $url ")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(url, savedUrl())
        assertEquals(url, activity.js.lastLoadedUrl)
        assertEquals("/api/index.php?action=ping", pingPath())
    }

    @Test
    fun serverSettingsIgnoreEmptyEntry() {
        val activity = launch().get()
        activity.showServerConfigDialog()
        all(dialog()!!.window!!.decorView).filterIsInstance<EditText>().single().setText("   ")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://127.0.0.1:1/siswa/", savedUrl())
        assertNull(activity.js.lastLoadedUrl)
    }

    @Test
    fun exitRestoresPhoneSettings() {
        val policy = NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS, 0, 0)
        notifications.setNotificationPolicy(policy)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0)
        val activity = launch(dnd = true).get()
        activity.onBackPressed()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        assertFalse(activity.isLockTaskPinned())
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        assertEquals(policy, notifications.notificationPolicy)
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
    }

    @Test
    fun destroyRestoresPhoneSettings() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val controller = launch(dnd = true)
        controller.pause().stop().destroy()
        assertFalse(controller.get().isLockTaskPinned())
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING))
    }

    @Test
    fun exitDialogFromOverlayAndBackOnOverlay() {
        val activity = launch().get()
        activity.tap("Keluar Aplikasi")
        assertNotNull(dialog())
        press(DialogInterface.BUTTON_NEGATIVE)
        // Clears the latest-dialog record so dialog() below can only see one opened by back.
        ShadowDialog.reset()
        activity.onBackPressed()
        assertTrue(dialog()!!.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backInExamRoomIsRefused() {
        val activity = launch(dnd = true).get()
        activity.startPage(examRoom)
        activity.onBackPressed()
        assertEquals("Tombol Kembali dinonaktifkan selama ujian berlangsung demi integritas ujian!", ShadowToast.getTextOfLatestToast())
        assertNull(dialog())
    }

    @Test
    fun examRoomTrackingProgressAndSsl() {
        val activity = launch(dnd = true).get()
        activity.startPage(examRoom)
        activity.js.webViewClient.onPageStarted(activity.webView, "http://127.0.0.1:1/siswa/hasil.php", null)
        assertFalse(activity.keepsScreenOn())
        activity.onBackPressed()
        assertNotNull(dialog())
        activity.startPage(examRoom)
        assertTrue(activity.keepsScreenOn())

        val progressBar = activity.root.getChildAt(1) as ProgressBar
        // At 40 the bar shows with that value; at 100 it hides.
        activity.js.webChromeClient.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        activity.js.webChromeClient.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, progressBar.visibility)

        var cancelled = false
        // An SSL error must be cancelled, never allowed to proceed; the SslError itself is passed
        // as null.
        activity.js.webViewClient.onReceivedSslError(activity.webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    /**
     * Sends a load error for the given URL, flagged as main frame or subresource, then runs what
     * the client posted.
     */
    private fun loadError(activity: MainActivity, mainFrame: Boolean) {
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("http://127.0.0.1:1/siswa/")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        activity.js.webViewClient.onReceivedError(activity.webView, request, error)
        idle()
    }

    @Test
    fun offlinePageShowsEscapedSavedUrl() {
        val activity = launch(dnd = true, url = "http://127.0.0.1:1/siswa/?a=1&b=\"x\"").get()
        loadError(activity, mainFrame = false)
        assertNull(activity.js.lastLoadDataWithBaseURL)
        loadError(activity, mainFrame = true)
        val html = activity.js.lastLoadDataWithBaseURL.data
        assertTrue(html.contains("value=\"http://127.0.0.1:1/siswa/?a=1&amp;b=&quot;x&quot;\""))
        assertTrue(html.contains("window.AndroidNative.saveServerUrl(val)"))
        assertTrue(html.contains("location.href = \"http:\\/\\/127.0.0.1:1\\/siswa\\/\";"))
    }

    @Test
    fun javascriptInterface() {
        val activity = launch(dnd = true).get()
        val native = activity.js.getJavascriptInterface("AndroidNative") as MainActivity.WebAppInterface
        assertEquals("1.3.0", native.getAppVersion())
        native.keepScreenOn(false)
        assertFalse(activity.keepsScreenOn())
        native.keepScreenOn(true)
        assertTrue(activity.keepsScreenOn())
        native.exitApp()
        assertTrue(dialog()!!.isShowing)
        dialog()!!.dismiss()
        native.exitExamWithConfirmation()
        assertTrue(dialog()!!.isShowing)
        val url = server.url("/siswa/").toString()
        native.saveServerUrl(url)
        idle()
        assertEquals("http://127.0.0.1:1/siswa/", savedUrl())
        loadError(activity, mainFrame = true)
        native.saveServerUrl(url)
        idle()
        assertEquals(url, savedUrl())
        assertEquals(url, activity.js.lastLoadedUrl)
        assertEquals("/api/index.php?action=ping", pingPath())
    }

    @Test
    fun katexInjectedInOrderOnExamPage() {
        val activity = launch(dnd = true).get()
        fun asset(name: String) = activity.assets.open("katex/$name").bufferedReader().use { it.readText() }
        activity.js.webViewClient.onPageFinished(activity.webView, "http://127.0.0.1:1/siswa/index.php")
        assertNull(activity.js.lastEvaluatedJavascript)
        activity.js.webViewClient.onPageFinished(activity.webView, examRoom)
        assertEquals("typeof window.katex !== 'undefined'", activity.js.lastEvaluatedJavascript)
        var answer: String? = "false"
        for (script in listOf(asset("katex.min.js"), asset("mhchem.min.js"), asset("auto-render.min.js"))) {
            // The first callback answers "false" to the probe and each later one answers null.
            // Each answer must trigger the next script, in order: katex, then mhchem, then
            // auto-render.
            activity.js.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            assertEquals(script, activity.js.lastEvaluatedJavascript)
            answer = null
        }
        // After the last script loads, the ready callback must be called.
        activity.js.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertTrue(activity.js.lastEvaluatedJavascript.contains("window.onKaTeXReady();"))
    }

    @Test
    fun katexAlreadyLoadedOnlyCallsReady() {
        val activity = launch(dnd = true).get()
        activity.js.webViewClient.onPageFinished(activity.webView, examRoom)
        activity.js.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(activity.js.lastEvaluatedJavascript.contains("setupKaTeX();"))
        assertFalse(activity.js.lastEvaluatedJavascript.contains("katex"))
    }

    @Test
    fun leavingDuringExamReportsViolations() {
        val controller = launch(dnd = true)
        val activity = controller.get()
        activity.startPage(examRoom)
        controller.pause()
        idle(5000)
        assertTrue(activity.js.lastEvaluatedJavascript.contains("handleViolationTriggered("))
        controller.stop()
        idle()
        assertTrue(activity.js.lastEvaluatedJavascript.contains("handleDirectLevel3Block("))
    }

    @Test
    fun shortLeaveOrLeaveOutsideExamRoomIsNoViolation() {
        val controller = launch(dnd = true)
        val activity = controller.get()
        controller.pause()
        idle(5000)
        activity.startPage(examRoom)
        controller.resume().pause()
        idle(4000)
        controller.resume()
        idle(2000)
        assertNull(activity.js.lastEvaluatedJavascript)
    }

    @Test
    fun lostFocusHidesBarsAgain() {
        val activity = launch(dnd = true).get()
        activity.window.insetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
        activity.onWindowFocusChanged(false)
        idle()
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
    }
}
