package de.seltetia.team

import android.view.View
import android.view.ViewGroup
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
class SignInTest {
    private val store get() = SessionStore.get(RuntimeEnvironment.getApplication())

    @Before fun server() { Stub.start(); store.clearSession() }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Ui.settle() }

    private fun signIn(email: String, password: String) {
        Ui.type(0, email); Ui.type(1, password); Ui.click("Sign in")
    }

    private fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }

    @Test
    fun signInOpensTheAppWithTheSessionCookie() {
        val activity = launch()
        signIn("anna@beispiel-cafe.example", "kaffee123")
        Ui.waitFor("web screen") { activity.screen == Screen.Web }
        val s = store.getSession()!!
        assertEquals("https://teamportal.example/beispiel-cafe/app", shadowOf(web(activity.window.decorView)).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(s.appUrl).contains("TEAM_SESSION=${s.session}"))
        assertEquals("Anna Beispiel", s.staffName)
    }

    @Test
    fun wrongPasswordAndServerDownShowTheirErrors() {
        launch()
        signIn("anna", "falsch")
        Ui.waitFor("error") { Ui.shows("Email or password is wrong.") }
        Stub.stop()
        Ui.click("Sign in")
        Ui.waitFor("no connection") { Ui.shows("No connection to nordlicht.example.") }
        assertTrue(store.getSession() == null)
    }

    @Test
    fun aUserOfTwoBusinessesChoosesOne() {
        val activity = launch()
        signIn("max", "zwei-betriebe")
        Ui.waitFor("choice") { Ui.shows("Choose business") }
        assertTrue(Ui.shows("Beispiel-Café") && Ui.shows("Der Eckladen"))
        Ui.click("Back")
        assertTrue(Ui.shows("Sign in"))
        Ui.click("Sign in")
        Ui.waitFor("choice") { Ui.shows("Der Eckladen") }
        Ui.click("Der Eckladen")
        Ui.waitFor("web screen") { activity.screen == Screen.Web }
        assertEquals("eckladen", store.getSession()!!.slug)
    }

    @Test
    fun aStoredSessionResumesWhileTheServerKnowsIt() {
        val live = (runBlocking { TeamApi.login("anna", "kaffee123") } as LoginOutcome.Ok).session
        store.setSession(live)
        val activity = launch()
        Ui.waitFor("ping") { Stub.log().any { it.startsWith("ping") } }
        Ui.settle()
        assertEquals(Screen.Web, activity.screen)

        activity.finish()
        store.setSession(live.copy(session = "beendet"))
        val next = launch()
        Ui.waitFor("sign-out") { next.screen == Screen.Login }
        assertTrue(store.getSession() == null)
    }

    @Test
    fun signOutEndsTheServerSessionAndItsPushToken() {
        val activity = launch()
        signIn("anna", "kaffee123")
        Ui.waitFor("web screen") { activity.screen == Screen.Web }
        val session = store.getSession()!!.session
        store.pushToken = "token-1"
        runBlocking { TeamApi.pushRegister(session, "token-1") }
        Ui.click("Settings")
        Ui.click("Sign out")
        Ui.click("Sign out")
        Ui.waitFor("unregister") { Stub.log().any { it.startsWith("push_unregister") && "token-1" in it } }
        assertEquals(Screen.Login, activity.screen)
        assertFalse(runBlocking { TeamApi.ping(session) }!!)
    }

    @Test
    fun aNewPushTokenIsRegisteredOncePerSession() {
        val live = (runBlocking { TeamApi.login("anna", "kaffee123") } as LoginOutcome.Ok).session
        store.setSession(live)
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onNewToken("token-2")
        Ui.waitFor("registered") { store.pushRegisteredFor == live.session }
        PushService.register(push)
        Thread.sleep(500)
        assertEquals(1, Stub.log().count { it.startsWith("push_register") })
    }
}
