/*
 * Helpers for the file picker: allowed MIME types and count and size limits, content-resolver
 * lookups of a picked URI's display name, size and type, and string conversions between names,
 * extensions and MIME types through MimeTypeMap. Extensions derived from names or MIME types carry
 * a leading dot. The name-based and MIME-based helpers return an empty string when nothing is
 * found, while the resolver-based ones return null when no cursor or type is available.
 */
package com.elrilix.whitelabel.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

object FileUtil {
    val FILEPICKER_ALLOWED_MIMETYPES = arrayOf(
            "application/vnd.ms-excel"
            ,"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            ,"audio/mpeg"
            ,"text/csv"
            ,"text/comma-separated-values"
            ,"application/msword"
            ,"application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            ,"application/vnd.ms-powerpoint"
            ,"application/vnd.openxmlformats-officedocument.presentationml.presentation"
            ,"application/pdf"
            ,"text/plain"
            ,"video/quicktime"
            ,"video/mp4"
            ,"audio/wav"
            ,"audio/x-wav"
            ,"image/gif")

    const val FILEPICKER_MAX_FILES_SELECTED:Int = 10
    const val FILEPICKER_MAX_FILE_SIZE_MB:Long = 50L
    /**
     * Limits use decimal units: 50 MB becomes 50,000 KB and then 50,000,000 bytes, not 1024-based
     * values.
     */
    const val FILEPICKER_MAX_FILE_SIZE_KB:Long = FILEPICKER_MAX_FILE_SIZE_MB * 1000
    const val FILEPICKER_MAX_FILE_SIZE_B:Long = FILEPICKER_MAX_FILE_SIZE_KB * 1000

    fun getFileNameFromUri(uri: Uri, context: Context): String? {
        val cursor = context.contentResolver?.query(uri, null, null, null, null)
                ?: return null
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // Only the first row is read, and the cursor is closed before returning.
        cursor.moveToFirst()
        val name = cursor.getString(nameIndex)
        cursor.close()
        return name
    }

    fun getFileSizeFromUri(uri: Uri, context: Context): String? {
        val cursor = context.contentResolver?.query(uri, null, null, null, null)
                ?: return null
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        cursor.moveToFirst()
        // The size is returned as the column's string form, for example "1048576", so it must be
        // parsed before it can be compared with FILEPICKER_MAX_FILE_SIZE_B.
        val size = cursor.getString(sizeIndex)
        cursor.close()
        return size
    }

    fun getFileMimeTypeFromUri(uri: Uri, context: Context): String? =
            context.contentResolver?.getType(uri)

    fun getFileExtensionFromMimeType(mimeType: String?): String {
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // For example, application/pdf gives .pdf, while a type MimeTypeMap does not know gives an
        // empty string.
        return if (ext == null) {
            ""
        } else {
            ".$ext"
        }
    }

    fun getFileMimeTypeFromExtension(extension: String?): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""

    fun getFileExtensionFromName(name: String?): String {
        // Everything from the last dot is taken, so archive.tar.gz gives .gz and .hidden gives the
        // whole name. A name without a dot, or a null name, gives an empty string.
        val lastDotIndex = name?.lastIndexOf(".")
        return if (lastDotIndex == null || lastDotIndex == -1) {
            ""
        } else {
            name!!.substring(lastDotIndex)
        }
    }

    /**
     * MimeTypeMap expects no leading dot, so the dot is dropped before the lookup.
     */
    fun getFileMimeTypeFromName(name: String?): String {
        val extension = getFileExtensionFromName(name).removePrefix(".")
        return getFileMimeTypeFromExtension(extension)
    }

    fun getFileNameWithoutExtension(name: String?): String {
        val lastDotIndex = name?.lastIndexOf(".")
        // The name is cut at the last dot, so report.final.pdf gives report.final. A name with no
        // dot comes back unchanged, and null becomes an empty string.
        return if (lastDotIndex != null && lastDotIndex > -1) {
            name!!.substring(0, lastDotIndex)
        } else {
            name ?: ""
        }
    }


}
