/*
 * Turns an Android DownloadManager download into an rx Observable that emits a FileProvider
 * content Uri for the file. The public methods first look in the external Downloads directory and
 * emit at once if a usable file is there. Otherwise they enqueue a request and return a
 * PublishSubject stored in subjectMap under the download id. The receiver registered in init
 * handles completion broadcasts: it finds the subject by id, checks the status, then either emits
 * the Uri and completes or signals an error, and removes the entry. instance() builds the object
 * from the application context and reuses it after that.
 */
package com.elrilix.whitelabel.util

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.collection.LongSparseArray
import androidx.core.content.FileProvider
import com.elrilix.whitelabel.db.Column
import com.elrilix.whitelabel.extensions.int_
import java.io.File
import java.net.URLEncoder
import rx.Observable
import rx.subjects.PublishSubject

class RxDownloader private constructor(val context: Context) {

    /**
     * Keyed by DownloadManager id. Entries are added in download(request) and removed by the
     * receiver on each outcome it handles, so ids not in the map are ignored.
     */
    private val subjectMap = LongSparseArray<PublishSubject<Uri>>()

    private var downloadManager: DownloadManager

    init {
        context.registerReceiver(DownloadStatusReceiver(), IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    fun download(url: String, filename: String, mimeType: String = DEFAULT_MIME_TYPE): Observable<Uri> {
        val file = getFileByNameFromDownloadDir(filename)
        // Any existing file is returned without checking its age. hasCashedFile looks at this same
        // path.
        return if (file.exists()) Observable.just(FileProvider.getUriForFile(context, "com.elrilix.woodframing.provider", file)) else download(getDefaultRequest(url, filename, mimeType))
    }

    fun downloadIfNeed(url: String, filename: String, mimeType: String = DEFAULT_MIME_TYPE, updatedAt: Long): Observable<Uri> {
        val file = getFileByNameFromDownloadDir(filename)
        // `and` does not short-circuit, so isFileUpToDate runs and logs even for a missing file,
        // where lastModified is 0 and the result is false.
        return if (file.exists() and isFileUpToDate(file, updatedAt)) Observable.just(getUri(file))
        else {
            // Removes the stale copy so that a later existence check cannot return it.
            file.delete()
            download(getDefaultRequest(url, filename, mimeType))
        }
    }

    fun hasCashedFile(filename: String): Boolean = getFileByNameFromDownloadDir(filename).exists()

    private fun download(request: DownloadManager.Request): Observable<Uri> {
        // A PublishSubject only delivers to current subscribers, so callers must subscribe before
        // the download finishes or they miss the Uri.
        val id = downloadManager.enqueue(request)
        val subject = PublishSubject.create<Uri>()
        subjectMap.put(id, subject)
        return subject
    }

    private fun getDefaultRequest(link: String, filename: String, mimeType: String): DownloadManager.Request = DownloadManager.Request(Uri.parse(link)).apply {
        setDescription("Downloading file...")
        setMimeType(mimeType)
        // This is the same path getFileByNameFromDownloadDir builds, which is how later calls find
        // the cached file.
        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
    }

    private fun getFileByNameFromDownloadDir(filename: String): File {
        val downloadDirectory = Environment.DIRECTORY_DOWNLOADS
        val filePath = "${Environment.getExternalStorageDirectory()}/$downloadDirectory/$filename"
        return File(filePath)
    }

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun isFileUpToDate(file: File, updatedAt: Long): Boolean {
        val fileDate = file.lastModified()
        // The comparison is strict. With updatedAt 1000 and lastModified 1000 the file counts as
        // stale and is downloaded again. updatedAt must use lastModified's unit, epoch
        // milliseconds.
        val result = fileDate > updatedAt
        Log.d(TAG, "downloadIfNeed: updatedAt:$updatedAt, fileUpdateAt:$fileDate, fileIsUpToDate:$result")
        return result
    }

    private fun getUri(file: File) = FileProvider.getUriForFile(context, "com.elrilix.woodframing.provider", file)

    private inner class DownloadStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the extra is missing the id is 0, which normally matches no entry in subjectMap.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)

            // Completions for downloads this object did not start end here.
            val subject = subjectMap[downloadId] ?: return
            val query = DownloadManager.Query().setFilterById(downloadId)
            downloadManager.query(query).use { c ->
                if (!c.moveToFirst()) {
                    downloadManager.remove(downloadId)
                    subject.onError(IllegalStateException("Empty cursor!"))
                    subjectMap.remove(downloadId)
                    return
                }

                val status = c.int_(Column(DownloadManager.COLUMN_STATUS, ""))

                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    downloadManager.remove(downloadId)
                    subject.onError(IllegalStateException("Download Failed"))
                    subjectMap.remove(downloadId)
                    return
                }
                // The local URI's path is turned back into a File so it can be exposed through the
                // same provider authority as the cached-file case.
                val uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                val file = File(uri.path)
                val fileUri = FileProvider.getUriForFile(context, "com.elrilix.woodframing.provider", file)
                subject.onNext(fileUri)
                subject.onCompleted()
                subjectMap.remove(downloadId)
            }
        }
    }

    companion object {
        private const val TAG = "RxDownloader"

        private const val DEFAULT_MIME_TYPE = "*/*"

        private var downloader: RxDownloader? = null

        /**
         * The application context is used so the long-lived instance holds no activity.
         */
        fun instance(context: Context): RxDownloader {
            return if (downloader == null) {
                RxDownloader(context.applicationContext).also { downloader = it }
            } else downloader!!
        }
    }
}
