package com.elrilix.whitelabel.util

import com.google.gson.annotations.SerializedName
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import java.io.IOException

/**
 * Reports failed HTTP calls to the remote log through FirebaseLogger: a response with an error
 * code, or a call that threw. The call itself goes on unchanged; a call that threw still throws.
 * Endpoints whose path contains a SkippedEndpoint's path are not reported at all (SkipType.ALL) or
 * are reported without their request body (SkipType.REQUEST_BODY).
 */
class FirebaseLoggingInterceptor(
        private val level: Level,
        private val firebaseLogger: FirebaseLogger,
        private vararg val skipped: SkippedEndpoint
) : Interceptor {

    enum class Level {
        /** Only calls that failed are reported. */
        ERRORS
    }

    class SkippedEndpoint(val path: String, val type: SkipType) {
        enum class SkipType {
            ALL,
            REQUEST_BODY
        }
    }

    class FailedCallRecord(
            @SerializedName("Method") val method: String,
            @SerializedName("URL") val url: String,
            @SerializedName("Request Body") val requestBody: String?,
            @SerializedName("Response Code") val responseCode: Int?,
            @SerializedName("Response Body") val responseBody: String?,
            @SerializedName("Error") val error: String?
    ) : FirebaseLogger.LogRecord()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        /**
         * This is a substring match, so "/users" also matches "/users/5/photos". When several
         * entries match, ALL wins.
         */
        val skipTypes = skipped.filter { request.url.encodedPath.contains(it.path) }.map { it.type }
        if (SkippedEndpoint.SkipType.ALL in skipTypes) {
            return chain.proceed(request)
        }
        val withRequestBody = SkippedEndpoint.SkipType.REQUEST_BODY !in skipTypes

        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            report(request, withRequestBody, null, null, e.toString())
            throw e
        }
        if (level == Level.ERRORS && !response.isSuccessful) {
            // peekBody copies at most 64 KiB without consuming it, so the caller still reads the
            // whole body.
            report(request, withRequestBody, response.code, response.peekBody(MAX_LOGGED_BODY_BYTES).string(), null)
        }
        return response
    }

    private fun report(request: Request, withRequestBody: Boolean, code: Int?, responseBody: String?, error: String?) {
        val requestBody = if (withRequestBody) bodyText(request) else null
        firebaseLogger.log(LOG_ENDPOINT,
                FailedCallRecord(request.method, request.url.toString(), requestBody, code, responseBody, error))
    }

    /**
     * The request body is written out again only for a reported call; a one-shot body, or one
     * that can no longer be read, is left out.
     */
    private fun bodyText(request: Request): String? {
        val body = request.body ?: return null
        // A one-shot body cannot be written a second time, so it is not logged.
        if (body.isOneShot()) return null
        return try {
            val buffer = Buffer()
            body.writeTo(buffer)
            // This reads at most 65536 bytes, which may cut a multibyte character at the end.
            buffer.readUtf8(minOf(buffer.size, MAX_LOGGED_BODY_BYTES))
        } catch (e: IOException) {
            null
        }
    }

    companion object {
        private const val LOG_ENDPOINT = "network-errors"
        private const val MAX_LOGGED_BODY_BYTES = 64L * 1024
    }
}
