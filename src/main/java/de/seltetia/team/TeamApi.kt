/*
 * Posts JSON action requests to one fixed HTTPS endpoint and turns the replies into login
 * outcomes, stored sessions and simple success flags. Every network method goes through call,
 * which runs on the IO dispatcher, drops null fields and raises BadResponse for 5xx or non-object
 * replies. The str, int and bool helpers then read fields leniently. version must be assigned
 * before any request that sends it or the user agent, and setting demo makes every action return
 * canned results without touching the network.
 */
package de.seltetia.team

import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** API-Client. Kommuniziert ausschließlich mit dem Team-Endpunkt. */
object TeamApi {

    const val ENDPOINT = "https://teamportal.example/api/team"
    const val HOST = "teamportal.example"

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so
     * userAgent, login and pushRegister all depend on it being set first.
     */
    lateinit var version: String
    val userAgent: String get() = "CrewPortalApp/$version (android)"

    /** Hersteller (erster Buchstabe groß) und Modell, ohne Dopplung; sonst "Android". */
    val deviceName: String
        get() = listOfNotNull(Build.MANUFACTURER?.replaceFirstChar { it.uppercase() }, Build.MODEL)
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android" }

    class BadResponse(msg: String) : IOException(msg)

    /**
     * Volatile so that a toggle made on one thread is seen by suspend calls that check it on
     * another.
     */
    @Volatile
    var demo = false

