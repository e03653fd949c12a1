/*
 * OkHttp interceptor that builds one User-Agent string per instance, from the app name, fixed
 * identifiers and the Android release. Each outgoing request is rebuilt with that User-Agent and a
 * fixed Connection value, replacing any existing headers of those names.
 */
package com.elrilix.whitelabel.network

import android.os.Build
import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Intercepts User-Agent header on network and sets custom value.
 */
class UserAgentInterceptor(appName: String) : Interceptor {

    /**
     * Only ñ is swapped for n; any other non-ASCII character stays, which addUnsafeNonAscii
     * accepts.
     */
    private val userAgent : String = String.format("%s/%s (%s; build:%d; Android %s)",
                    appName,
                    "2.1.2",
                    "com.elrilix.woodframing",
                    126,
                    Build.VERSION.RELEASE).replace('ñ', 'n')

    companion object {
        val CONECTION_HEADER_REPLACEMENT : String = "imho-ignore-me"
    }

    init {
        Log.d("NetworkService", "userAgent: ${userAgent}")
    }

    /**
     * Interceptor's intercept method.
     * Sets user agent & connection header.
     */
    override fun intercept(chain: Interceptor.Chain): Response {

        //Set User Agent
        val headersBuilder = chain.request().headers.newBuilder().removeAll("User-Agent").addUnsafeNonAscii("User-Agent", userAgent)

        //Disable connection header
        val headersWithUserAgent = headersBuilder.removeAll("Connection").add("Connection", CONECTION_HEADER_REPLACEMENT).build()

        // Only the headers are replaced; method, URL and body carry over unchanged.
        val request = chain.request().newBuilder().headers(headersWithUserAgent).build()
        return chain.proceed(request)
    }
}
