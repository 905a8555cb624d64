/*
 * Covers the settings screen, the biometric app lock, the saved language and the demo start, each
 * on a signed-in or fresh MainActivity. The lock tests control BiometricManager and
 * BiometricPrompt through Robolectric shadows and check both the activity's lockOn and the stored
 * lockEnabled flag.
 */
package de.seltetia.team

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** Settings, app lock, language and demo. The app's classes are instrumented, so that its clock is Robolectric's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["de.seltetia.team"])
class SettingsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication() as TeamApp
    private val store get() = SessionStore.get(app)

    private fun authenticator(available: Boolean) = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).run {
        // When available, weak biometrics or the device credential can authenticate; otherwise no
        // authenticator type is set.
        setCanAuthenticate(available); setAuthenticatorType(if (available) BIOMETRIC_WEAK or DEVICE_CREDENTIAL else 0)
    }

    @Test
    fun theGearOpensSettingsWithThePersonAndTheVersion() {
        Ui.launchSignedIn()
        Ui.click("Settings")
        assertTrue(Ui.shows("Signed in as Anna Beispiel · Beispiel-Café") && Ui.shows("Version 1.0"))
        // This only opens the confirmation; nothing is signed out yet.
        Ui.click("Sign out")
        assertTrue(Ui.shows("Really sign out?") && Ui.shows("You will need to sign in with your password again."))
    }

    @Test
    fun theLockGoesOnOnlyWithAnAuthenticatorAndOffFreely() {
        authenticator(false)
        val activity = Ui.launchSignedIn()
        Ui.click("Settings")
        Ui.click("Lock with fingerprint / face")
        // Without an authenticator, the switch shows a toast and leaves the lock off.
        assertEquals("No screen lock is set up on this device.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.lockOn)
        authenticator(true)
        Ui.click("Lock with fingerprint / face")
        // With one, the tap starts a prompt, and the lock turns on only after the prompt succeeds.
        assertFalse(activity.lockOn)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); Ui.settle()
        assertTrue(activity.lockOn && store.lockEnabled)
        Ui.click("Lock with fingerprint / face")
        // Turning the lock off needs no authentication and clears the stored flag too.
        assertFalse(activity.lockOn || store.lockEnabled)
    }

    @Test
    fun aLockedStartWaitsForAuthenticationAndRelocksAfter30Seconds() {
        authenticator(true)
        Stub.start()
        // A stored session with the lock enabled makes the start show the locked screen.
        store.setSession(Stub.session()); store.lockEnabled = true
        Ui.launch()
        val c = Ui.controller
        assertTrue(Ui.shows("Locked"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); Ui.settle()
        assertFalse(Ui.shows("Locked"))
        // 20 s in the background keep the app unlocked and 31 s relock it, so the limit lies
        // between them; the clock is Robolectric's, advanced by settle.
        c.pause().stop(); Ui.settle(20_000); c.start().resume(); Ui.settle()
        assertFalse(Ui.shows("Locked"))
        c.pause().stop(); Ui.settle(31_000); c.start().resume(); Ui.settle()
        assertTrue(Ui.shows("Locked"))
    }

    @Test
    fun theSavedLanguageRulesTheScreensAndTheChannel() {
        val channel = { app.getSystemService(android.app.NotificationManager::class.java)!!.getNotificationChannel("mitteilungen").name }
        // onCreate runs again after the language is saved, so the notification channel gets its
        // name in that language.
        I18n.set(app, "de"); app.onCreate()
        Ui.launch()
        assertTrue(Ui.shows("Anmelden") && channel() == "Mitteilungen")
        I18n.set(app, "en"); app.onCreate()
        Ui.launch()
        assertTrue(Ui.shows("Sign in") && channel() == "Notifications")
    }

    private fun demo(screen: String, debuggable: Boolean): MainActivity {
        // The flag stays set on the application for the rest of this test.
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val start = Intent(app, MainActivity::class.java).putExtra("demo", screen)
        return Ui.launch(start)
    }

    @Test
    fun theDemoOpensOnlyInDebuggableBuilds() {
        // Without the debuggable flag, the demo extra is ignored: the login screen shows and
        // TeamApi.demo stays off.
        assertEquals(Screen.Login, demo("web", debuggable = false).screen)
        assertFalse(TeamApi.demo)
        val activity = demo("web", debuggable = true)
        assertEquals(Screen.Web, activity.screen)
        // The demo session carries the fixed token DEMO.
        assertEquals("DEMO", activity.session!!.session)
    }

    @Test
    fun theDemoLoginOffersTwoBusinessesToMulti() {
        demo("login", debuggable = true)
        // In the demo, this login is offered both demo businesses to choose from.
        Ui.type(0, "multi@demo"); Ui.type(1, "x"); Ui.click("Sign in")
        Ui.waitFor("choice") { Ui.shows("Beispiel-Café") && Ui.shows("Der Eckladen") }
    }
}
