/*
 * Tracks which rows of each table are being posted, so that a batch can skip rows already sent
 * within their timeout. Each table name maps to a sorted concurrent set of PostTrack items,
 * created once from the constructor's tables. addPosting filters the rows and marks the ones it
 * keeps, isPosting checks the timeout, and removePosting drops a row's record.
 */
package com.elrilix.whitelabel.syncmanager.postingtracker

import android.util.Log

import com.elrilix.whitelabel.db.TableCompanion
import com.elrilix.whitelabel.model.DbModel

import java.util.concurrent.ConcurrentSkipListSet

class PostingTracker (tables : List<TableCompanion>) {

    companion object {
        const val ENABLE_LOGGING = false
        const val KEY_TAG : String  = "PostingTracker"
    }

    /**
     * The map itself is not changed after construction. Only the per-table sets change, and those
     * sets are concurrent.
     */
    private val map =  hashMapOf<String, MutableSet<PostTrack>>().apply {
        tables.forEach {
           put(it.TABLE_NAME, ConcurrentSkipListSet<PostTrack>())
        }
    }

    /**
     * Throws NoSuchElementException for a table that was not given to the constructor.
     */
    fun get(table : TableCompanion) = map.getValue(table.TABLE_NAME)

    fun <T: DbModel> isPosting(model : T, table: TableCompanion) : Boolean {
        // A missing record and a record older than its timeout both read as not posting.
        val isPosting = getItem(model, table)?.isActivePosting ?: false
        log("isPosting : $isPosting $model")
        return isPosting
    }

    fun <T: DbModel> removePosting(model : T, table: TableCompanion) {
        removeItem(model, table)
    }

    fun <T: DbModel> addPosting(list : List<T>, table: TableCompanion) : List<T> {
        // Keeps only the rows that are not currently posting, marks each of them, and returns that
        // subset. For example, with ids 1, 2 and 3 where id 2 is active, ids 1 and 3 are marked
        // and returned.
        val notPostingList = list.filter { !isPosting(it, table) }
        notPostingList.forEach { addPosting(it, table) }
        return notPostingList
    }

    fun <T: DbModel> addPosting(model : T, table: TableCompanion) {
        // An existing record, even an expired one, only gets its time refreshed. Otherwise a new
        // record is added.
        val testPT =  getItem(model, table)
        testPT?.apply {
            lastSyncTime = System.currentTimeMillis()
            log("update last sync time : $lastSyncTime $model")
        } ?: addItem(model, table)
    }

    private fun <T: DbModel> addItem(model : T, table: TableCompanion) {
        // The model's _id must be non-null, or the !! throws.
        val pt = PostTrack(table.TABLE_NAME, model._id!!)
        log("addItem : $pt, model: $model")
        get(table).add(pt)
        log(table)

    }

    private fun <T: DbModel> removeItem(model : T, table: TableCompanion) {
        getItem(model, table)?.apply {
            val items = get(table)
            log("removeItem : $model")
            items.remove(this)
            log(table)
        }
    }

    private fun <T: DbModel> getItem(model : T, table: TableCompanion) : PostTrack? {
        // Scans the set one item at a time and matches on the id alone, because the set's own
        // ordering also compares lastSyncTime.
        val onlyWithId = get(table).find { it.localId == model._id  }
        log("getItem item $onlyWithId model: $model")
        return onlyWithId
    }

    private fun log(table: TableCompanion) {
        log("logTableInfo : ${table.TABLE_NAME}")
        map.getValue(table.TABLE_NAME).forEach {
            log("item - - -> $it")
        }
    }

    private fun log(message : String) {
        // While ENABLE_LOGGING is false, nothing is logged.
        if (ENABLE_LOGGING) {
            Log.d(KEY_TAG, message)
        }
    }

}
