/*
 * Drives the signed-in MainActivity's web screen by calling its WebViewClient, WebChromeClient,
 * JavaScript bridge and DownloadListener directly through Robolectric shadows, then inspecting the
 * activity, the intents it started and the WebView's shadow. A freshly signed-in activity is
 * launched before every test. URLs under appUrl are expected to stay in the WebView, and other
 * URLs are expected to go to outside apps.
 */
package de.seltetia.team

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The WebView shell, signed in through the stand-in server; the page's side is played by the WebView's clients. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFactory::class])
class WebShellTest : AppTest() {
    private val appUrl = "https://teamportal.example/beispiel-cafe/app"
    private lateinit var activity: MainActivity
    /**
     * A getter, so the WebView is looked up again on every use; if the lookup gives null, the !!
     * makes the test fail with a NullPointerException.
     */
    private val web get() = Ui.find<WebView>(activity.window.decorView)!!
    private val client get() = shadowOf(web).webViewClient

    @Before fun signIn() { activity = Ui.launchSignedIn() }

    /**
     * Builds a GET request with a gesture, no headers and no redirect, so only the URL and the
     * main-frame flag vary between cases.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Robolectric removes the returned intent from its queue, so each call sees the next launch
     * and gives null when nothing was started.
     */
    private fun outside() = shadowOf(activity).nextStartedActivity

    @Test
    fun navigationKeepsAppPagesInsideAndOpensTheRestOutside() {
        // false lets the WebView load the app page itself; true means the client took the URL away
        // from the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$appUrl/plan")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")))
        outside().let { assertTrue(it.action == Intent.ACTION_VIEW && it.hasCategory(Intent.CATEGORY_BROWSABLE) && it.dataString == "https://example.org/") }
        // A sub-frame on another host is not intercepted, so only main-frame navigations are sent
        // outside.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/frame", mainFrame = false)))
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+4930123")))
        assertEquals("tel:+4930123", outside().dataString)
        activity.openInWeb("$appUrl?logged_out=1")
        // Starting to load the logged_out URL keeps the web screen. Only a navigation request to
        // it switches to Login, and that request is taken from the WebView.
        client.onPageStarted(web, "$appUrl?logged_out=1", null)
        assertEquals(Screen.Web, activity.screen)
        assertTrue(client.shouldOverrideUrlLoading(web, request("$appUrl?logged_out=1")))
        assertEquals(Screen.Login, activity.screen)
    }

    @Test
    fun aFailedPageShowsOfflineUntilRetried() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed image inside the page does not bring up the offline screen; the failure of the
        // main frame does.
        client.onReceivedError(web, request("$appUrl/logo.png", mainFrame = false), error)
        Ui.settle()
        assertFalse(Ui.shows("No connection"))
        client.onReceivedError(web, request(appUrl), error)
        Ui.settle()
        assertTrue(Ui.shows("No connection"))
        Ui.click("Try again")
        assertFalse(Ui.shows("No connection"))
        // "Try again" hides the offline screen and reloads the WebView exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun backGoesThroughTheHistoryThatStartsAfterSignIn() {
        // Finishing the load of appUrl clears the WebView's history, so Back history starts at the
        // app page.
        client.onPageFinished(web, appUrl)
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        // With the shadow reporting that the WebView can go back, a Back press steps the WebView
        // back once instead of leaving the activity.
        shadowOf(web).setCanGoBack(true)
        client.doUpdateVisitedHistory(web, "$appUrl/plan", false)
        Ui.settle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun theBridgeServesAppPagesOnly() {
        val bridge = shadowOf(web).getJavascriptInterface("SeltetiaTeamAndroid")
        // Looks up a no-argument method by name on the bridge's runtime class, invokes it and
        // returns its result.
        fun call(name: String) = bridge.javaClass.getMethod(name).apply { isAccessible = true }.invoke(bridge)
        assertEquals("1.0", call("version"))
        call("scan")
        assertTrue(activity.showScanner)
        activity.showScanner = false
        // Once a page on another host starts loading, version answers an empty string and scan no
        // longer opens the scanner.
        client.onPageStarted(web, "https://example.org/", null)
        assertEquals("", call("version"))
        call("scan")
        assertFalse(activity.showScanner)
    }

