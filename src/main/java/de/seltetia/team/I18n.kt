/*
 * Keeps the current UI language as Compose state, so composables that read it recompose when it
 * changes. init restores the choice saved by set under the same preferences key.
 */
package de.seltetia.team

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

object I18n {
    var lang by mutableStateOf("de"); private set

    fun init(ctx: Context) {
        val saved = ctx.getSharedPreferences("team_prefs", Context.MODE_PRIVATE).getString("lang", null)
        // A saved choice wins; without one, only a German device locale yields "de", and every
        // other locale yields "en".
        lang = saved ?: if (Locale.getDefault().language == "de") "de" else "en"
    }

    fun set(ctx: Context, l: String) {
        // Any value other than "en" becomes "de", so only these two codes are ever stored or held.
        lang = if (l == "en") "en" else "de"
        ctx.getSharedPreferences("team_prefs", Context.MODE_PRIVATE).edit().putString("lang", lang).apply()
    }

    val en get() = lang == "en"
}
