/*
 * Lets a request through unchanged only if its encoded URL path ends with "/"; any other path
 * throws a RuntimeException before the request is sent.
 */
package com.elrilix.whitelabel.util

import okhttp3.Interceptor
import okhttp3.Response

class OkHttpEnsureTrailingSlashInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        if (!chain.request().url.encodedPath.endsWith("/")) {
            throw RuntimeException("YOU IDIOT STOP FORGETTING THE TRAILING SLASH")
        }

        return chain.proceed(chain.request())
    }
}
