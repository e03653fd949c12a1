/*
 * Keeps a count and a fetch flag for each table in a map that is filled once from the
 * constructor's tables, so only those table names are valid keys. The TableCompanion overloads
 * forward to the name-based methods. Writers and the total sum lock the map, while single-entry
 * reads do not lock.
 */
package com.elrilix.whitelabel.syncmanager.dirtytracker

import android.util.Log

import com.elrilix.whitelabel.db.TableCompanion

class DirtyTracker (tables : List<TableCompanion>){

    companion object {
        const val KEY_TAG : String  = "DirtyTracker"
    }

    /**
     * Every table starts with count 0 and requireFetch false, and no entries are added or removed
     * later.
     */
    private val map =  hashMapOf<String, DirtyTrack>().apply {
        tables.forEach {
            put(it.TABLE_NAME, DirtyTrack(it.TABLE_NAME, 0))
        }
    }

    fun logData() {
        map.keys.forEach {
            Log.d(KEY_TAG, "key: $it has: ${map[it]}")
        }
    }

    fun hasDirty(table : TableCompanion) : Boolean = hasDirty(table.TABLE_NAME)
    fun hasDirty(tableName : String) : Boolean = get(tableName).count > 0

    private fun get(table : TableCompanion) : DirtyTrack = get(table.TABLE_NAME)
    /**
     * getValue throws NoSuchElementException for a name that was not passed to the constructor.
     */
    private fun get(tableName : String) = map.getValue(tableName)

    fun setCount(count : Int, table: TableCompanion) = setCount(count, table.TABLE_NAME)
    fun setCount(count : Int, tableName: String) {
        synchronized(map) {  get(tableName).count = count }
    }

    fun setRequireFetch(requireFetch: Boolean, table : TableCompanion) = setRequireFetch(requireFetch, table.TABLE_NAME)
    fun setRequireFetch(requireFetch: Boolean, tableName : String) {
        synchronized(map) { get(tableName).requireFetch = requireFetch }
    }

    fun requireFetch(table: TableCompanion) = requireFetch(table.TABLE_NAME)
    fun requireFetch(tableName: String) = get(tableName).requireFetch

    fun getAllDirtyCount() : Int {
        var dirty = 0
        synchronized(map) {
            // Adds up every table's count, so counts 2 and 3 give 5. The !! holds because each key
            // comes from the same map.
            map.keys.forEach { dirty+=map[it]!!.count }
        }
        return dirty
    }

}
