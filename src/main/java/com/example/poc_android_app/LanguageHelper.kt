/*
 * Resolves, normalizes, saves and applies the app's UI language, reducing every input to either
 * "en" or "de". getSavedLanguage picks the language from the per-app OS locale, then stored
 * preferences, then the system locale, and caches the result in the volatile fields so later
 * getActiveLanguageCode calls skip storage. saveLanguage writes the choice to memory, an optional
 * injected store and preferences, then applyLocaleToContext passes it to the OS.
 * createLocalizedContext builds a context whose resources use the chosen locale. When
 * testPreferenceStore is set, it overrides every read.
 */
package com.example.poc_android_app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import java.util.Locale

object LanguageHelper {
    const val LANGUAGE_EN = "en"
    const val LANGUAGE_DE = "de"
    const val DEFAULT_LANGUAGE = LANGUAGE_EN
    const val PREFS_NAME = "mildex_preferences"
    const val KEY_LANGUAGE = "selected_language"
    
    /**
     * Cached result of the last resolve or save, returned by getActiveLanguageCode once the flag
     * below is true.
     */
    @Volatile
    private var activeLanguageCode: String = DEFAULT_LANGUAGE

    /**
     * Set by the first resolve or by any save and never reset, so getActiveLanguageCode consults
     * storage at most once; getSavedLanguage with a context still re-reads every time.
     */
    @Volatile
    private var isInitializedFromStorage = false

    /**
     * Application context captured by getSavedLanguage or saveLanguage, so later calls without a
     * context can still load from storage lazily.
     */
    private var appContext: Context? = null

    /**
     * When non-null, reads come from this store and all platform lookups are skipped.
     */
    var testPreferenceStore: LanguagePreferenceStore? = null

    @JvmStatic
    fun getActiveLanguageCode(): String {
        val store = testPreferenceStore
        if (store != null) {
            return normalizeLanguage(store.getLanguage())
        }

        // If no context was ever captured, the cached default "en" is returned without touching
        // storage.
        val ctx = appContext
        // Lazy initialization: load from storage on first access
        if (!isInitializedFromStorage && ctx != null) {
            return getSavedLanguage(ctx)
        }
        return activeLanguageCode
    }

    /**
     * Reduces any tag or name to one of the two supported codes: "de-AT", " German " and "deu"
     * give "de", while null, blank, "fr" or "d" give "en".
     */
    fun normalizeLanguage(language: String?): String {
        if (language.isNullOrBlank()) return LANGUAGE_EN
        val clean = language.trim().lowercase()
        return when {
            clean == LANGUAGE_DE || 
            clean.startsWith("de-") || 
            clean.startsWith("de_") || 
            clean == "deu" || 
            clean == "ger" || 
            clean == "deutsch" ||
            clean == "german" ||
            clean == "germany" -> LANGUAGE_DE
            else -> LANGUAGE_EN
        }
    }

    fun getSavedLanguage(context: Context? = null): String {
        val store = testPreferenceStore
        if (store != null) {
            return normalizeLanguage(store.getLanguage())
        }

        // Without a context this falls back to the cache, which can itself load from storage if a
        // context was captured earlier.
        if (context == null) {
            return getActiveLanguageCode()
        }

        this.appContext = context.applicationContext

        // On Android 13 and above, a per-app locale held by the OS takes precedence over the
        // stored preference, and only its first entry is used; any failure falls through to
        // preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val localeManager = context.getSystemService(android.app.LocaleManager::class.java)
                val osLocales = localeManager?.applicationLocales
                if (osLocales != null && !osLocales.isEmpty) {
                    val code = osLocales.get(0)?.language
                    if (!code.isNullOrBlank()) {
                        val normalized = normalizeLanguage(code)
                        activeLanguageCode = normalized
                        isInitializedFromStorage = true
                        return normalized
                    }
                }
            } catch (e: Throwable) {
                // Fall through to the stored preference
            }
        }

        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Blank stored values count as missing, and the fallback is the first system locale: a
        // device set to German with nothing stored resolves to "de", while any other device
        // language resolves to "en".
        val savedLang = prefs.getString(KEY_LANGUAGE, null)?.takeIf { it.isNotBlank() }
            ?: try {
                val cfg = Resources.getSystem().configuration
                if (!cfg.locales.isEmpty) cfg.locales[0].language else Locale.getDefault().language
            } catch (e: Throwable) {
                Locale.getDefault().language
            }

        val normalized = normalizeLanguage(savedLang)
        activeLanguageCode = normalized
        isInitializedFromStorage = true
        return normalized
    }

    /**
     * The cache is updated first, so reads see the new value even when no context is given; in
     * that case nothing is written to preferences and the OS locale is left unchanged.
     */
    fun saveLanguage(context: Context? = null, language: String) {
        val normalizedLang = normalizeLanguage(language)
        activeLanguageCode = normalizedLang
        isInitializedFromStorage = true

        testPreferenceStore?.let {
            if (testPreferenceStore != null) {
                testPreferenceStore!!.saveLanguage(normalizedLang)
            }
        }

        if (context != null) {
            appContext = context.applicationContext

            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() writes asynchronously, but the in-memory cache already holds the value, so
            // reads in this process do not wait on the write.
            prefs.edit().putString(KEY_LANGUAGE, normalizedLang).apply()
            applyLocaleToContext(context, normalizedLang)
        }
    }

    /**
     * Changes the JVM default locale as a side effect, and returns a wrapper that overrides only
     * getResources, so every other call still reaches baseContext with its original configuration.
     */
    fun createLocalizedContext(baseContext: Context, language: String): Context {
        val normalizedLang = normalizeLanguage(language)
        val locale = Locale.forLanguageTag(normalizedLang)
        Locale.setDefault(locale)
        
        val config = Configuration(baseContext.resources.configuration)
        config.setLocale(locale)
        // Layout direction follows the locale; for both supported languages this is left-to-right.
        config.setLayoutDirection(locale)
        
        val configContext = baseContext.createConfigurationContext(config)
        return object : ContextWrapper(baseContext) {
            override fun getResources(): Resources {
                return configContext.resources
            }
        }
    }

    /**
     * Below Android 13 the only effect is the change of the JVM default locale.
     */
    fun applyLocaleToContext(context: Context, language: String) {
        val normalizedLang = normalizeLanguage(language)
        val locale = Locale.forLanguageTag(normalizedLang)
        Locale.setDefault(locale)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val localeManager = context.getSystemService(android.app.LocaleManager::class.java)
                val localesList = localeManager?.applicationLocales?.takeIf { !it.isEmpty }
                val currentCode = localesList?.get(0)?.language
                
                // Writes only when the OS holds no per-app locale or one that normalizes to a
                // different code, so saving the same language again leaves the system setting
                // untouched; failures are logged and ignored.
                if (currentCode == null || normalizeLanguage(currentCode) != normalizedLang) {
                    localeManager?.applicationLocales = android.os.LocaleList.forLanguageTags(normalizedLang)
                }
            } catch (e: Throwable) {
                android.util.Log.w("LanguageHelper", "Could not set applicationLocales on LocaleManager", e)
            }
        }
    }
}
