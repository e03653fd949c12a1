/*
 * Writes sync entries and graph nodes to the Android debug log, either as a flat list or as an
 * indented tree that starts from every node with no parent.
 */
package com.elrilix.whitelabel.synchelper.graph

import android.util.Log
import com.elrilix.whitelabel.synchelper.model.SyncGraph
import com.elrilix.whitelabel.synchelper.model.Synchronization

internal class GraphLogger {
    companion object {
        fun logSyncData(items: List<Synchronization>) {
            Log.d("GraphScanHelper", "log current Synchronization cash")
            items.forEach {
                Log.d("GraphScanHelper", "object: ${it}")
            }
        }

        fun logGraphData(items: List<SyncGraph>) {
            Log.d("GraphScanHelper", "log current Graph cash")
            items.forEach {
                // Each node is printed with its parent's short form, which shows as null for a
                // root.
                Log.d("GraphScanHelper", "object: ${it.data.toShortString()} parent: ${it.parent?.data?.toShortString()}")
            }
        }

        fun logGraphDataAsTree(key:String,items: List<SyncGraph>) {
            Log.d(key, "log current Graph as tree")
            val roots = items.filter {
                it.parent == null
            }
            roots.forEach {
                Log.d(key, "find root: ${it}")
                logItem(it,0,key)
            }
        }

        private fun logItem(node:SyncGraph,level:Int,key:String){
            // The prefix repeats "- -" once per level, so level 0 gets none and level 2 prints "-
            // -- -->" before the data.
            var prefix = ""
           (1..level).forEach {
                prefix+="- -"

            }

            Log.d(key, "$prefix->${node.data.toShortString()}")
            // Recursion follows each node's childs depth first, so a child is printed even when it
            // is absent from the items list, and a null or empty childs ends that branch.
            node.childs?.apply {
                if(isNotEmpty()) {
                    forEach {
                        logItem(it,level+1,key)
                    }
                }

            }

        }

    }
}
