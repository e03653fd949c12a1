/*
 * Sends device and build metadata as JSON in fire-and-forget HTTP POSTs to a log collector.
 * LogRecord captures the OS level, manufacturer, model, a timestamp and the app's version and ID
 * when each instance is built. Gson serializes the record's runtime class, so fields added by
 * subclasses are sent too. log builds and runs the request inside an observable and subscribes at
 * once, ignoring both results and errors.
 */
package com.elrilix.whitelabel.util

import android.os.Build

import com.elrilix.whitelabel.BuildConfig
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import rx.schedulers.Schedulers

class FirebaseLogger {
    private val okHttp = OkHttpClient.Builder().build()
    /**
     * A pool of three threads is shared by every log call made through this instance.
     */
    private val logScheduler = Schedulers.from(Executors.newFixedThreadPool(3))
    private val gson = Gson()

    open class LogRecord {
        @SerializedName("OS Version")
        val osVersion: Int = Build.VERSION.SDK_INT

        @SerializedName("Manufacturer")
        val manufacturer: String = Build.MANUFACTURER!!

        @SerializedName("Model")
        val model: String = Build.MODEL!!

        @SerializedName("Timestamp")
        val timestamp: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(System.currentTimeMillis())

        @SerializedName("App Version Code")
        val appVersionCode: Int = BuildConfig.VERSION_CODE

        @SerializedName("App Version Name")
        val appVersionName: String = BuildConfig.VERSION_NAME

        @SerializedName("App ID")
        val appId: String = BuildConfig.APPLICATION_ID
    }

    fun log(endpoint: String, record: LogRecord) {
        observableFromBlock<Unit> {
            val json = gson.toJson(record)
            val body = RequestBody.create(
                "application/json; charset=utf-8".toMediaTypeOrNull(),
                json
            )
            // The endpoint is appended as the URL path, so each caller chooses the collector
            // route.
            val request = Request.Builder()
                .url("https://log-collector.example/$endpoint")
                .post(body)
                .build()
            // The response is closed without checking its status or body, which releases the
            // connection. Network failures reach the empty error handler and are dropped.
            val response = okHttp.newCall(request).execute()
            response.close()
        }
       .observeOn(logScheduler)
       .subscribe({ }, { })
    }
}
