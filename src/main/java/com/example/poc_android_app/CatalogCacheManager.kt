/*
 * Installs a single process-wide Coil image loader on the first call to init and starts
 * ShowroomData warmup in the same step. The loader uses an OkHttp client with higher request
 * limits, a memory cache sized at a quarter of what Coil allows, and a disk cache capped at 100
 * MiB under the app cache directory. A volatile flag checked before and inside a lock keeps setup
 * to one run. createHttpDiskCache builds a separate 50 MiB OkHttp cache, and appendSizeTier adds
 * size and version query parameters to image URLs.
 */
package com.example.poc_android_app

import android.content.Context
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import java.io.File
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

object CatalogCacheManager {
    private const val HTTP_DISK_CACHE_BYTES = 50L * 1024L * 1024L
    private const val IMAGE_DISK_CACHE_BYTES = 100L * 1024L * 1024L

    /**
     * Volatile so the unlocked check in init sees a true value written inside the lock by another
     * thread.
     */
    @Volatile
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return

            // The application context is used so neither the warmup nor the loader keeps an
            // Activity alive.
            val appContext = context.applicationContext
            ShowroomData.warmupAsync(appContext)

            val okHttpClient = OkHttpClient.Builder()
                .dispatcher(
                    Dispatcher().apply {
                        maxRequests = 64
                        maxRequestsPerHost = 16
                    }
                )
                .build()

            val imageLoader = ImageLoader.Builder(appContext)
                .okHttpClient(okHttpClient)
                .memoryCache {
                    MemoryCache.Builder(appContext)
                        .maxSizePercent(0.25)
                        .build()
                }
                .diskCache {
                    DiskCache.Builder()
                        .directory(File(appContext.cacheDir, "mildex_image_lru_cache"))
                        .maxSizeBytes(IMAGE_DISK_CACHE_BYTES)
                        .build()
                }
                .allowHardware(true)
                .allowRgb565(true)
                .respectCacheHeaders(true)
                .crossfade(false)
                .build()

            // The flag is set only after the loader is installed, so a caller that sees true also
            // finds the loader in place.
            Coil.setImageLoader(imageLoader)
            initialized = true
        }
    }

    /**
     * Each call returns a new Cache object, all on the same directory with the same size limit.
     */
    fun createHttpDiskCache(context: Context): Cache {
        return Cache(
            directory = File(context.applicationContext.cacheDir, "mildex_http_lru_cache"),
            maxSize = HTTP_DISK_CACHE_BYTES
        )
    }

    /**
     * Example: ".../static/images/a.png" with tier "HD" becomes
     * ".../static/images/a.png?size=detail&v=vault18". A null or blank tier adds only the v
     * parameter.
     */
    fun appendSizeTier(fullUrl: String, sizeTier: String?): String {
        if (!fullUrl.contains("/static/images/")) return fullUrl
        if (fullUrl.contains("size=")) return fullUrl

        val joiner = if (fullUrl.contains("?")) "&" else "?"
        val normalizedTier = if (sizeTier.equals("hd", ignoreCase = true)) "detail" else sizeTier
        return if (normalizedTier.isNullOrBlank()) {
            "$fullUrl${joiner}v=vault18"
        } else {
            "$fullUrl${joiner}size=$normalizedTier&v=vault18"
        }
    }
}
