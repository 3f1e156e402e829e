package net.ixlavex.mytools.data

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/** Per-app language override, applied by wrapping a context with the chosen locale. */
object AppLanguage {
    private const val FILE = "language"
    private const val KEY = "tag"

    /** The saved language tag; "" means the system language. */
    fun tag(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    fun set(ctx: Context, tag: String) {
        // apply() writes asynchronously. Contexts already wrapped keep their old locale until they
        // are created again.
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
    }

    /** Selectable languages: tag to native name. */
    val choices: List<Pair<String, String>> = listOf(
        "en-US" to "English",
        "sl-SI" to "Slovenščina",
        "de-DE" to "Deutsch",
        "es-ES" to "Español"
    )

    /**
     * Returns null for tags not in choices, including "".
     */
    fun nameOf(tag: String) = choices.firstOrNull { it.first == tag }?.second

    fun wrap(base: Context): Context {
        val tag = tag(base)
        // An empty tag leaves the context untouched, so it follows the system language.
        if (tag.isEmpty()) return base

        // The configuration is copied so the base context's resources are not changed.
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(Locale.forLanguageTag(tag)))
        return base.createConfigurationContext(config)
    }
}
