/*
 * Hands data messages straight to a PushService instance and inspects the notifications
 * Robolectric records. A message is shown on the mitteilungen channel with its title, body and
 * link, and a later one with the same tag replaces it.
 */
package de.seltetia.team

import android.app.NotificationManager
import android.app.Notification
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val push = Robolectric.buildService(PushService::class.java).create().get()
    private fun receive(vararg data: Pair<String, String>) = push.onMessageReceived(RemoteMessage.Builder("team").setData(mapOf(*data)).build())
    private fun shown() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The link travels as the url extra of the Intent wrapped in the notification's PendingIntent.
     */
    private fun url(n: Notification) = shadowOf(n.contentIntent).savedIntent.getStringExtra("url")

    @Test
    fun aMessageIsNotifiedOnTheChannelAndReplacesItsTag() {
        receive("title" to "Schichtplan", "body" to "Neue Schicht", "url" to "https://teamportal.example/beispiel-cafe/app/plan", "tag" to "plan")
        val first = shown().single()
        assertEquals("mitteilungen", first.channelId)
        assertEquals("Schichtplan", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Neue Schicht", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("https://teamportal.example/beispiel-cafe/app/plan", url(first))
        // Same tag, so this replaces the first; its link points to another site and is not
        // attached.
        receive("title" to "Schichtplan", "body" to "Geändert", "url" to "https://example.org/plan", "tag" to "plan")
        // A message without a body adds no notification, as single() below confirms.
        receive("title" to "Ohne Text")
        val second = shown().single()
        assertEquals("Geändert", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(url(second))
    }
}
