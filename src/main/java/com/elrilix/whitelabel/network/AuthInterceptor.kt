package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.LogOutReason
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor(val accountManager: AccountManager) : Interceptor {

    companion object {
        private const val STATUS_CODE_KEY = "statusCode"
        private const val CHUNK_SIZE = 10000
    }

    private val logger
        get() = FirebaseCrashlytics.getInstance()

    /**
     * The outgoing request is rebuilt with headers first, then the response is inspected.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.run { response(this, request(this)) }

    /**
     * Logs request and response details into Crashlytics on error codes and returns the response
     * @param chain Interceptor chain used to proceed the request
     * @param request Request to proceed
     */
    private fun response(chain: Interceptor.Chain, request: Request): Response =
        chain.proceed(request).run {
            with(code) {
                // Only 400, 401 and 403 are logged; other error codes pass through unrecorded.
                if (this == 400 || this == 401 || this == 403) {
                    // peekBody copies the body without consuming it, so callers can still read the
                    // returned response.
                    log(request, this, peekBody(Long.MAX_VALUE).string())
                    if (this == 403) {
                        // A 403 ends the session, but the response is still returned to the
                        // caller.
                        accountManager.logOut(LogOutReason.FORCED)
                    }
                }
                // Returns the Response itself, not the status code this block is scoped to.
                this@run
            }
        }

    /**
     * Builds and returns request with header to intercept
     * @param chain Interceptor chain used to proceed the request
     */
    private fun request(chain: Interceptor.Chain): Request =
        chain.request().newBuilder().run {
            // addHeader does not replace, so a request already carrying Content-Type ends up with
            // two.
            addHeader("Content-Type", "application/json")
            accountManager.token?.also {
                // Removing first keeps exactly one Authorization header; without a token the
                // request's own header stays.
                removeHeader("Authorization")
                addHeader("Authorization", "Token $it")
            }
            build()
        }

    /**** Crashlytics Methods */

    /**
     * Start of log sequence of request for error log.
     * @param request to be logged which caused the error
     */
    private fun log(request: Request, statusCode: Int, rawResponseBody: String?) {
        // Breadcrumb logs and the status key are written before the exception so the report
        // carries them.
        logRequest(request)
        logResponseBody(rawResponseBody)
        logStatusCode(statusCode)
        recordNetworkException(statusCode)
    }

    private fun recordNetworkException(statusCode: Int) = logger.recordException(
        NetworkException(statusCode)
    )

    private fun logStatusCode(statusCode: Int) = logger.setCustomKey(STATUS_CODE_KEY, statusCode)

    /**
     * Breaks response body into chunks to log
     * @param rawResponseBody Response body as string in order to log
     */
    private fun logResponseBody(rawResponseBody: String?) =
        rawResponseBody?.chunked(CHUNK_SIZE)?.forEach(logger::log)

    /**
     * Breaks request info into chunks to log, leaving out the auth token
     * @param request Request to log
     */
    private fun logRequest(request: Request?) =
        with(StringBuilder().append(request?.headers?.newBuilder()?.removeAll("Authorization")?.build()).append(' ')
            .append(request?.method).append(' ')
            .append(request?.url).toString()) {
            // Splitting keeps each log entry at most 10000 characters.
            for (str in this.chunked(CHUNK_SIZE))
                logger.log(str)
        }

    class NetworkException(statusCode: Int) : Exception("NetworkException: $statusCode")
}
