/*
 * Keeps the login session, push-token state and the lock switch in one preferences file, reached
 * through the single instance that get() creates. The file is opened encrypted. If that fails, it
 * is deleted and created again, and after a second failure a plain private file is used.
 * setSession(null) and clearSession drop the same six session keys, but only clearSession also
 * drops push_registered_for.
 */
package de.seltetia.team

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Verschlüsselt gespeicherte Session.
 */
class SessionStore(ctx: Context) {
    private val prefs: SharedPreferences = open(ctx)

    private fun open(ctx: Context): SharedPreferences {
        fun create(): SharedPreferences {
            val master = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                ctx, FILE, master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
        return try {
            create()
        } catch (e: Exception) {
            // Lässt sich die Datei nicht öffnen, wird sie gelöscht und neu
            // angelegt (hier: Anmeldung von vorn).
            Log.w("KT", "EncryptedSharedPreferences: $e — neu anlegen")
            // Removes the unreadable file so that the second create() starts from empty data.
            ctx.deleteSharedPreferences(FILE)
            try {
                create()
            } catch (e2: Exception) {
                Log.e("KT", "Verschlüsselung nicht verfügbar: $e2")
                // The fallback is a separate file, so values saved here are not seen once the
                // encrypted file opens again.
                ctx.getSharedPreferences("$FILE-fallback", Context.MODE_PRIVATE)
            }
        }
    }

    fun getSession(): StoredSession? {
        // Without both session and slug there is no login; the other keys fall back, e.g.
        // tenantName to the slug.
        val s = prefs.getString("session", null) ?: return null
        val slug = prefs.getString("slug", null) ?: return null
        return StoredSession(
            session = s,
            slug = slug,
            tenantName = prefs.getString("tenant_name", null) ?: slug,
            staffName = prefs.getString("staff_name", null) ?: "",
            appUrl = prefs.getString("app_url", null) ?: "https://teamapp.example/$slug/app",
            cookieName = prefs.getString("cookie_name", null) ?: "TBCMA"
        )
    }

    fun setSession(v: StoredSession?) {
        val e = prefs.edit()
        if (v == null) {
            // push_registered_for stays, so a later register() for the same session value sends
            // nothing.
            listOf("session", "slug", "tenant_name", "staff_name", "app_url", "cookie_name")
                .forEach(e::remove)
        } else {
            e.putString("session", v.session)
                .putString("slug", v.slug)
                .putString("tenant_name", v.tenantName)
                .putString("staff_name", v.staffName)
                .putString("app_url", v.appUrl)
                .putString("cookie_name", v.cookieName)
        }
        e.apply()
    }

    /**
     * Neither reset removes this, so the last token survives logout.
     */
    var pushToken: String?
        get() = prefs.getString("push_token", null)
        set(v) = prefs.edit().putString("push_token", v).apply()

    /** Für welche Session das Token schon beim Server hinterlegt ist. */
    var pushRegisteredFor: String?
        get() = prefs.getString("push_registered_for", null)
        set(v) = prefs.edit().putString("push_registered_for", v).apply()

    /** Ob die App-Sperre eingeschaltet ist. */
    var lockEnabled: Boolean
        get() = prefs.getBoolean("lock", false)
        set(v) = prefs.edit().putBoolean("lock", v).apply()

    fun clearSession() {
        prefs.edit()
            .remove("session").remove("slug").remove("tenant_name")
            .remove("staff_name").remove("app_url").remove("cookie_name")
            .remove("push_registered_for")
            .apply()
    }

    companion object {
        private const val FILE = "team_secure"
        @Volatile
        private var inst: SessionStore? = null

        /**
         * The volatile read skips the lock once inst is set, and the re-check under the lock stops
         * two threads from each building an instance.
         */
        fun get(ctx: Context): SessionStore = inst ?: synchronized(this) {
            // Keeping the application context means the singleton holds no Activity.
            inst ?: SessionStore(ctx.applicationContext).also { inst = it }
        }
    }
}
