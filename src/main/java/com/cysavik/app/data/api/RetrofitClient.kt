/*
 * Caches one ApiService for the base URL now stored in AppPrefs, and builds a new one when that
 * URL changes or after reset. The interceptor of each built client reads the token from prefs on
 * every request and adds it as a bearer header. On a 401 it clears the session, drops the cached
 * service and, on the main thread, restarts the task at SessionExpiredActivity.
 */
package com.cysavik.app.data.api

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.cysavik.app.Trust777App
import com.cysavik.app.data.model.ApiResponse
import com.cysavik.app.data.prefs.AppPrefs
import com.cysavik.app.ui.auth.SessionExpiredActivity
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** One Retrofit client per base URL; sends the stored token and handles an expired session. */
object RetrofitClient {
    /**
     * service and builtFor are set and cleared together, always under the object's lock.
     */
    private var service: ApiService? = null
    private var builtFor: String? = null

    @Synchronized
    fun api(prefs: AppPrefs): ApiService {
        val base = prefs.baseUrl
        // The cache is reused only for the same URL: if prefs.baseUrl changes between calls, this
        // call builds a new client with fresh timeouts and a fresh interceptor.
        service?.let { if (builtFor == base) return it }
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = prefs.token?.takeIf { it.isNotBlank() }
                val request = if (token == null) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                val response = chain.proceed(request)
                // Only the first 401 of a session acts; later ones find the token already gone.
                if (response.code == 401 && token != null && prefs.token == token) sessionExpired(prefs)
                response
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { service = it; builtFor = base }
    }

    @Synchronized
    fun reset() {
        service = null
        builtFor = null
    }

    /**
     * Runs on OkHttp's thread inside the interceptor, so the activity start is posted to the main
     * looper. NEW_TASK is required because the application context starts it, and CLEAR_TASK
     * removes every screen of the ended session.
     */
    private fun sessionExpired(prefs: AppPrefs) {
        prefs.clearSession()
        reset()
        val app = Trust777App.instance
        Handler(Looper.getMainLooper()).post {
            app.startActivity(
                Intent(app, SessionExpiredActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }
}

/** The server's message of a refused answer, whether it came as HTTP 200 or as a 4xx body. */
fun Response<*>.serverMessage(): String? =
    (body() as? ApiResponse<*>)?.message
        ?: runCatching { Gson().fromJson(errorBody()?.string(), ApiResponse::class.java)?.message }.getOrNull()
