/*
 * Parses a URL once at construction and checks it against the branded host resource and the app's
 * package name. isRightHost compares authority and scheme case-insensitively and requires the path
 * to sit under the base path. isExternalForm adds a check for the external_reports/ segment, and
 * isRightAppId compares the application_bundle_id query parameter with the package name. logData
 * writes every parsed part and check result to the debug log.
 */
package com.elrilix.whitelabel.util

import android.content.Context
import android.net.Uri
import android.util.Log

import com.elrilix.whitelabel.R

class DeepLinkValidator(val context: Context, val url: String)  {

    companion object {
        private const val TAG = "DeepLinkValidator"
        private const val externalForm = "external_reports/"
        private const val app_id = "application_bundle_id"
    }

    private val brandedHost  = context.getString(R.string.host_base_url)
    val brandedBundleId = context.packageName!!


    private val uri = Uri.parse(url)
    private val server = uri.authority
    private val path = uri.path
    private val protocol = uri.scheme
    private val args = uri.queryParameterNames

    fun isRightHost(): Boolean {
        val base = Uri.parse(if (brandedHost.contains("://")) brandedHost else "$protocol://$brandedHost")
        val baseAuthority = base.authority ?: return false
        if (!baseAuthority.equals(server, ignoreCase = true)) return false
        if (!base.scheme.equals(protocol, ignoreCase = true)) return false
        val basePath = base.path.orEmpty().trimEnd('/')
        val currentPath = path.orEmpty()
        // An empty base path accepts any path. A base of /app accepts /app and /app/x but not
        // /application.
        return basePath.isEmpty() || currentPath == basePath || currentPath.startsWith("$basePath/")
    }

    fun isExternalForm(): Boolean {
        return isRightHost() && path!!.contains(externalForm)
    }

    fun isRightAppId(): Boolean {
        return brandedBundleId == getAppId()
    }

    /**
     * Returns the segment right after external_reports/ up to the next slash; for
     * /x/external_reports/42/view it yields 42.
     */
    private val clientObjectKey: String get() {
        val position = path!!.indexOf(externalForm) + externalForm.length
        Log.d(TAG, "position: $position")
        val sufix = path!!.subSequence(position, path!!.length)
        val posEnd = sufix.indexOf("/")
        Log.d(TAG, "sufix: $sufix")
        val subStrings = sufix.subSequence(0, posEnd).toString()
        Log.d(TAG, "subStrings: $subStrings")
        return subStrings
    }

    private fun getAppId(): String {
        // A missing or valueless parameter yields an empty string rather than null.
        return if (args.isEmpty() || !args.contains(app_id)) {
            ""
        } else {
            uri.getQueryParameter(app_id) ?: ""
        }
    }

    fun logData() {
        Log.d(TAG, "server: $server")
        Log.d(TAG, "path: $path")
        Log.d(TAG, "protocol: $protocol")
        Log.d(TAG, "args: $args")
        Log.d(TAG, "isRightHost: ${isRightHost()}")
        Log.d(TAG, "isExternalForm: ${isExternalForm()}")
        Log.d(TAG, "isRightAppId: ${isRightAppId()}")
    }

}
