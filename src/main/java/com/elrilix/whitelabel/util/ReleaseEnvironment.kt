/*
 * Release build environment that sends only error-level network logging to FirebaseLogger and does
 * not watch references.
 */
package com.elrilix.whitelabel.util

import android.app.Application
import com.elrilix.whitelabel.util.FirebaseLoggingInterceptor.SkippedEndpoint.SkipType
import okhttp3.Interceptor

class ReleaseEnvironment(app: Application, firebaseLogger: FirebaseLogger) : Environment {

    /**
     * Requests to api-token-auth are not logged at all, and for image_upload the request body is
     * left out.
     */
    override val okHttpInterceptors: List<Interceptor> = listOf(
            FirebaseLoggingInterceptor(
                    FirebaseLoggingInterceptor.Level.ERRORS,
                    firebaseLogger,
                    FirebaseLoggingInterceptor.SkippedEndpoint(
                            "api-token-auth",
                            SkipType.ALL
                    ),
                    FirebaseLoggingInterceptor.SkippedEndpoint(
                            "image_upload",
                            SkipType.REQUEST_BODY
                    )
            )
    )

    /**
     * This does nothing in release builds.
     */
    override fun watchReference(obj: Any) = Unit

}