    private fun chooser(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
    }

    @Test
    fun anImageUploadOffersTheCameraAndAnswersThePageOnce() {
        // Records every answer the page receives, keeping a null answer as null.
        val answers = mutableListOf<List<Uri>?>()
        val chrome = shadowOf(web).webChromeClient
        // An image chooser first asks for CAMERA, and the picker starts only after the grant
        // reaches onRequestPermissionsResult.
        chrome.onShowFileChooser(web, { answers += it?.toList() }, chooser("image/*"))
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker carries exactly one initial intent, the camera, which writes to a content URI
        // under de.seltetia.team.files/camera/foto-.
        val camera = picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertTrue(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://de.seltetia.team.files/camera/foto-"))
        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(listOf(photo)), answers)

        chrome.onShowFileChooser(web, { answers += it?.toList() }, chooser("image/*"))
        // With CAMERA already granted, no new permission request is made (the last request is
        // still the same object), and the camera is offered at once.
        assertSame(ask, shadowOf(activity).lastRequestedPermission)
        assertTrue(shadowOf(activity).nextStartedActivityForResult.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        chrome.onShowFileChooser(web, { answers += it?.toList() }, chooser("application/pdf"))
        // Opening a chooser while the previous one is unanswered leaves null as the latest answer.
        // A PDF request offers no camera.
        assertEquals(null, answers.last())
        assertFalse(shadowOf(activity).nextStartedActivityForResult.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
    }

    @Test
    fun appDownloadsGoToTheDownloadManagerWithTheSession() {
        val download = shadowOf(web).downloadListener
        download.onDownloadStart("$appUrl/lohn.pdf", "UA/1", "attachment; filename=lohn.pdf", "application/pdf", 100)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val headers = shadowOf(dm.getRequest(0)).requestHeaders.associate { it.first to it.second }
        // The cookie uses TEAM_SESSION, the name that login returns as cookie_name, so the
        // download carries the signed-in session.
        assertTrue(headers["Cookie"]!!.contains("TEAM_SESSION=${activity.session!!.session}"))
        assertEquals("UA/1", headers["User-Agent"])
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
        // A download from another host is opened outside, and the download manager's request count
        // stays at one.
        download.onDownloadStart("https://example.org/x.pdf", "UA/1", null, "application/pdf", 100)
        assertEquals("https://example.org/x.pdf", outside().dataString)
        assertEquals(1, dm.requestCount)
    }

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun linksFromOutsideOpenAppPagesOnly() {
        // Neither an outside link nor a logged_out link is loaded, so appUrl stays the last loaded
        // page.
        Ui.controller.newIntent(link("https://example.org/plan")); Ui.controller.newIntent(link("$appUrl?logged_out=1"))
        assertEquals(appUrl, shadowOf(web).lastLoadedUrl)
        Ui.controller.newIntent(link("$appUrl/plan"))
        assertEquals("$appUrl/plan", shadowOf(web).lastLoadedUrl)
        // Delivering the notification's content intent as a new intent loads the URL the
        // notification was shown with.
        PushService.show(activity, "Neu", "Nachricht", "$appUrl/nachrichten")
        val tap = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent
        Ui.controller.newIntent(shadowOf(tap).savedIntent)
        assertEquals("$appUrl/nachrichten", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aLinkWaitsForTheSignIn() {
        // With the stored session cleared, a launch with a link shows Login first; after sign-in,
        // the linked page is loaded instead of appUrl.
        SessionStore.get(activity).clearSession()
        val waiting = Ui.launch(link("$appUrl/plan"))
        assertEquals(Screen.Login, waiting.screen)
        Ui.type(0, "anna"); Ui.type(1, "kaffee123"); Ui.click("Sign in")
        Ui.waitFor("web screen") { waiting.screen == Screen.Web }
        assertEquals("$appUrl/plan", shadowOf(Ui.find<WebView>(waiting.window.decorView)).lastLoadedUrl)
    }
}
