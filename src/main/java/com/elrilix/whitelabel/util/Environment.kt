package com.elrilix.whitelabel.util

import okhttp3.Interceptor

/**
 * Build-specific behaviour chosen once per app: extra OkHttp interceptors for the network client
 * and a hook that may watch objects expected to be garbage collected soon.
 */
interface Environment {
    val okHttpInterceptors: List<Interceptor>

    /**
     * This returns nothing, so callers cannot tell whether the object is watched.
     */
    fun watchReference(obj: Any)
}
