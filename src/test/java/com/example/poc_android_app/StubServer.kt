package com.example.poc_android_app

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the backend stand-in (stubs/server.py, started by `bash stubs/start.sh`) from the test side:
 * the mails it "sent" and everything it stored.
 */
object StubServer {
    private val client = OkHttpClient()

    fun get(path: String): String =
        client.newCall(Request.Builder().url("https://api.catalog-service.example$path").build()).execute().use {
            check(it.isSuccessful) { "GET $path: HTTP ${it.code}" }
            it.body!!.string()
        }

    /** The code and magic link of the last mail to [email] (the link is "" for an e-mail change code). */
    fun mail(email: String): Pair<String, String> {
        val m = JsonParser.parseString(get("/__stub/mail?email=" + URLEncoder.encode(email, "UTF-8"))).asJsonObject
        return m.get("code").asString to (m.get("magic_link")?.takeIf { !it.isJsonNull }?.asString ?: "")
    }

    fun state(): JsonObject = JsonParser.parseString(get("/__stub/state")).asJsonObject
}
