/*
 * Signs in through the login form against the Stub server, which Stub.start runs before each test.
 * The tests check the stored session, the WebView URL and session cookie, the error messages, the
 * business choice, resuming a stored session, sign-out and push token registration. Stub.log()
 * shows which requests reached the server.
 */
package de.seltetia.team

import android.webkit.CookieManager
import android.webkit.WebView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sign-in jobs from the login screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    private val store get() = SessionStore.get(RuntimeEnvironment.getApplication())

    @Before fun server() = Stub.start()

    private fun signIn(email: String, password: String) {
        Ui.type(0, email); Ui.type(1, password); Ui.click("Sign in")
    }

    @Test
    fun signInOpensTheAppWithTheSessionCookie() {
        val activity = Ui.launch()
        signIn("anna@beispiel-cafe.example", "kaffee123")
        Ui.waitFor("web screen") { activity.screen == Screen.Web }
        val s = store.getSession()!!
        assertEquals("https://teamportal.example/beispiel-cafe/app", shadowOf(Ui.find<WebView>(activity.window.decorView)).lastLoadedUrl)
        // The session token is set as the TEAM_SESSION cookie for the app URL, so the WebView is
        // signed in.
        assertTrue(CookieManager.getInstance().getCookie(s.appUrl).contains("TEAM_SESSION=${s.session}"))
        assertEquals("Anna Beispiel", s.staffName)
    }

    @Test
    fun wrongPasswordAndServerDownShowTheirErrors() {
        Ui.launch()
        signIn("anna", "falsch")
        Ui.waitFor("error") { Ui.shows("Email or password is wrong.") }
        // With the server stopped, the same typed fields now give the connection error, and
        // nothing is stored.
        Stub.stop()
        Ui.click("Sign in")
        Ui.waitFor("no connection") { Ui.shows("No connection to nordlicht.example.") }
        assertTrue(store.getSession() == null)
    }

    @Test
    fun aUserOfTwoBusinessesChoosesOne() {
        val activity = Ui.launch()
        signIn("max", "zwei-betriebe")
        Ui.waitFor("choice") { Ui.shows("Choose business") }
        assertTrue(Ui.shows("Beispiel-Café") && Ui.shows("Der Eckladen"))
        Ui.click("Back")
        assertTrue(Ui.shows("Sign in"))
        // The fields kept their text, so pressing the button again repeats the same login.
        Ui.click("Sign in")
        Ui.waitFor("choice") { Ui.shows("Der Eckladen") }
        Ui.click("Der Eckladen")
        Ui.waitFor("web screen") { activity.screen == Screen.Web }
        assertEquals("eckladen", store.getSession()!!.slug)
    }

    @Test
    fun aStoredSessionResumesWhileTheServerKnowsIt() {
        val activity = Ui.launchSignedIn()
        Ui.settle()
        assertEquals(Screen.Web, activity.screen)
        val live = store.getSession()!!

        // The server does not know this token, so on the next start its check fails and the app
        // returns to login and clears the store.
        store.setSession(live.copy(session = "beendet"))
        val next = Ui.launch()
        Ui.waitFor("sign-out") { next.screen == Screen.Login }
        assertTrue(store.getSession() == null)
    }

    @Test
    fun signOutEndsTheServerSessionAndItsPushToken() {
        val activity = Ui.launch()
        signIn("anna", "kaffee123")
        Ui.waitFor("web screen") { activity.screen == Screen.Web }
        val session = store.getSession()!!.session
        store.pushToken = "token-1"
        // Registered directly so that the sign-out has a token to unregister.
        runBlocking { TeamApi.pushRegister(session, "token-1") }
        Ui.click("Settings")
        Ui.click("Sign out")
        // The first click opens the confirmation and the second confirms it, because the last
        // clickable match is the dialog's button.
        Ui.click("Sign out")
        Ui.waitFor("unregister") { Stub.log().any { it.startsWith("push_unregister") && "token-1" in it } }
        assertEquals(Screen.Login, activity.screen)
        // The server no longer accepts the old session.
        assertFalse(runBlocking { TeamApi.ping(session) }!!)
    }

    @Test
    fun aNewPushTokenIsRegisteredOncePerSession() {
        val live = Stub.session()
        store.setSession(live)
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onNewToken("token-2")
        Ui.waitFor("registered") { store.pushRegisteredFor == live.session }
        PushService.register(push)
        // A second register for the same session sends nothing; the sleep gives a stray request
        // time to arrive.
        Thread.sleep(500)
        assertEquals(1, Stub.log().count { it.startsWith("push_register") })

        Stub.stop()
        push.onNewToken("token-3")
        // The new token cannot reach the stopped server; once the server runs again, register
        // sends it.
        Thread.sleep(500)
        Stub.start()
        PushService.register(push)
        Ui.waitFor("new token sent") { Stub.log().any { it.startsWith("push_register") && "token-3" in it } }
    }
}