    /** Raw-POST. Liefert das JSON-Objekt; wirft BadResponse bei Antworten ohne JSON
     *  bzw. ab HTTP 500. 4xx-Antworten werden als JSON zurückgegeben. */
    suspend fun call(body: Map<String, Any?>): JsonObject = withContext(Dispatchers.IO) {
        // A fresh connection is opened per request and always disconnected in finally, so no
        // connection state is shared between calls.
        val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("X-Lang", I18n.lang)
            }
            // Null values are removed before serialising, so an absent tenant_id or logout token
            // is left out of the JSON rather than sent as null.
            conn.outputStream.use { it.write(Gson().toJson(body.filterValues { v -> v != null }).toByteArray()) }
            val code = conn.responseCode
            // From 400 on, the body comes from errorStream, which may be null. The resulting empty
            // text parses to no object and ends in BadResponse.
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader()?.readText().orEmpty()
            // This is checked before parsing, so a 5xx is rejected even if its body is valid JSON,
            // while 4xx bodies still reach the caller.
            if (code >= 500) throw BadResponse("HTTP $code")
            try {
                JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
            } catch (e: Exception) {
                null
            } ?: throw BadResponse("HTTP $code ohne JSON").also {
                Log.w("KT", "api ${body["action"]}: $code ohne JSON")
            }
        } finally {
            conn.disconnect()
        }
    }

    // ---- JSON-Hilfen ----
    fun str(e: JsonElement?): String? = if (e == null || !e.isJsonPrimitive) null else e.asString

    /**
     * A primitive that asInt cannot convert, such as "abc", falls back to toIntOrNull on its text
     * and yields null.
     */
    fun int(e: JsonElement?): Int? =
        if (e == null || !e.isJsonPrimitive) null else runCatching { e.asInt }.getOrElse { e.asString.toIntOrNull() }

    /**
     * Anything missing or non-primitive counts as false. A number is true unless it truncates to
     * 0, so 0.5 is false, and text is true only for exactly "1" or "true".
     */
    fun bool(e: JsonElement?): Boolean {
        val p = e?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return false
        return when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asInt != 0
            else -> p.asString == "1" || p.asString == "true"
        }
    }

    fun errorText(o: JsonObject): String {
        // A non-blank server message wins. Only otherwise is the code mapped to a fixed text, and
        // any unknown or missing code gets the generic failure.
        str(o.get("error"))?.takeIf { it.isNotBlank() }?.let { return it }
        return when (str(o.get("code"))) {
            "invalid", "wrong_password" -> L("E-Mail oder Passwort ist falsch.")
            "too_many", "rate_limited" -> L("Zu viele Versuche. Bitte warte einen Moment.")
            "inactive", "no_app" -> L("Dein Zugang ist nicht aktiv. Bitte wende dich an deinen Betrieb.")
            "unknown_user" -> L("E-Mail oder Passwort ist falsch.")
            else -> L("Anmeldung fehlgeschlagen.")
        }
    }

    /** action=login. Liefert Erfolg, Fehlertext oder Mandanten-Auswahl.
     *  Erfolg kann optional einen Passwort-Wechsel beim Erstlogin signalisieren (must_change_pw). */
    suspend fun login(email: String, password: String, tenantId: Int? = null): LoginOutcome {
        if (demo) {
            // Demo-Modus: Dummy-Anmeldung, kein Backend-Kontakt.
            // "multi..." simuliert einen Multi-Mandanten-Account mit Auswahl.
            if (tenantId == null && email.startsWith("multi")) {
                return LoginOutcome.Choose(
                    listOf(
                        TenantChoice(14, "beispiel-cafe", "Beispiel-Café"),
                        TenantChoice(13, "eckladen", "Der Eckladen"),
                    )
                )
            }
            return LoginOutcome.Ok(demoSession(), mustChangePw = false)
        }
        // BadResponse is an IOException, so its catch must stay first. If the two were swapped,
        // server errors would be reported as a connection failure.
        return try {
            val res = call(
                mapOf(
                    "action" to "login",
                    "email" to email,
                    "password" to password,
                    "device_name" to deviceName,
                    "platform" to "android",
                    "app_version" to version,
                    "tenant_id" to tenantId,
                )
            )
            if (!bool(res.get("ok"))) {
                LoginOutcome.Fail(errorText(res))
            } else {
                // A non-empty choose array returns before session and slug are checked. Entries
                // that are not objects or lack an integer tenant_id are skipped, and a missing
                // name falls back to the slug.
                res.get("choose")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { e ->
                        val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                        val tid = int(o.get("tenant_id")) ?: return@mapNotNull null
                        TenantChoice(tid, str(o.get("slug")).orEmpty(), str(o.get("name")) ?: str(o.get("slug")).orEmpty())
                    }
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return LoginOutcome.Choose(it) }

                val session = str(res.get("session")).orEmpty()
                val slug = str(res.get("slug")).orEmpty()
                // Both fields are required even when ok is true, so either being empty becomes a
                // failure rather than a half-filled session.
                if (session.isEmpty() || slug.isEmpty()) return LoginOutcome.Fail(L("Unerwartete Antwort vom Server."))
                val tenantObj = res.get("tenant")?.takeIf { it.isJsonObject }?.asJsonObject
                val staffObj = res.get("staff")?.takeIf { it.isJsonObject }?.asJsonObject
                // The app URL is kept only if isSeltetiaUrl accepts it, otherwise it is built from
                // HOST and slug. The cookie name must be 1 to 64 letters, digits, underscores or
                // hyphens, otherwise the default is used.
                LoginOutcome.Ok(
                    StoredSession(
                        session = session,
                        slug = slug,
                        tenantName = str(tenantObj?.get("name")) ?: slug,
                        staffName = str(staffObj?.get("name")).orEmpty(),
                        appUrl = str(res.get("app_url"))?.takeIf { isSeltetiaUrl(it) } ?: "https://$HOST/$slug/app",
                        cookieName = str(res.get("cookie_name"))?.takeIf { it.matches(Regex("[A-Za-z0-9_\\-]{1,64}")) } ?: "TBCMA",
                    ),
                    mustChangePw = bool(res.get("must_change_pw")),
                )
            }
        } catch (e: BadResponse) {
            LoginOutcome.Fail(L("Der Server antwortet gerade nicht. Bitte später erneut versuchen."))
        } catch (e: IOException) {
            LoginOutcome.Fail(L("Keine Verbindung zu seltetia.de."))
        }
    }

    /** action=ping. null = Netzfehler. */
    suspend fun ping(session: String): Boolean? {
        if (demo) return true
        return try {
            // Returns false when the server answers without a truthy ok, and null only when call
            // throws, BadResponse included.
            bool(call(mapOf("action" to "ping", "session" to session)).get("ok"))
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Any IOException, BadResponse included, is reported as false, the same result as a refused
     * registration.
     */
    suspend fun pushRegister(session: String, token: String): Boolean {
        if (demo) return true
        return try {
            bool(
                call(
                    mapOf(
                        "action" to "push_register",
                        "session" to session,
                        "platform" to "android",
                        "token" to token,
                        "env" to "production",
                        "device_name" to deviceName,
                        "app_version" to version,
                    )
                ).get("ok")
            )
        } catch (e: IOException) {
            false
        }
    }

    suspend fun pushUnregister(token: String) {
        if (demo) return
        try {
            call(mapOf("action" to "push_unregister", "platform" to "android", "token" to token))
        } catch (e: IOException) {
            // best-effort
        }
    }

    suspend fun logout(session: String, token: String?) {
        if (demo) return
        try {
            call(mapOf("action" to "logout", "session" to session, "token" to token))
        } catch (e: IOException) {
            // best-effort
        }
    }

    // ---- Demo-Modus ----
    const val DEMO_SLUG = "beispiel-cafe"

    /**
     * tenantName is the fixed café name only for the default slug; any other slug is shown as its
     * own name.
     */
    fun demoSession(session: String = "DEMO", slug: String = DEMO_SLUG, cookieName: String = "TBCMA") = StoredSession(
        session = session,
        slug = slug,
        tenantName = if (slug == DEMO_SLUG) "Beispiel-Café" else slug,
        staffName = "Anna Beispiel",
        appUrl = "https://$HOST/$slug/app",
        cookieName = cookieName,
    )

    // ---- Nur HTTPS auf dem API-Host oder seinen Subdomains ----
    fun isSeltetiaUrl(s: String?): Boolean {
        if (s == null) return false
        val u = runCatching { Uri.parse(s) }.getOrNull() ?: return false
        val host = u.host?.lowercase() ?: return false
        // Scheme and host are compared lowercased. A subdomain passes because of the leading dot,
        // while a host that merely ends with HOST's text, without a dot before it, does not.
        return u.scheme?.lowercase() == "https" && (host == HOST || host.endsWith(".$HOST"))
    }
}
