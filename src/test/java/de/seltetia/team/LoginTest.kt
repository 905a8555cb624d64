/*
 * Starts without a stored session, expects the sign-in button, and checks that pressing it with
 * both fields empty shows the message asking for email and password.
 */
package de.seltetia.team

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    @Test
    fun startsOnTheLoginFormAndAsksForBothFields() {
        assertTrue(RuntimeEnvironment.getApplication() is TeamApp)
        Ui.launch()
        assertTrue(Ui.shows("Sign in"))
        Ui.click("Sign in")
        assertTrue(Ui.shows("Please enter email and password."))
    }
}
