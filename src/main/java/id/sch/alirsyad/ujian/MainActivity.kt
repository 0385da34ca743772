/*
 * Hosts a web exam inside a full-screen WebView, which stays hidden behind a native overlay until
 * two device conditions hold: the app has Do Not Disturb policy access and the task is in lock
 * task (screen pinning) mode. checkSecurityRequirements is the one switch between overlay and
 * WebView; it runs at startup, on resume, when focus returns and every second from
 * securityGuardRunnable. When it first unlocks, it silences notifications and audio and saves the
 * earlier settings in the previous* fields, which restoreDndAndAudio writes back on exit.
 * WebViewClient callbacks track whether the exam page is loaded (isExamStarted), and onPause and
 * onStop then call JavaScript hooks on that page to report leaving. WebAppInterface lets page
 * script open the exit dialog and toggle keep-screen-on, and lets only the offline error page
 * change the stored server URL.
 */
package id.sch.alirsyad.ujian

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Builds its whole view tree in code, with no layout resource: one FrameLayout holding the
 * WebView, a thin progress bar and the security overlay. Children of a FrameLayout are drawn in
 * the order they are added, so the overlay, added last, covers the other two.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Kept GONE and paused while the overlay is shown. Its current URL is what onPause, onStop and
     * onBackPressed inspect to tell whether the exam page is open.
     */
    private lateinit var webView: WebView
    /**
     * Shown while a page loads. The WebChromeClient sets its progress below 100, and reaching 100
     * or onPageFinished hides it again.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Holds only the server URL under prefKeyServer. Every reader falls back to defaultServerUrl
     * when the key is absent or its value is null.
     */
    private lateinit var prefs: SharedPreferences

    // Security Overlay UI variables
    private lateinit var securityOverlay: ScrollView
    /**
     * These views are kept as fields because updateSecurityOverlayUi rewrites their text and
     * backgrounds on each failing check. The other overlay views never change after they are
     * built.
     */
    private lateinit var tvDndBadge: TextView
    private lateinit var tvPinBadge: TextView
    private lateinit var btnActionSecurity: Button
    private lateinit var btnExitSecurity: Button
    private lateinit var tvPinSubtext: TextView
    
    /**
     * Used wherever no URL is stored. pingServerApiAsync builds its ping endpoint from the text
     * before "/siswa/", so a URL of this shape maps to an API path at the same host root.
     */
    private val defaultServerUrl = "https://ujian.contoh.example/siswa/"
    private val prefKeyServer = "SERVER_URL"

    // Native HTTP client for background server pings
    private val apiClient by lazy {
        // Built lazily on the first ping. Connect and read each time out after 10 seconds; a
        // timeout ends up in onFailure, which only logs it.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    // Focus, Blur, and Leave Detection Handlers/Vars
    private var isAppInForeground = true
    /**
     * Main-thread handler for the 5-second grace timer posted in onPause. onResume removes every
     * pending message on it, and that is what cancels a violation report when the user comes back
     * in time.
     */
    private val blurToleranceHandler = Handler(Looper.getMainLooper())
    /**
     * Set in onPageStarted from the URL being loaded: true only for URLs containing
     * "ruang_ujian.php". The lifecycle checks require both this flag and the WebView's current URL
     * to match.
     */
    private var isExamStarted = false

    // High-frequency security monitoring guard
    private val securityGuardHandler = Handler(Looper.getMainLooper())
    /**
     * Runs one check and then re-posts itself 1000 ms later, so once started it polls until
     * onPause or onDestroy removes it. onResume removes it before posting it again, so only one
     * chain of posts exists. autoPrompt is false, so the poll never opens settings or requests
     * pinning by itself.
     */
    private val securityGuardRunnable = object : Runnable {
        override fun run() {
            checkSecurityRequirements(autoPrompt = false)
            securityGuardHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Setup order matters: the overlay must be built before the first checkSecurityRequirements,
     * because that call reads securityOverlay, the badge fields and webView. Any exception during
     * setup shows a toast and finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show uncaught exceptions as a toast instead of crashing silently
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            android.util.Log.e("UjianContoh", "Uncaught Exception in thread ${thread.name}", throwable)
            // A thread without a Looper, which is any plain background thread, gets one prepared
            // so that Toast can be shown from it. The delayed quitSafely after 3.5 s lets
            // Looper.loop below return, so that thread can end. The main thread already has a
            // Looper, so no quit is posted there.
            if (Looper.myLooper() == null) {
                Looper.prepare()
                // A background thread ends once the toast has been shown
                Handler(Looper.myLooper()!!).postDelayed({ Looper.myLooper()?.quitSafely() }, 3500)
            }
            // Looper.loop on the next line pumps messages so the toast is actually displayed. On a
            // thread prepared above, it returns when the delayed quit runs.
            Toast.makeText(applicationContext, "Terjadi kendala sistem: ${throwable.localizedMessage}", Toast.LENGTH_LONG).show()
            Looper.loop()
        }

        // Everything from window flags to the first security check sits in one try block, so a
        // failure at any step ends the activity through the catch below.
        try {
            // Keep screen on and disable screenshots (blocks screen capture and taking screenshots)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, 
                WindowManager.LayoutParams.FLAG_SECURE
            )
            // FLAG_SECURE, set above, keeps window content out of screenshots and off non-secure
            // displays. The keep-screen-on flag added here is later set or cleared for each page
            // by onPageStarted.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            
            // MODE_PRIVATE keeps the file readable only by this app. The file name must stay the
            // same, or a server URL saved earlier is no longer found.
            prefs = getSharedPreferences("AL_IRSYAD_CBT_PREFS", Context.MODE_PRIVATE)

            // This root layout is the only content view. The overlay and the WebView are switched
            // by visibility inside it, never added or removed later.
            val rootLayout = FrameLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.parseColor("#0f172a"))
            }

            webView = WebView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Starts GONE. Only checkSecurityRequirements makes it visible, once both
                // requirements hold.
                visibility = View.GONE
            }
            rootLayout.addView(webView)

            // Horizontal style with a fixed height of 14 raw pixels, not dp. A FrameLayout child
            // with no gravity set sits at the top-left, so the bar lies along the top edge above
            // the WebView.
            progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    14
                )
                isIndeterminate = false
                max = 100
                visibility = View.GONE
            }
            rootLayout.addView(progressBar)

            buildSecurityOverlayView()
            // Added after the WebView and progress bar, so it is drawn above both and covers the
            // whole screen while visible.
            rootLayout.addView(securityOverlay)

            setContentView(rootLayout)

            // setupWebView runs before any loadUrl, so the JS interface, cookie setting and both
            // clients are in place for the first page.
            setupWebView()
            // Hides the system bars straight away. The check that follows is the only call that
            // passes autoPrompt = true, and so the only place that opens DND settings or requests
            // pinning without a tap.
            hideSystemUI()

            // Verify security parameters at startup and prompt for the missing ones
            checkSecurityRequirements(autoPrompt = true)
            
        } catch (e: Exception) {
            // Failures here come from building views or setting up the WebView. The activity
            // closes rather than run without its overlay.
            android.util.Log.e("UjianContoh", "Error initializing MainActivity", e)
            Toast.makeText(this, "Gagal memulai aplikasi: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // --- Programmatic UI Overlay construction ---
    private fun buildSecurityOverlayView() {
        // Starts VISIBLE, so exam content is covered from the first frame. isFillViewport
        // stretches the single child column to at least the screen height.
        securityOverlay = ScrollView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#0f172a"))
            isFillViewport = true
            visibility = View.VISIBLE
        }

        // Every badge, card and button is added to this one vertical column in display order. The
        // enclosing ScrollView lets it scroll on short screens.
        val container = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Padding goes through dpToPx, so spacing scales with screen density. For example, 36
            // dp at density 2.0 becomes 72 px.
            setPadding(dpToPx(22), dpToPx(36), dpToPx(22), dpToPx(36))
        }

        // Header badge / Shield
        val tvHeaderBadge = TextView(this).apply {
            text = "PERINGATAN KEAMANAN UJIAN"
            textSize = 11f
            setTextColor(Color.parseColor("#ef4444"))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dpToPx(14), dpToPx(5), dpToPx(14), dpToPx(5))
            // A corner radius of 20 dp on a badge only a few dp tall rounds its ends into a pill
            // shape.
            background = createRoundedDrawable("#450a0a", "#dc2626", dpToPx(20))
        }
        container.addView(tvHeaderBadge)

        val tvTitle = TextView(this).apply {
            text = "Fitur Keamanan Wajib Diaktifkan"
            textSize = 20f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(14) }
        }
        container.addView(tvTitle)

        val tvSub = TextView(this).apply {
            text = "MTS CONTOH - PANGKALAN UJIAN CBT"
            textSize = 12f
            setTextColor(Color.parseColor("#86efac"))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(4) }
        }
        container.addView(tvSub)

        val tvDesc = TextView(this).apply {
            text = "Demi integritas ujian madrasah, Anda tidak dapat membuka soal atau melanjutkan ujian sebelum 2 fitur keamanan berikut diaktifkan sepenuhnya. Hal ini untuk mengunci tombol Recent Apps, notifikasi chat WhatsApp/Telegram, dan panggilan telepon."
            textSize = 13f
            setTextColor(Color.parseColor("#94a3b8"))
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(12)
                bottomMargin = dpToPx(20)
            }
        }
        container.addView(tvDesc)

        // Step 1 Card: Screen Pinning
        val cardPin = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(14) }
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
            background = createRoundedDrawable("#1e293b", "#334155", dpToPx(14))
        }
        val rowPinHeader = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val tvPinTitle = TextView(this).apply {
            text = "1. Sematkan Aplikasi (Kiosk Lock)"
            textSize = 14f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            // A width of zero with weight 1 gives the title all the row space left after the
            // badge, which keeps the badge at the right edge.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        rowPinHeader.addView(tvPinTitle)

        // Its starting text is replaced by the pinned or not-pinned text on the first failing
        // check, through updateSecurityOverlayUi.
        tvPinBadge = TextView(this).apply {
            text = "BELUM AKTIF"
            textSize = 11f
            setTextColor(Color.parseColor("#991b1b"))
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
            background = createRoundedDrawable("#fee2e2", "#fca5a5", dpToPx(6))
        }
        rowPinHeader.addView(tvPinBadge)
        cardPin.addView(rowPinHeader)

        // Kept as a field because updateSecurityOverlayUi swaps this guidance text by pin state.
        // The DND card's subtext never changes.
        tvPinSubtext = TextView(this).apply {
            text = "Wajib disematkan untuk mengunci tombol Recent Apps, Home, dan bilah notifikasi. Pastikan memilih 'Mengerti' saat muncul dialog konfirmasi dari sistem Android."
            textSize = 12f
            setTextColor(Color.parseColor("#94a3b8"))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(6) }
        }
        cardPin.addView(tvPinSubtext)
        container.addView(cardPin)

        // Step 2 Card: Do Not Disturb (DND)
        val cardDnd = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(24) }
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
            background = createRoundedDrawable("#1e293b", "#334155", dpToPx(14))
        }
        val rowDndHeader = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val tvDndTitle = TextView(this).apply {
            text = "2. Akses Jangan Ganggu (DND)"
            textSize = 14f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        rowDndHeader.addView(tvDndTitle)

        tvDndBadge = TextView(this).apply {
            text = "BELUM DIIZINKAN"
            textSize = 11f
            setTextColor(Color.parseColor("#991b1b"))
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
            background = createRoundedDrawable("#fee2e2", "#fca5a5", dpToPx(6))
        }
        rowDndHeader.addView(tvDndBadge)
        cardDnd.addView(rowDndHeader)

        val tvDndSubtext = TextView(this).apply {
            text = "Wajib diizinkan agar seluruh notifikasi pesan WhatsApp, Telegram, panggilan telepon, dan getaran disembunyikan sementara selama aplikasi aktif."
            textSize = 12f
            setTextColor(Color.parseColor("#94a3b8"))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(6) }
        }
        cardDnd.addView(tvDndSubtext)
        container.addView(cardDnd)

        // Activate Main Action Button
        btnActionSecurity = Button(this).apply {
            text = "Aktifkan Fitur Keamanan Sekarang"
            textSize = 14f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            background = createRoundedDrawable("#16a34a", "#15803d", dpToPx(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(50)
            ).apply { bottomMargin = dpToPx(10) }
            // One button serves both steps. handleUserActivateSecurityClick picks the step from
            // the current state, DND first and pinning second.
            setOnClickListener { handleUserActivateSecurityClick() }
        }
        container.addView(btnActionSecurity)

        // Exit Button (Allow clean exit if required)
        btnExitSecurity = Button(this).apply {
            text = "Keluar Aplikasi"
            textSize = 14f
            setTextColor(Color.parseColor("#fca5a5"))
            typeface = Typeface.DEFAULT_BOLD
            background = createRoundedDrawable("#7f1d1d", "#991b1b", dpToPx(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(48)
            )
            // The exit dialog is the only way out while the overlay is up. Its positive button
            // restores DND, audio and pinning before finishing.
            setOnClickListener { showExitDialog() }
        }
        container.addView(btnExitSecurity)

        // The ScrollView gets exactly one child, the column, as ScrollView requires.
        securityOverlay.addView(container)
    }

    // GradientDrawable builder helper
    private fun createRoundedDrawable(bgColorHex: String, strokeColorHex: String, radiusPx: Int): GradientDrawable {
        // The radius comes in pixels already converted by the caller, while the 1 dp stroke width
        // is converted here. Color.parseColor throws IllegalArgumentException for a malformed hex
        // string.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx.toFloat()
            setColor(Color.parseColor(bgColorHex))
            setStroke(dpToPx(1), Color.parseColor(strokeColorHex))
        }
    }

    // DP to PX conversion helper
    private fun dpToPx(dp: Int): Int {
        // Multiplies by the display density and truncates toward zero. For example, 22 dp at
        // density 2.75 is 60.5, which becomes 60 px.
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // --- Check Functions for Security State ---
    // Checks whether the user granted "Do Not Disturb Access"
    fun isDndPermissionGranted(): Boolean {
        // Reports whether the app holds notification policy access, which setInterruptionFilter
        // and setNotificationPolicy need. A missing service counts as not granted.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        return nm?.isNotificationPolicyAccessGranted ?: false
    }

    // Checks if Android is currently pinned in Screen Lock (Lock Task Mode)
    fun isLockTaskPinned(): Boolean {
        // Any lock task state other than NONE counts, so both user screen pinning and locked
        // (device-owner) mode pass. A missing service counts as not pinned.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    // Binds dialog button to trigger settings intents and screen pinning
    private fun handleUserActivateSecurityClick() {
        // Handles one requirement per tap, in a fixed order: DND access first, then pinning. When
        // both already hold, the tap does nothing here; the next check is what removes the
        // overlay.
        if (!isDndPermissionGranted()) {
            try {
                Toast.makeText(this, "Silakan izinkan akses Jangan Ganggu untuk Ujian Contoh", Toast.LENGTH_SHORT).show()
                // Opens the system screen where the user grants DND access per app. No result
                // comes back to the activity; the grant is noticed by the check in onResume or by
                // the one-second poll.
                val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Buka Pengaturan HP > Akses Jangan Ganggu", Toast.LENGTH_LONG).show()
            }
        } else if (!isLockTaskPinned()) {
            try {
                // For an app not allow-listed by a device owner, this asks the system to pin the
                // task and shows a confirmation the user may decline. Whether pinning happened is
                // read later through isLockTaskPinned, not here.
                startLockTask()
                Toast.makeText(this, "Pilih 'Mengerti' pada dialog sistem Android untuk menyematkan aplikasi!", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                android.util.Log.w("UjianContoh", "startLockTask warning: ${e.message}")
                Toast.makeText(this, "Gagal menyematkan aplikasi: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Central security enforcement validator that toggles visibility and stays active
    fun checkSecurityRequirements(autoPrompt: Boolean = false): Boolean {
        // Returns true only when both requirements hold. Each transition is guarded by the
        // overlay's current visibility, so the unlock work (resume WebView, silence, first load)
        // runs once per hiding. Repeated calls from the poll with an unchanged state only refresh
        // the badges on the failing side.
        val dndGranted = isDndPermissionGranted()
        val pinActive = isLockTaskPinned()

        if (dndGranted && pinActive) {
            // Both activated! Mute, activate DND, hide the overlay, show the WebView
            if (securityOverlay.visibility != View.GONE) {
                // Hiding the overlay first also makes the guard above false for later polls, so
                // this block does not run again until the overlay has been shown once more.
                securityOverlay.visibility = View.GONE
                webView.visibility = View.VISIBLE
                // Pairs with webView.onPause on the locking path below, so the WebView is resumed
                // each time the overlay is removed.
                webView.onResume()
                // Saves the original device settings only on the first call, because of its null
                // checks. If pinning lapses and is restored, the settings saved at the first
                // unlock are kept.
                applyDndSilenceAndMute()
                hideSystemUI()

                // Load the server page only if the WebView has nothing loaded yet
                val currentUrl = prefs.getString(prefKeyServer, defaultServerUrl) ?: defaultServerUrl
                // The server page is loaded only into an empty WebView. After a re-lock and
                // unlock, whatever page was open stays put instead of going back to the start
                // page.
                val loadedUrl = webView.url
                if (loadedUrl == null || loadedUrl.isEmpty() || loadedUrl == "about:blank") {
                    webView.loadUrl(currentUrl)
                    // The ping runs alongside the page load. Its result is only logged and does
                    // not affect what is shown.
                    pingServerApiAsync(currentUrl)
                }
                android.util.Log.i("UjianContoh", "Fitur keamanan lengkap. Ruang ujian dibuka!")
            }
            return true
        } else {
            // Missing one or both! Block screen and show overlay
            if (securityOverlay.visibility != View.VISIBLE) {
                // Showing the overlay and hiding the WebView together means the page cannot be
                // seen or touched while either requirement is missing.
                securityOverlay.visibility = View.VISIBLE
                webView.visibility = View.GONE
                // Called once per showing of the overlay, matching the onResume call on the unlock
                // path.
                webView.onPause()
            }
            // Runs on every failing check, so a change made while the overlay is up, such as
            // granting DND in settings, shows on the badges within about one poll interval.
            updateSecurityOverlayUi(dndGranted, pinActive)

            // Only the startup call prompts. It follows the same DND-then-pinning order as the
            // button and silently drops failures, leaving the button as the way to retry.
            if (autoPrompt) {
                if (!dndGranted) {
                    try {
                        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        startActivity(intent)
                    } catch (e: Exception) {}
                } else if (!pinActive) {
                    try {
                        startLockTask()
                    } catch (e: Exception) {}
                }
            }
            return false
        }
    }

    /**
     * Each badge follows its own flag, while the button label follows the same order as
     * handleUserActivateSecurityClick. For example, DND granted but not pinned gives the step-2
     * label. All three button branches set the same background; only the label differs.
     */
    private fun updateSecurityOverlayUi(dndGranted: Boolean, pinActive: Boolean) {
        // Update DND badge
        if (dndGranted) {
            tvDndBadge.text = "SUDAH DIIZINKAN"
            tvDndBadge.setTextColor(Color.parseColor("#166534"))
            tvDndBadge.background = createRoundedDrawable("#dcfce7", "#86efac", dpToPx(6))
        } else {
            tvDndBadge.text = "BELUM DIIZINKAN"
            tvDndBadge.setTextColor(Color.parseColor("#991b1b"))
            tvDndBadge.background = createRoundedDrawable("#fee2e2", "#fca5a5", dpToPx(6))
        }

        // Update screen pinning badge
        if (pinActive) {
            tvPinBadge.text = "SUDAH AKTIF (TERKUNCI)"
            tvPinBadge.setTextColor(Color.parseColor("#166534"))
            tvPinBadge.background = createRoundedDrawable("#dcfce7", "#86efac", dpToPx(6))
            tvPinSubtext.text = "Aplikasi berhasil disematkan. Tombol navigasi dan Recent Apps telah terkunci."
        } else {
            tvPinBadge.text = "BELUM AKTIF / LAIN KALI"
            tvPinBadge.setTextColor(Color.parseColor("#991b1b"))
            tvPinBadge.background = createRoundedDrawable("#fee2e2", "#fca5a5", dpToPx(6))
            tvPinSubtext.text = "Wajib disematkan! Jika sebelumnya Anda memilih 'Lain Kali', tekan tombol hijau di bawah dan pilih 'Mengerti' pada dialog Android."
        }

        // Modify button behavior relative to selected steps
        if (!dndGranted) {
            // This label and the one below name the step the next tap will perform, so they must
            // stay in the same order as handleUserActivateSecurityClick.
            btnActionSecurity.text = "1. Izinkan Akses Jangan Ganggu (DND)"
            btnActionSecurity.background = createRoundedDrawable("#16a34a", "#15803d", dpToPx(12))
        } else if (!pinActive) {
            btnActionSecurity.text = "2. Sematkan Aplikasi Sekarang"
            btnActionSecurity.background = createRoundedDrawable("#16a34a", "#15803d", dpToPx(12))
        } else {
            btnActionSecurity.text = "Fitur Keamanan Lengkap - Masuk Ujian"
            btnActionSecurity.background = createRoundedDrawable("#16a34a", "#15803d", dpToPx(12))
        }
    }

    // --- DND & Silent Helpers ---

    private var previousDndFilter: Int? = null
    /**
     * These hold the device settings from before the first silencing. Null means nothing has been
     * saved yet; that is both the save-once guard in applyDndSilenceAndMute and the skip condition
     * in restoreDndAndAudio. The values live only in this activity instance.
     */
    private var previousDndPolicy: NotificationManager.Policy? = null
    private var previousRingerMode: Int? = null
    private var previousStreamRingVolume: Int? = null
    private var previousStreamNotifVolume: Int? = null
    private var previousStreamSystemVolume: Int? = null

    /**
     * Runs its body on the UI thread. Each part is skipped when its service or permission is
     * missing. An exception in the DND part reaches the outer catch and skips the audio part,
     * while audio setter errors are swallowed on their own.
     */
    private fun applyDndSilenceAndMute() {
        runOnUiThread {
            try {
                // 1. Activate DND "Total Silence"
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                if (nm != null && nm.isNotificationPolicyAccessGranted) {
                    if (previousDndFilter == null) {
                        // Saved only on the first call, so later unlocks cannot overwrite the
                        // user's own filter with the silent filter set here.
                        previousDndFilter = nm.currentInterruptionFilter
                    }
                    // The Policy constructor below, with its suppressed-effects argument, needs
                    // API 28, so older devices only get the interruption filter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (previousDndPolicy == null) {
                            previousDndPolicy = nm.notificationPolicy
                        }
                        try {
                            // No priority categories are allowed, so the sender arguments have no
                            // category to apply to. The fourth argument combines the visual
                            // effects to hide: full-screen intents, lights, peeking, status bar
                            // icons, ambient display and the notification list.
                            val suppressedPolicy = NotificationManager.Policy(
                                0, 0, 0,
                                NotificationManager.Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT or
                                        NotificationManager.Policy.SUPPRESSED_EFFECT_LIGHTS or
                                        NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK or
                                        NotificationManager.Policy.SUPPRESSED_EFFECT_STATUS_BAR or
                                        NotificationManager.Policy.SUPPRESSED_EFFECT_AMBIENT or
                                        NotificationManager.Policy.SUPPRESSED_EFFECT_NOTIFICATION_LIST
                            )
                            nm.setNotificationPolicy(suppressedPolicy)
                        } catch (e: Exception) {
                            android.util.Log.w("UjianContoh", "SuppressedPolicy warning: ${e.message}")
                        }
                    }
                    // INTERRUPTION_FILTER_NONE lets nothing through. Unlike the saved values, it
                    // is set again on every unlock.
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
                    android.util.Log.i("UjianContoh", "DND Total Silence AKTIF")
                }

                // 2. Completely mute audio volumes
                val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (am != null) {
                    if (previousRingerMode == null) {
                        // Ringer mode and the three stream volumes are saved together under one
                        // null check on the ringer mode, so they are captured as one set from the
                        // same moment.
                        previousRingerMode = am.ringerMode
                        previousStreamRingVolume = am.getStreamVolume(AudioManager.STREAM_RING)
                        previousStreamNotifVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                        previousStreamSystemVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM)
                    }
                    try {
                        // A flags value of 0 changes the volume with no on-screen panel and no
                        // sound. A refused change is swallowed here so it does not reach the outer
                        // catch.
                        am.ringerMode = AudioManager.RINGER_MODE_SILENT
                        am.setStreamVolume(AudioManager.STREAM_RING, 0, 0)
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)
                        am.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0)
                    } catch (e: Exception) {}
                }
            } catch (e: Exception) {
                android.util.Log.e("UjianContoh", "Error applying silence & mute", e)
            }
        }
    }

    /**
     * Undoes applyDndSilenceAndMute and also ends lock task. It is called from the exit dialog and
     * again from onDestroy, so it can run twice. The saved fields are not cleared, so a second run
     * writes the same values again.
     */
    private fun restoreDndAndAudio() {
        runOnUiThread {
            try {
                // 1. Ensure screen pinning is stopped
                if (isLockTaskPinned()) {
                    // Only stops lock task when one is active. Any error from stopLockTask is
                    // ignored so that DND and audio are still restored.
                    try { stopLockTask() } catch (e: Exception) {}
                }

                // 2. Restore DND status
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                if (nm != null && nm.isNotificationPolicyAccessGranted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && previousDndPolicy != null) {
                        try {
                            nm.setNotificationPolicy(previousDndPolicy!!)
                        } catch (e: Exception) {}
                    }
                    // With no saved filter, ALL (no DND) is used. This happens, for example, when
                    // the security check never passed, so nothing was silenced.
                    nm.setInterruptionFilter(previousDndFilter ?: NotificationManager.INTERRUPTION_FILTER_ALL)
                }

                // 3. Restore audio
                val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (am != null) {
                    try {
                        // Each value is written back only if it was saved. Ringer mode goes first,
                        // then the three stream volumes.
                        previousRingerMode?.let { am.ringerMode = it }
                        previousStreamRingVolume?.let { am.setStreamVolume(AudioManager.STREAM_RING, it, 0) }
                        previousStreamNotifVolume?.let { am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, it, 0) }
                        previousStreamSystemVolume?.let { am.setStreamVolume(AudioManager.STREAM_SYSTEM, it, 0) }
                    } catch (e: Exception) {}
                }
            } catch (e: Exception) {
                android.util.Log.e("UjianContoh", "Error restoring DND and audio", e)
            }
        }
    }

    // Pings the server API in the background using OkHttp
    private fun pingServerApiAsync(targetUrl: String) {
        // substringBefore returns the whole string when "/siswa/" is absent. A URL ending in
        // "/siswa/" becomes its prefix plus "/api/index.php?action=ping". A URL without that
        // segment gets the suffix appended to its full text, giving a double slash after a
        // trailing "/".
        val baseApiUrl = try {
            // Reconstruct the base API endpoint from the part before "/siswa/"
            val trimmed = targetUrl.substringBefore("/siswa/")
            "$trimmed/api/index.php?action=ping"
        } catch (e: Exception) {
            targetUrl
        }

        // OkHttp's Request.Builder.url throws IllegalArgumentException for text that is not an
        // http or https URL, such as a typed address without a scheme. The ping is then skipped
        // with a warning.
        val request = try {
            Request.Builder()
                .url(baseApiUrl)
                .header("User-Agent", "ContohExamAPK/1.3 (Android; NativeREST)")
                .build()
        } catch (e: IllegalArgumentException) {
            android.util.Log.w("UjianContoh", "Invalid server URL for API ping: ${e.message}")
            return
        }

        // Callbacks run on OkHttp's background threads. They only log and touch no views.
        apiClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                android.util.Log.w("UjianContoh", "Native REST API Ping failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including non-success codes and parse
                // failures.
                response.use {
                    if (it.isSuccessful) {
                        try {
                            // A missing body becomes an empty string, which JSONObject rejects,
                            // and the catch logs that. Only the success flag is read, defaulting
                            // to false, and it is only logged.
                            val json = JSONObject(it.body?.string() ?: "")
                            val success = json.optBoolean("success", false)
                            android.util.Log.i("UjianContoh", "REST API Status: $success")
                        } catch (e: Exception) {
                            android.util.Log.e("UjianContoh", "Parse API ping error", e)
                        }
                    }
                }
            }
        })
    }

    /**
     * Configures settings, cookies, the user agent, the JS bridge and both clients. It must run
     * before the first loadUrl, since the bridge and clients apply to pages loaded after they are
     * attached.
     */
    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        // Lets pages use localStorage and sessionStorage, which are off by default in a WebView.
        settings.domStorageEnabled = true
        @Suppress("DEPRECATION")
        settings.databaseEnabled = true
        settings.loadsImagesAutomatically = true
        
        // Allow network images and loads
        settings.blockNetworkImage = false
        settings.blockNetworkLoads = false
        // Lets script open windows without a user gesture.
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        
        // Zoom, View Port, and Viewport Settings for Responsive Layout
        settings.useWideViewPort = true
        // A wide viewport with overview mode lays pages out by their meta viewport and fits them
        // to the screen width. All zoom is turned off below.
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        
        // Allow file and content access
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        
        // Allow passive mixed content such as images; insecure scripts stay blocked
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Enable third-party cookies for compatibility
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are a per-WebView setting, so this applies only to this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Append an app tag to the user agent
        val customUA = settings.userAgentString + " ContohExamAPK/1.3 (Android; StrictSecurityKiosk; API-Connected)"
        // The default user agent is kept and the app tag appended, so server-side checks that
        // match the default string still work and the app tag is also present.
        settings.userAgentString = customUA

        // Bind JS javascript interface
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidNative")

        // Drives the progress bar and forwards page console output to logcat.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Below 100 the bar is shown and updated; at 100 it is hidden, as onPageFinished
                // also does.
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                }
            }
            
            // Console logging for debugging if needed
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                android.util.Log.d("WebViewConsole", "${consoleMessage?.message()} -- From line ${consoleMessage?.lineNumber()} of ${consoleMessage?.sourceId()}")
                // Returning true marks the message as handled, so only this log line is written
                // for it.
                return true
            }
        }

        // Tracks the exam state from page URLs, loads KaTeX on the exam page, rejects certificate
        // errors and swaps in the offline page when a main-frame load fails.
        webView.webViewClient = object : WebViewClient() {
            // isExamStarted follows each main-page load: a URL containing "ruang_ujian.php" sets
            // it and keeps the screen on. Any other start clears it and the keep-screen-on flag,
            // including loads of the server start page and the offline page.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                
                // When starting to load, check if user is starting the exam!
                if (url != null && url.contains("ruang_ujian.php")) {
                    isExamStarted = true
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    android.util.Log.i("UjianContoh", "Ruang ujian aktif")
                } else {
                    isExamStarted = false
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    android.util.Log.i("UjianContoh", "Di luar ruang ujian (login/non-ujian)")
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                
                // On the exam page, keep the screen on and load KaTeX
                if (url != null && url.contains("ruang_ujian.php")) {
                    // Set again on finish, because keepScreenOn from page script may have cleared
                    // it after the load started.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    // Runs on every finished load of the exam page. injectOfflineKaTeX checks
                    // window.katex first and injects the scripts only when they are missing.
                    injectOfflineKaTeX(view)
                }
            }

            // Cancelling aborts the load for any certificate problem, with no prompt and no
            // exceptions.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Reject pages with certificate errors
                handler?.cancel()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures replace the page with the offline form. A failed image
                // or script inside a page leaves that page as it is.
                if (request?.isForMainFrame == true) {
                    val failingUrl = request.url?.toString() ?: ""
                    showOfflineErrorPage(failingUrl)
                }
            }
        }
    }

    // Suntikkan modul matematika KaTeX dari assets (sepenuhnya offline)
    private fun injectOfflineKaTeX(view: WebView?) {
        // evaluateJavascript hands back the expression result as a JSON string, so a boolean
        // arrives as the text true or false. Any other result, including a null view, goes down
        // the injection path.
        view?.evaluateJavascript("typeof window.katex !== 'undefined'") { result ->
            if (result != "true") {
                try {
                    // All four asset files are read before anything is injected, so a missing file
                    // throws into the catch and nothing is injected at all.
                    val ktCss = assets.open("katex/katex.min.css").bufferedReader().use { it.readText() }
                    val ktJs = assets.open("katex/katex.min.js").bufferedReader().use { it.readText() }
                    val ktMhchem = assets.open("katex/mhchem.min.js").bufferedReader().use { it.readText() }
                    val ktRender = assets.open("katex/auto-render.min.js").bufferedReader().use { it.readText() }

                    // 1. Pasang CSS (dikodekan dalam base64 agar aman disisipkan ke string JS)
                    val base64Css = android.util.Base64.encodeToString(ktCss.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
                    // The fixed element id stops the stylesheet from being added twice when
                    // injection runs again.
                    val injectCssJs = """
                        (function() {
                            if (!document.getElementById('katex-injected-style')) {
                                var style = document.createElement('style');
                                style.id = 'katex-injected-style';
                                style.type = 'text/css';
                                style.innerHTML = window.atob('$base64Css');
                                document.head.appendChild(style);
                            }
                        })();
                    """.trimIndent()
                    view.evaluateJavascript(injectCssJs, null)

                    // 2. Suntikkan library KaTeX secara berurutan
                    view.evaluateJavascript(ktJs) {
                        // Each script runs in the callback of the one before, because
                        // evaluateJavascript is asynchronous. The KaTeX core is therefore in place
                        // before the mhchem extension and auto-render, which build on it.
                        view.evaluateJavascript(ktMhchem) {
                            view.evaluateJavascript(ktRender) {
                                // 3. Panggil `window.onKaTeXReady()` setelah semua script dimuat
                                val triggerJs = """
                                (function() {
                                    if (typeof window.onKaTeXReady === 'function') {
                                        window.onKaTeXReady();
                                    } else if (typeof setupKaTeX === 'function') {
                                        setupKaTeX();
                                    }
                                })();
                        """.trimIndent()
                        // The page hook runs only after all three scripts. It prefers
                        // window.onKaTeXReady, falls back to a global setupKaTeX, and does nothing
                        // if neither exists.
                        view.evaluateJavascript(triggerJs, null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only logged. The exam page stays usable without math rendering.
                    android.util.Log.w("UjianContoh", "KaTeX offline inject notice: ${e.message}")
                }
            } else {
                // Library is already loaded, immediately trigger the callback
                val triggerJs = """
                    (function() {
                        if (typeof window.onKaTeXReady === 'function') {
                            window.onKaTeXReady();
                        } else if (typeof setupKaTeX === 'function') {
                            setupKaTeX();
                        }
                    })();
                """.trimIndent()
                // Fires the same hook when KaTeX is already present, so the page hook runs after
                // every exam-page finish either way.
                view?.evaluateJavascript(triggerJs, null)
            }
        }
    }

    // Halaman Fallback Untuk Loading Error / Offline Server configuration
    private fun showOfflineErrorPage(failingUrl: String) {
        // The input is prefilled with the stored server URL, while the retry button goes back to
        // the URL that failed.
        val currentUrl = prefs.getString(prefKeyServer, defaultServerUrl) ?: defaultServerUrl
        // Escape the stored URL before placing it into the HTML attribute
        val safeUrl = TextUtils.htmlEncode(currentUrl)
        // Two values are embedded. The HTML-escaped server URL goes into the input's value
        // attribute. The failing URL goes into the script as a JSON-quoted string literal. The
        // save button passes input longer than 5 characters to AndroidNative.saveServerUrl, and
        // only navigates to it directly when the bridge is missing.
        val errorHtml = """
            <!DOCTYPE html>
            <html lang="id">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>Server Ujian Belum Terhubung</title>
                <style>
                    body {
                        font-family: system-ui, -apple-system, sans-serif;
                        background: linear-gradient(135deg, #0f172a 0%, #1e293b 100%);
                        color: #ffffff;
                        margin: 0;
                        padding: 24px;
                        display: flex;
                        flex-direction: column;
                        align-items: center;
                        justify-content: center;
                        min-height: 90vh;
                        box-sizing: border-box;
                    }
                    .card {
                        background: #1e293b;
                        padding: 28px 24px;
                        border-radius: 18px;
                        border: 1px solid #334155;
                        width: 100%;
                        max-width: 420px;
                        text-align: center;
                    }
                    .badge {
                        display: inline-block;
                        padding: 6px 14px;
                        background: #fee2e2;
                        color: #b91c1c;
                        font-weight: 700;
                        border-radius: 999px;
                        font-size: 13px;
                        margin-bottom: 12px;
                    }
                    h2 {
                        margin: 8px 0;
                        color: #4ade80;
                        font-size: 20px;
                    }
                    p {
                        color: #94a3b8;
                        font-size: 14px;
                        line-height: 1.5;
                        margin-bottom: 18px;
                    }
                    input[type="text"] {
                        width: 100%;
                        padding: 12px 14px;
                        background: #0f172a;
                        color: #ffffff;
                        border: 1.5px solid #16a34a;
                        border-radius: 10px;
                        font-size: 14px;
                        box-sizing: border-box;
                        margin-bottom: 14px;
                        outline: none;
                    }
                    button {
                        width: 100%;
                        padding: 13px;
                        background: #16a34a;
                        color: white;
                        font-weight: 700;
                        font-size: 15px;
                        border: none;
                        border-radius: 10px;
                        cursor: pointer;
                        margin-bottom: 8px;
                    }
                    button:active {
                        background: #15803d;
                    }
                    .btn-secondary {
                        background: #334155;
                        color: #e2e8f0;
                    }
                </style>
            </head>
            <body>
                <div class="card">
                    <div class="badge">Koneksi Server Belum Terhubung</div>
                    <h2>MTS CONTOH</h2>
                    <p>Aplikasi Ujian CBT belum dapat terhubung ke Server Madrasah. Pastikan HP terhubung ke Wi-Fi Ujian atau sesuaikan alamat server:</p>
                    <input type="text" id="serverInput" value="$safeUrl" placeholder="Contoh: https://ujian.contoh.example/siswa/">
                    <button onclick="saveAndConnect()">Simpan & Hubungkan</button>
                    <button class="btn-secondary" onclick="reloadApp()">Coba Lagi</button>
                </div>
                <script>
                    function saveAndConnect() {
                        var val = document.getElementById('serverInput').value.trim();
                        if (val.length > 5) {
                            if (window.AndroidNative && window.AndroidNative.saveServerUrl) {
                                window.AndroidNative.saveServerUrl(val);
                            } else {
                                location.href = val;
                            }
                        } else {
                            alert('Silakan masukkan alamat URL yang valid!');
                        }
                    }
                    function reloadApp() {
                        location.href = ${JSONObject.quote(failingUrl)};
                    }
                </script>
            </body>
            </html>
        """.trimIndent()

        // Posted, so the load starts after the error callback has returned rather than inside it.
        webView.post {
            webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", "about:blank")
        }
    }

    /**
     * Runs when the user returns from the DND settings screen, so this check is where a new grant
     * is first noticed. Clearing the blur handler here cancels a pending violation report if the
     * user came back within 5 seconds.
     */
    override fun onResume() {
        super.onResume()
        isAppInForeground = true
        blurToleranceHandler.removeCallbacksAndMessages(null)
        hideSystemUI()
        
        // Verify and activate security lock and webview activation
        checkSecurityRequirements(autoPrompt = false)

        // Start high-frequency enforcement monitor (every 1 second)
        securityGuardHandler.removeCallbacks(securityGuardRunnable)
        // The first poll comes one second later. The removeCallbacks just before it stops a
        // repeated resume from starting a second chain.
        securityGuardHandler.postDelayed(securityGuardRunnable, 1000)
    }

    override fun onPause() {
        super.onPause()
        isAppInForeground = false
        // Polling stops while paused, so the overlay is not re-evaluated in the background.
        securityGuardHandler.removeCallbacks(securityGuardRunnable)

        // User has left the app or shade notification opened!
        // Give a 5 second tolerance before reporting it as a violation
        blurToleranceHandler.postDelayed({
            // After 5 s the report is sent only if the app is still not in the foreground and the
            // exam page is still loaded. For example, leaving for 3 s is cancelled by onResume,
            // while staying away 6 s calls handleViolationTriggered if the page defines it.
            val curUrl = webView.url ?: ""
            if (!isAppInForeground && isExamStarted && curUrl.contains("ruang_ujian.php")) {
                webView.post {
                    webView.evaluateJavascript("if(typeof handleViolationTriggered === 'function') { handleViolationTriggered('Keluar dari APK ujian / Membuka notifikasi > 5 detik'); }", null)
                }
            }
        }, 5000) // 5 seconds tolerance
    }

    /**
     * Unlike onPause, there is no grace period. Whenever the activity stops while the exam page is
     * loaded, handleDirectLevel3Block is called at once, if the page defines it.
     */
    override fun onStop() {
        super.onStop()
        // Leaving the app during the exam is reported directly as a level-3 violation
        val curUrl = webView.url ?: ""
        if (isExamStarted && curUrl.contains("ruang_ujian.php")) {
            webView.post {
                webView.evaluateJavascript("if(typeof handleDirectLevel3Block === 'function') { handleDirectLevel3Block('Terdeteksi keluar dari aplikasi APK Ujian (Langsung Pelanggaran ke-3)'); }", null)
            }
        }
    }

    /**
     * Focus can be lost without a pause, for example to system dialogs or panels, so losing focus
     * tries to collapse panels and re-hide the bars. Regaining focus re-runs the check, which
     * picks up changes made while another window held focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) {
            // Collapse the notification shade and keep the system bars hidden
            collapseStatusBar()
            hideSystemUI()
        } else {
            hideSystemUI()
            checkSecurityRequirements(autoPrompt = false)
        }
    }

    /**
     * Polling stops before the restore, so no check can start an unlock after DND and audio are
     * put back.
     */
    override fun onDestroy() {
        securityGuardHandler.removeCallbacks(securityGuardRunnable)
        restoreDndAndAudio()
        super.onDestroy()
    }

    /**
     * While the overlay is up, back always opens the exit dialog, since the WebView is hidden. On
     * the exam page it only shows a toast, and elsewhere it opens the same dialog. WebView history
     * is never navigated back.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (securityOverlay.visibility == View.VISIBLE) {
            showExitDialog()
            return
        }
        val curUrl = webView.url ?: ""
        // Disable back button during exam for strict integrity!
        if (isExamStarted && curUrl.contains("ruang_ujian.php")) {
            Toast.makeText(this, "Tombol Kembali dinonaktifkan selama ujian berlangsung demi integritas ujian!", Toast.LENGTH_SHORT).show()
        } else {
            // Outside the exam room, prompt close dialog
            showExitDialog()
        }
    }

    /**
     * Calls StatusBarManager.collapsePanels through reflection. Any failure, such as a missing
     * method or permission, falls back to broadcasting ACTION_CLOSE_SYSTEM_DIALOGS, and a failure
     * there is ignored.
     */
    private fun collapseStatusBar() {
        try {
            val statusBarService = getSystemService("statusbar")
            val statusBarManagerClass = Class.forName("android.app.StatusBarManager")
            val collapseMethod = statusBarManagerClass.getMethod("collapsePanels")
            collapseMethod.isAccessible = true
            collapseMethod.invoke(statusBarService)
        } catch (e: Exception) {
            // Fallback: send broadcast to close system dialogs/panels
            try {
                val closeIntent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                sendBroadcast(closeIntent)
            } catch (e2: Exception) {}
        }
    }

    // Exit confirmation dialog, also reachable from the JavaScript interface
    fun showExitDialog() {
        // Returns early once the activity is finishing or destroyed, since a dialog cannot attach
        // to that window. The neutral button chains to the server configuration dialog.
        if (isFinishing || isDestroyed) return
        try {
            MaterialAlertDialogBuilder(this)
                .setTitle("Keluar Aplikasi Ujian")
                .setMessage("Apakah Anda yakin ingin keluar dari Aplikasi Ujian MTS CONTOH?\n\nPengaturan suara dan notifikasi HP akan dipulihkan secara otomatis.")
                .setPositiveButton("Ya, Keluar") { _, _ ->
                    restoreDndAndAudio()
                    // finish leads to onDestroy, which restores the settings a second time; the
                    // same saved values are written again.
                    finish()
                }
                .setNeutralButton("Pengaturan Server") { _, _ ->
                    showServerConfigDialog()
                }
                .setNegativeButton("Batal", null)
                .show()
        } catch (e: Exception) {
            android.util.Log.e("UjianContoh", "Error showing exit dialog", e)
        }
    }

    /**
     * Prefills the stored URL. Blank input after trimming is ignored; any other text is saved as
     * typed, without format checks.
     */
    fun showServerConfigDialog() {
        if (isFinishing || isDestroyed) return
        try {
            val input = EditText(this)
            val currentUrl = prefs.getString(prefKeyServer, defaultServerUrl) ?: defaultServerUrl
            input.setText(currentUrl)

            MaterialAlertDialogBuilder(this)
                .setTitle("Konfigurasi Server Ujian")
                .setMessage("Ubah alamat URL / IP Server Pangkalan Ujian:")
                .setView(input)
                .setPositiveButton("Simpan & Muat Ulang") { _, _ ->
                    val newUrl = input.text.toString().trim()
                    // Only non-blank text is saved; tapping Save with an empty field keeps the old
                    // URL.
                    if (newUrl.isNotEmpty()) {
                        saveServerUrlAndReload(newUrl)
                    }
                }
                .setNegativeButton("Batal", null)
                .show()
        } catch (e: Exception) {
            android.util.Log.e("UjianContoh", "Error showing server config dialog", e)
        }
    }

    /**
     * Saves with apply, an asynchronous write, then loads the URL even if the overlay currently
     * hides the WebView, and pings. It is reached from the config dialog and, through
     * saveServerUrl, from page script. Both callers are already on the UI thread, where Toast and
     * prefs are used.
     */
    fun saveServerUrlAndReload(newUrl: String) {
        prefs.edit().putString(prefKeyServer, newUrl).apply()
        webView.post {
            webView.loadUrl(newUrl)
        }
        pingServerApiAsync(newUrl)
        Toast.makeText(this, "URL Server diperbarui!", Toast.LENGTH_SHORT).show()
    }

    /**
     * On API 30 and later, WindowInsetsController is used, posted to the decor view so it runs
     * after the view is attached. A swipe shows the bars for a moment and they hide again by
     * themselves. Older versions use the deprecated flags, where IMMERSIVE_STICKY gives the same
     * swipe behaviour.
     */
    private fun hideSystemUI() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.decorView.post {
                    try {
                        window.insetsController?.apply {
                            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION and LAYOUT_FULLSCREEN keep the content
                // laid out at full size, so hiding and showing the bars does not resize the
                // WebView.
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // JavaScript interface exposed to the web page as "AndroidNative"
    class WebAppInterface(private val activity: MainActivity) {
        @JavascriptInterface
        fun getAppVersion(): String {
            return "1.3.0"
        }

        @JavascriptInterface
        fun exitExamWithConfirmation() {
            activity.runOnUiThread {
                activity.showExitDialog()
            }
        }

        /**
         * Same as exitExamWithConfirmation: page script cannot close the app directly, only open
         * the confirmation dialog.
         */
        @JavascriptInterface
        fun exitApp() {
            activity.runOnUiThread {
                activity.showExitDialog()
            }
        }

        /**
         * The page's choice lasts only until the next onPageStarted or exam-page onPageFinished,
         * which set or clear the flag from the URL.
         */
        @JavascriptInterface
        fun keepScreenOn(enable: Boolean) {
            activity.runOnUiThread {
                if (enable) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }

        /**
         * The URL check runs inside runOnUiThread because WebView methods must be called on the UI
         * thread. From any other page the call is ignored without feedback.
         */
        @JavascriptInterface
        fun saveServerUrl(url: String) {
            activity.runOnUiThread {
                // Only the app's own offline page, shown as about:blank, may change the server address
                if (activity.webView.url == "about:blank") activity.saveServerUrlAndReload(url)
            }
        }
    }
}
