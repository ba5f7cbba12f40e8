package com.example

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Construction starts the engine asynchronously; speak() refuses to run until onInit has reported
 * success and isInitialized has turned true on the main thread.
 */
class TtsManager(private val context: Context) : TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    
    // Reactive state to track readiness
    var isInitialized by mutableStateOf(false)
        private set

    // Reactive state to track which message is currently being spoken
    var currentlySpeakingUtteranceId by mutableStateOf<String?>(null)
        private set

    /**
     * If both constructors throw, tts stays null and every speak() call shows the "unavailable"
     * toast instead.
     */
    init {
        try {
            // Priority 1: Try to use the Google TTS engine
            tts = TextToSpeech(context.applicationContext, this, "com.google.android.tts")
        } catch (e: Exception) {
            Log.e("TtsManager", "Failed to initialize with Google TTS engine, falling back to default constructor", e)
            try {
                // Priority 2: Fallback to system default engine
                tts = TextToSpeech(context.applicationContext, this)
            } catch (ex: Exception) {
                Log.e("TtsManager", "Failed to initialize default TextToSpeech", ex)
            }
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val engine = tts
            if (engine != null) {
                // Each configuration step sits in its own try, so a failure in one does not skip
                // the rest or block readiness.
                try {
                    // Set accessibility speech audio attributes
                    val attr = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    engine.setAudioAttributes(attr)
                } catch (e: Exception) {
                    Log.e("TtsManager", "Failed to set audio attributes: ${e.message}")
                }

                try {
                    // Set pitch and a slightly reduced speech rate
                    engine.setPitch(1.0f)
                    engine.setSpeechRate(0.95f)
                } catch (e: Exception) {
                    Log.e("TtsManager", "Failed to set speech attributes: ${e.message}")
                }

                // Make French the initial engine language, before readiness, so it can't undo the
                // language that a first speak() sets
                try {
                    engine.setLanguage(java.util.Locale.FRENCH)
                } catch (e: Exception) {}

                // Startup engine warm-up: query key language availability on a background thread
                Thread {
                    // Availability results are discarded, since these queries serve only as
                    // warm-up; errors are ignored so one missing locale cannot stop the loop.
                    val criticalLocales = listOf(
                        java.util.Locale.FRENCH,
                        java.util.Locale.FRANCE,
                        java.util.Locale("ar"),
                        java.util.Locale("ar", "DZ"),
                        java.util.Locale.ENGLISH,
                        java.util.Locale.US
                    )
                    for (loc in criticalLocales) {
                        try {
                            engine.isLanguageAvailable(loc)
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                }.start()
            }
            // Readiness and speaking state are written through the main looper because onInit and
            // the progress callbacks can arrive on other threads.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                isInitialized = true
            }
            
            // Add utterance progress listener to track speaking lifecycle events
            tts?.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        currentlySpeakingUtteranceId = utteranceId
                    }
                }
                override fun onDone(utteranceId: String?) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        currentlySpeakingUtteranceId = null
                    }
                }
                override fun onError(utteranceId: String?) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        currentlySpeakingUtteranceId = null
                    }
                }
            })
        } else {
            Log.e("TtsManager", "TTS Initialization failed: status = $status")
            // Released on the main looper, after the constructor (which may call this) has set tts,
            // so speak() reports the engine unavailable rather than initializing forever.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                tts?.shutdown()
                tts = null
            }
        }
    }

    /**
     * Example: "**Bonjour**\n\n  monde •" becomes "Bonjour monde".
     */
    private fun cleanTextForSpeech(text: String, isBerber: Boolean = false): String {
        // Strip formatting symbols such as asterisks, hashes, underscores, backticks, tildes and bullets,
        // then collapse whitespace.
        var cleaned = text.replace(Regex("[\\*#_`~•]"), "").replace(Regex("\\s+"), " ").trim()
        
        // For Berber text, replace the Latin gamma "ɣ"/"Ɣ" with "r"/"R".
        if (isBerber) {
            cleaned = cleaned.replace("ɣ", "r").replace("Ɣ", "R")
        }
        
        return cleaned
    }

    fun speak(text: String, languageName: String) {
        val engine = tts ?: run {
            Toast.makeText(context, "Moteur de synthèse vocale indisponible.", Toast.LENGTH_SHORT).show()
            return
        }
        // The null-engine check comes first, so a failed construction reports "unavailable" rather
        // than "initializing" forever.
        if (!isInitialized) {
            Toast.makeText(context, "Moteur de synthèse vocale en cours d'initialisation. Veuillez réessayer dans quelques instants.", Toast.LENGTH_LONG).show()
            return
        }

        // Programmatically disable Text-to-Speech for Berber (Tamazight) dialect
        val langLowercase = languageName.lowercase()
        // Matching uses the lowercased name, so "Kabyle" or "Tamazight (Berbère)" in any casing,
        // or with extra words, counts as Berber and returns silently with no toast.
        val isBerberLang = langLowercase == "tamazight (berbère)" || 
                           langLowercase == "ber" || 
                           langLowercase == "kab" || 
                           langLowercase == "tamazight" || 
                           langLowercase.contains("berbère") || 
                           langLowercase.contains("tamazight") || 
                           langLowercase.contains("kabyle")

        if (isBerberLang) {
            return
        }

        val cleanedText = cleanTextForSpeech(text, isBerberLang)
        if (cleanedText.isEmpty()) return

        // Generate a stable utterance ID to track loading/speaking states
        val utteranceId = cleanedText.hashCode().toString()

        // If we are already speaking this exact utterance, stop speaking (toggle logic)
        if (currentlySpeakingUtteranceId == utteranceId) {
            engine.stop()
            currentlySpeakingUtteranceId = null
            return
        }

        // Stop any currently playing speech to prioritize the new request
        engine.stop()

        // Resolve appropriate locale based on language name
        val locale = when (languageName.lowercase()) {
            "العربية", "ar" -> Locale("ar")
            "français", "fr" -> Locale.FRENCH
            "english", "en" -> Locale.ENGLISH
            "tamazight (berbère)", "tamazight", "ber", "kab" -> {
                val berLocale = Locale("ber")
                val availability = engine.setLanguage(berLocale)
                if (availability == TextToSpeech.LANG_MISSING_DATA || availability == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Fallback to French when Berber is unavailable
                    Locale.FRENCH
                } else {
                    berLocale
                }
            }
            else -> Locale.getDefault()
        }

        // Set engine locale
        val langResult = engine.setLanguage(locale)

        // Handle specific locale missing cases (like Arabic algeria vs standard Arabic)
        when (langResult) {
            // The retry's own result is not checked; speech proceeds with whatever language the
            // engine ends up on.
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                // Fall back to a regional variant of the same language
                if (locale.language == "ar") {
                    engine.setLanguage(Locale("ar", "DZ"))
                } else if (locale.language == "fr") {
                    engine.setLanguage(Locale.FRANCE)
                } else if (locale.language == "en") {
                    engine.setLanguage(Locale.US)
                }
            }
        }

        // Update state before speaking to give immediate visual feedback
        currentlySpeakingUtteranceId = utteranceId

        // Speak queue mode flush to directly start speaking
        val params = android.os.Bundle().apply {
            putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
        }
        // QUEUE_FLUSH drops anything still queued. A failed call is treated as never started, so
        // the state is reset here.
        val speakCode = engine.speak(cleanedText, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
        if (speakCode != TextToSpeech.SUCCESS) {
            Log.e("TtsManager", "speak() failed with code $speakCode")
            currentlySpeakingUtteranceId = null
        }
    }

    fun stop() {
        tts?.stop()
        currentlySpeakingUtteranceId = null
    }

    /**
     * After shutdown tts is null, so later speak() calls show the "unavailable" toast; this
     * instance cannot start the engine again.
     */
    fun shutdown() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
            Log.e("TtsManager", "Error during TTS shutdown", e)
        }
        tts = null
        currentlySpeakingUtteranceId = null
    }
}
