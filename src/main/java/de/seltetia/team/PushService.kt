package de.seltetia.team

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Empfängt die Pushes über Firebase.
 */
class PushService : FirebaseMessagingService() {

    /**
     * The token is stored before the session check, so register() can fall back to it later.
     * A new token is not registered for any session yet. Registration is marked done only when
     * the server accepts it. Otherwise the next register() call tries again.
     */
    override fun onNewToken(token: String) {
        SessionStore.get(this).pushToken = token
        SessionStore.get(this).pushRegisteredFor = null
        val s = SessionStore.get(this).getSession() ?: return
        scope.launch {
            if (TeamApi.pushRegister(s.session, token)) {
                SessionStore.get(this@PushService).pushRegisteredFor = s.session
            }
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val n = msg.notification
        val title = n?.title ?: msg.data["title"] ?: getString(R.string.app_name)
        // A message with no body in the notification, "body" or "message" is dropped and shows
        // nothing.
        val body = n?.body ?: msg.data["body"] ?: msg.data["message"] ?: return
        show(this, title, body, msg.data["url"], msg.data["tag"])
    }

    companion object {
        const val CHANNEL = "mitteilungen"
        /**
         * SupervisorJob keeps one failed registration from cancelling the other launched jobs.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun show(ctx: Context, title: String, body: String, url: String?, tag: String? = null) {
            val open = Intent(ctx, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The URL is only passed on when isSeltetiaUrl accepts it. Otherwise MainActivity
                // opens without a URL.
                if (TeamApi.isSeltetiaUrl(url)) putExtra("url", url)
            }
            // Each call gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite the
            // URL of an older notification. Masking with 0x0FFFFFFF keeps only the low 28 bits, so
            // the code is always between 0 and 268435455.
            val pending = PendingIntent.getActivity(
                ctx, (System.currentTimeMillis() and 0x0FFFFFFF).toInt(), open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_seltetia)
                .setColor(ContextCompat.getColor(ctx, R.color.plum))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .build()
            try {
                // With a tag the id is always 1, so a new message with the same tag replaces the
                // old one. Without a tag every call gets a time-based id and shows separately.
                val id = if (tag != null) 1 else (System.currentTimeMillis() and 0x0FFFFFFF).toInt()
                NotificationManagerCompat.from(ctx).notify(tag, id, notification)
            } catch (e: SecurityException) {
                // Keine Erlaubnis für Mitteilungen.
                Log.w("KT", "Mitteilung ohne Erlaubnis: $e")
            }
        }

        /** Holt das aktuelle FCM-Token; null, wenn keines verfügbar ist. */
        suspend fun fetchToken(): String? = try {
            // Errors thrown while getting the token, such as Firebase not being set up, land in
            // the catch below and give null.
            suspendCancellableCoroutine { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    cont.resume(if (task.isSuccessful) task.result else {
                        Log.w("KT", "FCM-Token: ${task.exception}")
                        null
                    })
                }
            }
        } catch (e: Exception) {
            Log.w("KT", "FCM nicht verfügbar: $e")
            null
        }

        /** Token zum Server schicken, sobald noch kein Eintrag dafür vorliegt. */
        fun register(ctx: Context) {
            val store = SessionStore.get(ctx)
            val s = store.getSession() ?: return
            scope.launch {
                // If fetching fails, the last stored token is used. With no token at all, nothing
                // is sent.
                val token = fetchToken() ?: store.pushToken ?: return@launch
                store.pushToken = token
                // Each session registers a token once. A new login or token sends it again.
                if (store.pushRegisteredFor == s.session) return@launch
                if (TeamApi.pushRegister(s.session, token)) {
                    store.pushRegisteredFor = s.session
                }
            }
        }
    }
}
