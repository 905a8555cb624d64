/*
 * Runs once at process start: sets up I18n, stores the installed version name in TeamApi and
 * registers the high-importance notification channel named by PushService.CHANNEL.
 */
package de.seltetia.team

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class TeamApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialised before createChannel, whose channel labels go through L().
        I18n.init(this)
        // versionName may be null, so "1.0" is the fallback.
        TeamApi.version = packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        createChannel()
    }
    fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // Recreating an existing channel ID only updates its name and description.
        nm.createNotificationChannel(
            NotificationChannel(PushService.CHANNEL, L("Mitteilungen"), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = L("Schichtplan, Anträge und Nachrichten vom Betrieb") },
        )
    }
}
