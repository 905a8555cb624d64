package de.seltetia.team

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import kotlinx.coroutines.launch

/**
 * Single Activity hosting the Compose shell, the WebView for the Seltetia web app, the scanner overlay,
 * the optional biometric lock, push registration and opening of Seltetia links from outside the app.
 */
class MainActivity : AppCompatActivity() {

    // ─── stores / state ───────────────────────────────────────────────
    lateinit var store: SessionStore
    /**
     * These are Compose state, so writes recompose Root.
     */
    var screen by mutableStateOf(Screen.Login)
    var session by mutableStateOf<StoredSession?>(null)
    var locked by mutableStateOf(false)
    var showScanner by mutableStateOf(false)
    var showSettings by mutableStateOf(false)
    var offline by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var canGoBack by mutableStateOf(false)
    var lockOn by mutableStateOf(false)
    /** Demo mode with fixture data (see TeamApi.demo). */
    val demo: Boolean get() = TeamApi.demo

    // internals
    private var web: WebView? = null
    private var swipe: SwipeRefreshLayout? = null
    private var nativeLoad: String? = null      // exact URL this client started last to load
    private var pendingUrl: String? = null      // URL to load once the WebView exists
    private var clearHistoryOnLoad = false
    private var suppressLock = false
    /**
     * 0 means the activity has not been stopped since launch.
     */
    private var stoppedAt = 0L
    private var prompting = false

    /** Current URL. Touched from the @JavascriptInterface thread, so it must be @Volatile. */
    @Volatile private var webUrl: String? = null

    /** The file-chooser currently on screen, and the camera target backing it. */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept across the camera permission request so launchChooser can still build the picker
     * intent.
     */
    private var fileParams: WebChromeClient.FileChooserParams? = null
    private var cameraUri: Uri? = null

