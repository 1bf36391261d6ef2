/*
 * Holds the shared Retrofit client for MilitariaApi and turns image references into Coil load
 * data. One OkHttp interceptor stamps Accept-Language and, when a token is present, a Bearer
 * header on each request. Until init runs, api uses a client without a disk cache; init replaces
 * it with one that has the cache. buildImageRequest combines resolveImageUrl with a bundled
 * drawable of the same name.
 */
package com.example.poc_android_app

import android.content.Context
import android.util.Base64
import android.util.Log
import coil.request.ImageRequest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {

    const val BASE_URL = "https://api.catalog-service.example/"

    private val okHttpClient: OkHttpClient = buildOkHttpClient()

    /**
     * Volatile so that a reader on another thread sees the api that init swaps in; only this
     * object can reassign it.
     */
    @Volatile
    var api: MilitariaApi = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(MilDexGson.gson))
        .build()
        .create(MilitariaApi::class.java)
        private set

    /**
     * Built on first access against a loopback address, and reuses the shared cacheless client
     * with its headers.
     */
    val localDevApi: MilitariaApi by lazy {
        Retrofit.Builder()
            .baseUrl("http://127.0.0.1:8000/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(MilDexGson.gson))
            .build()
            .create(MilitariaApi::class.java)
    }

    /**
     * Maps drawable names to ids, including misses stored as 0, so getIdentifier runs once per
     * name.
     */
    private val drawableResCache = ConcurrentHashMap<String, Int>()

    /**
     * The interceptor reads the language and token at each request, so changing either takes
     * effect without rebuilding the client.
     */
    private fun buildOkHttpClient(cache: Cache? = null): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
        cache?.let { builder.cache(it) }
        builder.addInterceptor { chain ->
            val requestBuilder = chain.request().newBuilder()
                .header("Accept-Language", LanguageHelper.getActiveLanguageCode())
            val authToken = CatalogPreferences.activeAccessToken
            if (!authToken.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $authToken")
            }
            chain.proceed(requestBuilder.build())
        }
        return builder.build()
    }

    private var httpDiskCache: Cache? = null

    fun init(context: Context) {
        try {
            // One cache per folder: a recreated activity reuses the first instead of opening the folder twice.
            val cache = CatalogCacheManager.createHttpDiskCache(context).let { fresh ->
                httpDiskCache?.takeIf { it.directory == fresh.directory } ?: fresh.also { httpDiskCache = it }
            }
            // The api built here gets a new OkHttpClient carrying the disk cache, while
            // okHttpClient and localDevApi stay without a cache.
            api = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(buildOkHttpClient(cache))
                .addConverterFactory(GsonConverterFactory.create(MilDexGson.gson))
                .build()
                .create(MilitariaApi::class.java)
        } catch (e: Exception) {
            // On failure api keeps its previous value, so requests still go out without a disk
            // cache.
            Log.w("NetworkClient", "HTTP disk cache init fallback: ${e.message}")
        }
    }

    /**
     * Returns null for blank input, a ByteArray for a data:image URI, or a URL string. For
     * example, "rifle" becomes the base URL without its trailing slash plus
     * "/static/images/rifle.jpg", before the size tier is appended.
     */
    fun resolveImageUrl(url: String?, sizeTier: String? = null): Any? {
        if (url.isNullOrBlank()) return null
        if (url.startsWith("data:image/", ignoreCase = true)) {
            // Decodes everything after "base64,", and a malformed payload yields null through
            // runCatching.
            return runCatching { Base64.decode(url.substringAfter("base64,"), Base64.DEFAULT) }.getOrNull()
        }

        val base = BASE_URL.removeSuffix("/")
        val raw = when {
            url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) -> url
            url.startsWith("/") -> "$base$url"
            // A relative path such as "img/a.png" is joined under the base. A bare name without a
            // dot gets ".jpg" and the static images folder.
            url.contains("/") -> "$base/${url.removePrefix("/")}"
            else -> {
                val fileName = if (url.contains(".")) url else "$url.jpg"
                "$base/static/images/$fileName"
            }
        }
        return CatalogCacheManager.appendSizeTier(raw, sizeTier)
    }

    fun getLocalDrawableResId(context: Context, rawUrlOrName: String?): Int {
        if (rawUrlOrName.isNullOrBlank()) return 0
        return runCatching {
            val cleanName = rawUrlOrName.substringBefore("?")
                .substringAfterLast("/")
                .substringBeforeLast(".")
                .lowercase(Locale.ROOT)
                .trim()
            // Because runCatching is inline, this return exits the whole function with 0.
            if (cleanName.isBlank()) return 0

            drawableResCache.getOrPut(cleanName) {
                context.resources.getIdentifier(cleanName, "drawable", context.packageName)
            }
        }.getOrDefault(0)
    }

    fun buildImageRequest(context: Context, url: String?, sizeTier: String? = null): Any? {
        val resolved = resolveImageUrl(url, sizeTier) ?: return null
        // The lookup uses the raw reference, not the resolved URL.
        val localResId = getLocalDrawableResId(context, url)
        val isThumbTier = sizeTier == "thumb" || sizeTier == "icon"
        // With no bundled drawable and outside the thumb and icon tiers, Coil gets the plain URL
        // or bytes instead of a built request.
        if (localResId == 0 && !isThumbTier) return resolved

        return ImageRequest.Builder(context.applicationContext)
            .data(resolved)
            .allowRgb565(isThumbTier)
            .allowHardware(true)
            .crossfade(false)
            .apply {
                // The bundled drawable shows while loading, on error and for null data.
                if (localResId != 0) {
                    placeholder(localResId)
                    error(localResId)
                    fallback(localResId)
                }
            }
            .build()
    }
}
