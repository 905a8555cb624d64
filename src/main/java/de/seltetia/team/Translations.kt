/*
 * German strings serve as both lookup key and default text. L swaps in the English entry only when
 * I18n reports English, then fills numbered placeholders. LL skips the table for one-off sentences
 * by taking both versions directly. Because the key is the exact German string, any change to the
 * wording at a call site must be made in the table too, or English users see the German text.
 */
package de.seltetia.team

// Übersetzungstabelle Deutsch → Englisch.
private val EN: Map<String, String> = hashMapOf(
    "Mitarbeiter-App" to "Staff app",
    "E-Mail oder Benutzername" to "Email or username",
    "E-Mail" to "Email",
    "Bitte E-Mail und Passwort eingeben." to "Please enter email and password.",
    "Passwort" to "Password",
    "Passwort anzeigen" to "Show password",
    "Passwort verbergen" to "Hide password",
    "Anmelden" to "Sign in",
    "Anmelden …" to "Signing in …",
    "Dein Passwort bekommst du von deinem Betrieb (Verwaltung › Personal › Mitarbeiter-App)." to
        "You get your password from your business (Admin › Staff › Staff app).",
    "Bitte E-Mail/Benutzername und Passwort eingeben." to "Please enter email/username and password.",
    "Anmeldung fehlgeschlagen." to "Sign-in failed.",
    "Keine Verbindung zu seltetia.de." to "No connection to nordlicht.example.",
    "Betrieb wählen" to "Choose business",
    "Du bist in mehreren Betrieben angelegt. In welchem möchtest du dich anmelden?" to
        "You belong to several businesses. Which one do you want to sign in to?",
    "Zurück" to "Back",
    "Fertig" to "Done",
    "Schließen" to "Close",
    "Abbrechen" to "Cancel",
    "Einstellungen" to "Settings",
    "Abmelden" to "Sign out",
    "Wirklich abmelden?" to "Really sign out?",
    "Du musst dich danach wieder mit Passwort anmelden." to
        "You will need to sign in with your password again.",
    "Mit Fingerabdruck / Gesicht sperren" to "Lock with fingerprint / face",
    "Beim Öffnen der App entsperren" to "Unlock when opening the app",
    "Version {0}" to "Version {0}",
    "Gesperrt" to "Locked",
    "Entsperren" to "Unlock",
    "Seltetia Team entsperren" to "Unlock Nordlicht Team",
    "Stempel-QR scannen" to "Scan clock-in QR",
    "Halte die Kamera auf den QR-Code auf dem Stempeluhr-Bildschirm." to
        "Point the camera at the QR code on the time clock screen.",
    "Kein Seltetia-Code" to "Not a Nordlicht code",
    "Dieser Code gehört nicht zu seltetia.de. Scanne den QR-Code auf dem Stempeluhr-Bildschirm." to
        "This code does not belong to nordlicht.example. Scan the QR code on the time clock screen.",
    "Nochmal scannen" to "Scan again",
    "Kamerazugriff in den Android-Einstellungen erlauben" to "Allow camera access in Android settings",
    "Keine Verbindung" to "No connection",
    "seltetia.de ist gerade nicht erreichbar. Prüfe WLAN oder mobile Daten." to
        "nordlicht.example is not reachable right now. Check Wi-Fi or mobile data.",
    "Erneut versuchen" to "Try again",
    "Mitteilungen" to "Notifications",
    "Schichtplan, Anträge und Nachrichten vom Betrieb" to
        "Schedule, requests and messages from your business",
    "Wird geladen …" to "Loading …",
    "Foto aufnehmen" to "Take photo",
    "Datei wählen" to "Choose file",
    "Download gestartet" to "Download started",
    "Angemeldet als {0}" to "Signed in as {0}",
    "Demo" to "Demo",
    "E-Mail/Benutzername oder Passwort ist falsch." to "Email/username or password is wrong.",
    "E-Mail oder Passwort ist falsch." to "Email or password is wrong.",
    "Zu viele Versuche. Bitte warte einen Moment." to "Too many attempts. Please wait a moment.",
    "Dein Zugang ist nicht aktiv. Bitte wende dich an deinen Betrieb." to
        "Your access is not active. Please contact your business.",
    "Unerwartete Antwort vom Server." to "Unexpected server response.",
    "Der Server antwortet gerade nicht. Bitte später erneut versuchen." to
        "The server is not responding. Please try again later.",
    "Auf diesem Gerät ist keine Displaysperre eingerichtet." to
        "No screen lock is set up on this device."
)

/** Übersetzt einen deutschen Quelltext, ersetzt "{n}" durch die Argumente. */
fun L(de: String, vararg args: Any?): String {
    // A missing key never fails: in English mode the German source comes back unchanged, so an
    // untranslated "Hallo" still shows as "Hallo". When L runs during composition, reading I18n.en
    // reads the Compose state, and that composable recomposes after a language switch.
    var s = if (I18n.en) (EN[de] ?: de) else de
    // Placeholders are filled by position: L("Angemeldet als {0}", "anna") gives "Signed in as
    // anna" in English. A null argument becomes an empty string. A placeholder with no matching
    // argument stays in the text as is, and extra arguments with no placeholder are ignored.
    args.forEachIndexed { i, v -> s = s.replace("{$i}", v?.toString() ?: "") }
    // With no arguments, the translated or original text is returned as is.
    return s
}

/** Zweisprachiger Inline-Satz (kein Tabellen-Eintrag nötig). */
fun LL(de: String, en: String): String = if (I18n.en) en else de