    private val fileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        var result = WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        // The camera may return RESULT_OK without data; fall back to our own capture file
        // if it was actually written.
        if (result.isNullOrEmpty() && r.resultCode == RESULT_OK && cameraUri != null) {
            // The capture only counts if the file named by cameraUri exists in cacheDir/camera and
            // is not empty. A cancelled capture can leave a zero-length file.
            if (File(cacheDir, "camera").listFiles()?.any {
                    it.name == cameraUri!!.lastPathSegment && it.length() > 0 } == true) {
                result = arrayOf(cameraUri!!)
            }
        }
        // Each chooser gets exactly one answer, possibly null or empty. The callback is cleared so
        // a later chooser is not answered twice.
        fileCallback?.onReceiveValue(result)
        fileCallback = null
        cameraUri = null
    }

    /**
     * A denied permission still opens the chooser, just without the camera option.
     */
    private val camPermForUpload = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        launchChooser(granted)
    }
    /**
     * The result is ignored. Push registration runs whether or not permission is granted.
     */
    private val notifPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // ─── lifecycle ────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        store = SessionStore.get(this)

        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Demo and language extras are honoured only in debuggable builds.
        val demoScreen = if (debuggable) intent.getStringExtra("demo") else null
        // Debug-only: override the UI language.
        if (debuggable) intent.getStringExtra("lang")?.let { I18n.set(this, it) }

        when (demoScreen) {
            "login" -> {       // debug-only demo: the sign-in screen
                TeamApi.demo = true
                screen = Screen.Login
            }
            "web" -> { // debug-only demo: the in-app web surface, on demo fixtures
                TeamApi.demo = true
                openSession(TeamApi.demoSession(
                    intent.getStringExtra("session") ?: "DEMO",
                    intent.getStringExtra("slug") ?: TeamApi.DEMO_SLUG,
                    intent.getStringExtra("cookie") ?: "TBCMA"), persist = false)
            }
            else -> {
                val s = store.getSession()
                if (s != null) {
                    // Always trust the server logout state, not only phone-side cached tokens.
                    lockOn = store.lockEnabled
                    // Starting locked covers the content until onStart runs the prompt.
                    locked = lockOn
                    openSession(s, persist = false)
                    lifecycleScope.launch {
                        // Only a false result signs out. Any other result keeps the session and
                        // refreshes push.
                        if (TeamApi.ping(s.session) == false) {
                            Log.i("KT", "Sitzung abgelaufen → Login")
                            signOutLocal()
                        } else {
                            // session still valid: refresh push registration in the background
                            PushService.register(this@MainActivity)
                        }
                    }
                } else screen = Screen.Login
            }
        }

        handleIntent(intent)
        setContent { TLTheme { Root(this@MainActivity) } }
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }

    override fun onStart() {
        super.onStart()
        // The lock re-engages only after a real stop of more than 30 s. For example, stopped at t
        // and started at t + 31 s gives 31,000 > 30,000, so the app locks. stoppedAt > 0 keeps the
        // first start after launch from counting.
        if (lockOn && session != null && !demo && !suppressLock
            && stoppedAt > 0 && System.currentTimeMillis() - stoppedAt > 30_000) locked = true
        // The suppression covers exactly one return to the foreground and is reset on every start.
        suppressLock = false
        // The prompting flag keeps a second prompt from stacking on one that is still open.
        if (locked && !prompting) unlock()
    }
    override fun onStop() { super.onStop(); stoppedAt = System.currentTimeMillis() }

    /**
     * A Seltetia link that was opened from outside the app. It is accepted only for a seltetia.de URL.
     */
    private fun handleIntent(i: Intent?) {
        // The "url" extra takes precedence over the data of an ACTION_VIEW intent.
        val target = i?.getStringExtra("url") ?: i?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.toString()
        if (TeamApi.isSeltetiaUrl(target)) {
            // A logged_out link from outside is dropped. It neither opens nor signs out.
            if (isLoggedOutUrl(Uri.parse(target))) return
            // Without a session the link waits in pendingUrl until openSession.
            if (session != null) openInWeb(target!!) else pendingUrl = target
        }
    }

    // ─── session ──────────────────────────────────────────────────────
    fun openSession(s: StoredSession, persist: Boolean) {
        // Demo sessions are never written to the store.
        if (persist && !demo) store.setSession(s)
        session = s
        val cm = CookieManager.getInstance(); cm.setAcceptCookie(true)
        // The session cookie is set natively. HttpOnly hides it from page JavaScript, and Secure
        // limits it to HTTPS.
        cm.setCookie("https://${TeamApi.HOST}", "${s.cookieName}=${s.session}; Secure; HttpOnly; Path=/")
        cm.flush()
        screen = Screen.Web
        clearHistoryOnLoad = true
        // A link that arrived before sign-in wins over the session's start page. It is cleared so
        // it is used only once.
        val target = pendingUrl ?: s.appUrl
        pendingUrl = null
        loadNative(target)
    }

    /** Login just succeeded. Ask for notification permission if needed and register the push token. */
    fun onLoggedIn(s: StoredSession) {
        openSession(s, persist = true)
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        PushService.register(this)
    }

    /** Sign out: revoke the server session and the push token in the background, then wipe
     *  everything local. Best-effort — if the network is down we still sign out locally. */
    fun signOut() {
        // Session and token are read before signOutLocal clears them.
        val sess = session
        val token = store.pushToken
        lifecycleScope.launch {
            if (sess != null) TeamApi.logout(sess.session, token)
            if (token != null) TeamApi.pushUnregister(token)
        }
        signOutLocal()
    }

    /** Wipe local credential state. Used by user sign-out and when the server says the session ended. Idempotent. */
    fun signOutLocal() {
        if (!demo) store.clearSession()
        store.pushToken?.let { lifecycleScope.launch { TeamApi.pushUnregister(it) } }
        session = null; showSettings = false; showScanner = false; locked = false; offline = false
        // Server cookies are HttpOnly, so they must be cleared by the host native stack.
        CookieManager.getInstance().removeAllCookies(null); CookieManager.getInstance().flush()
        // WebStorage still exposes local values to same-origin JavaScript even after cookies are gone.
        WebStorage.getInstance().deleteAllData()
        // about:blank replaces the rendered page so no session content stays visible.
        // clearCache(true) also removes disk files.
        web?.let { it.stopLoading(); it.loadUrl("about:blank"); it.clearHistory(); it.clearCache(true) }
        canGoBack = false; screen = Screen.Login
    }

    // ─── biometric lock (opt-in) ──────────────────────────────────────
    fun canLock(): Boolean = BiometricManager.from(this)
        .canAuthenticate(getAuthenticators()) == BiometricManager.BIOMETRIC_SUCCESS

    /** Turning the lock ON demands device credentials first; turning it OFF does not. */
    fun setLock(on: Boolean) {
        // A device without any authenticator could never unlock again, so refuse to turn it on.
        if (on && !canLock()) {
            Toast.makeText(this, L("Auf diesem Gerät ist keine Displaysperre eingerichtet."), Toast.LENGTH_LONG).show()
            return
        }
        // Turning the lock off needs no authentication.
        if (!on) {
            lockOn = false
            store.lockEnabled = false
            return
        }
        prompt { lockOn = true; store.lockEnabled = true }
    }

    fun unlock() {
        // If no authenticator is available any more, the lock is lifted without a prompt, because
        // a prompt could never succeed.
        if (!canLock()) {
            locked = false
            return
        }
        prompt { locked = false }
    }

    private fun prompt(onOk: () -> Unit) {
        prompting = true
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(L("Seltetia Team entsperren"))
            .setAllowedAuthenticators(getAuthenticators())
            .build()
        BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    prompting = false; onOk()
                }
                // On error or cancel, locked stays true. The next onStart shows the prompt again.
                override fun onAuthenticationError(code: Int, msg: CharSequence) { prompting = false }
            }).authenticate(info)
    }

    // ─── navigation into the WebView ──────────────────────────────────
    fun openInWeb(url: String) { screen = Screen.Web; showScanner = false; offline = false; loadNative(url) }
    private fun loadNative(url: String) {
        // Remember the URL loaded natively, so onPageStarted does not treat it as a logout from the
        // web side, and scope the JS bridge to it until the page reports its own URL.
        nativeLoad = url
        webUrl = url
        // Without a WebView yet, the URL is parked in pendingUrl, and webContainer loads it once
        // the view exists.
        web?.loadUrl(url) ?: run { pendingUrl = url }
    }
    private fun bridgeAllowed(): Boolean = TeamApi.isSeltetiaUrl(webUrl)

    fun reload() { offline = false; web?.reload() }
    fun goBack() { web?.goBack() }

    /** A seltetia.de URL under /app carrying logged_out=1 marks a logout done on the web side. */
    private fun isLoggedOutUrl(u: Uri): Boolean =
        TeamApi.isSeltetiaUrl(u.toString()) && u.getQueryParameter("logged_out") == "1" &&
            (u.path ?: "").contains("/app")

    private fun openExternal(u: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            // nothing can handle this scheme
            Toast.makeText(this, u.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    // ─── the WebView itself ───────────────────────────────────────────
    fun webContainer(): SwipeRefreshLayout {
        swipe?.let { existing ->
            // the view may still be attached to a previous screen's tree; detach it first
            (existing.parent as? ViewGroup)?.removeView(existing)
            return existing
        }
        val wv = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Appends the app's marker to the default WebView user agent instead of replacing
                // it.
                userAgentString = "$userAgentString ${TeamApi.userAgent}"
                allowFileAccess = false
                allowContentAccess = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                mediaPlaybackRequiresUserGesture = true
                builtInZoomControls = false
            }
            CookieManager.getInstance().setAcceptCookie(true)

            webViewClient = object : WebViewClient() {
                // seltetia.de HTTPS pages stay in the WebView. Other schemes always open externally;
                // other http(s) pages open externally when they are a main-frame navigation.
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    val u = req.url
                    // Only HTTPS seltetia.de pages stay in the WebView. An http seltetia.de link falls
                    // through to the rules below.
                    if (u.scheme == "https" && TeamApi.isSeltetiaUrl(u.toString())) {
                        if (isLoggedOutUrl(u)) {
                            signOutLocal()
                            return true
                        }
                        return false
                    }
                    if (u.scheme != "http" && u.scheme != "https") {
                        openExternal(u)
                        return true
                    }
                    // Non-seltetia http(s) loads in subframes return false and stay inside the
                    // WebView.
                    if (req.isForMainFrame) openExternal(u)
                    return req.isForMainFrame
                }
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    loading = true; webUrl = url
                    // Only navigations this client did not start itself count as a logout from the
                    // web side. A logged_out URL passed to loadNative matches nativeLoad and does
                    // not sign out here.
                    if (url != nativeLoad && isLoggedOutUrl(Uri.parse(url))) {
                        signOutLocal()
                    }
                }
                override fun onPageFinished(view: WebView, url: String) {
                    loading = false; webUrl = url
                    swipe?.isRefreshing = false
                    // about:blank is skipped so the blank page loaded by signOutLocal does not use
                    // up the flag. The history clear then happens on the first real page after
                    // openSession.
                    if (clearHistoryOnLoad && url != "about:blank") {
                        clearHistoryOnLoad = false
                        view.clearHistory()    // the session page must not be reachable by "Zurück"
                        canGoBack = false
                    }
                }
                // canGoBack follows every history change so the back handling stays in step.
                override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                    canGoBack = view.canGoBack(); webUrl = url
                }
                override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                    // Errors in subresources are ignored. Only a failed main page shows the
                    // offline state.
                    if (req.isForMainFrame) {
                        Log.w("KT", "WebView-Fehler ${err.errorCode} ${err.description}")
                        offline = true; loading = false; swipe?.isRefreshing = false
                    }
                }
            }

            webChromeClient = object : WebChromeClient() {

                // <input type="file">: presents Android's own picker (documents, gallery, camera).
                override fun onShowFileChooser(
                    view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
                ): Boolean {
                    // Answering the old callback with null cancels it before the new one takes its
                    // place.
                    fileCallback?.onReceiveValue(null)   // a previous chooser is still open
                    fileCallback = cb
                    fileParams = params

                    // no accept types at all, or any image / wildcard type, offers the camera too
                    val types = params.acceptTypes
                    val wantsPhoto = types.all { it.isBlank() } || types.any { it.startsWith("image") || it == "*/*" }
                    if (!wantsPhoto) { launchChooser(false); return true }

                    val need = Manifest.permission.CAMERA
                    if (ContextCompat.checkSelfPermission(this@MainActivity, need) == PackageManager.PERMISSION_GRANTED) {
                        launchChooser(true)
                    } else {
                        // don't lock when coming back from the permission dialog
                        suppressLock = true
                        camPermForUpload.launch(need)
                    }
                    return true
                }

            }

            // Gate by the current URL so pages outside seltetia.de cannot use the bridge.
            addJavascriptInterface(object {
                @JavascriptInterface fun scan() {
                    if (!bridgeAllowed()) return
                    // The check runs again on the UI thread because the page may have navigated
                    // away while the call was switching threads.
                    runOnUiThread { if (bridgeAllowed()) showScanner = true }
                }
                // Pages outside seltetia.de get an empty string rather than the version.
                @JavascriptInterface fun version(): String = if (bridgeAllowed()) TeamApi.version else ""
            }, "SeltetiaTeamAndroid")

            // Downloads go through download(), which hands only seltetia.de URLs to the DownloadManager.
            setDownloadListener { url, ua, cd, mime, _ -> download(url, ua, cd, mime) }
        }

        val container = SwipeRefreshLayout(this).apply {
            addView(wv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            setColorSchemeColors(ContextCompat.getColor(context, R.color.plum))
            setOnRefreshListener { offline = false; wv.reload() }
            // only pull to refresh when the page is already at the top
            setOnChildScrollUpCallback { _, _ -> wv.canScrollVertically(-1) || wv.scrollY > 0 }
        }
        web = wv; swipe = container

        // This picks up whatever loadNative or handleIntent parked before the WebView was created.
        val target = pendingUrl ?: session?.appUrl
        pendingUrl = null
        target?.let { loadNative(it) }
        return container
    }

    // ─── file upload (camera + gallery) ───────────────────────────────
    /** Called once the camera permission (if needed) is settled and [fileParams] is set. */
    private fun launchChooser(cameraGranted: Boolean) {
        val params = fileParams
        val picker = params?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        picker.addCategory(Intent.CATEGORY_OPENABLE)
        if (params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

        val options = mutableListOf<Intent>()
        if (cameraGranted) {
            val dir = File(cacheDir, "camera").apply { mkdirs() }
            // best-effort cleanup of older captures
            dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
                ?.forEach { it.delete() }
            val out = File(dir, "foto-${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared as "<package>.files". Otherwise
            // getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", out)
            cameraUri = uri
            options.add(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } else cameraUri = null

        val chooser = Intent.createChooser(picker, L("Datei wählen"))
        if (options.isNotEmpty())
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, options.toTypedArray())
        suppressLock = true   // the picker and camera will background us; don't lock on return
        try { fileLauncher.launch(chooser) }
        catch (_: ActivityNotFoundException) { fileCallback?.onReceiveValue(null); fileCallback = null }
    }

    // ─── downloads ────────────────────────────────────────────────────
    private fun download(url: String, ua: String?, cd: String?, mime: String?) {
        val uri = Uri.parse(url)
        // Only seltetia.de URLs on API 29+ go to the DownloadManager. Anything else opens externally.
        if (Build.VERSION.SDK_INT < 29 || !TeamApi.isSeltetiaUrl(url)) { openExternal(uri); return }
        try {
            val name = URLUtil.guessFileName(url, cd, mime)
            val req = DownloadManager.Request(uri)
                .setMimeType(mime)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                .addRequestHeader("User-Agent", ua ?: TeamApi.userAgent)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            getSystemService(DownloadManager::class.java).enqueue(req)
            Toast.makeText(this, L("Download gestartet"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure to enqueue falls back to opening the URL externally.
            Log.w("KT", "Download: $e"); openExternal(uri)
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super, and both references are dropped so a later
        // webContainer builds a new one.
        web?.destroy(); web = null; swipe = null
        super.onDestroy()
    }

    companion object {
        // Device credential (PIN, pattern, password) or any biometric.
        private fun getAuthenticators(): Int =
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
