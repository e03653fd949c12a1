/*
 * Coordinates sync validation for root records (reports, toolbox talks, observations, answers and
 * lessons) by sending each root to the per-type validator for its type. The validators are created
 * in setSyncManager, and a CommandCallback must be set before any root is processed, because its
 * onFinish signals the end of each unit of work. Dirty roots come from the database helper, and
 * each one passes through validateParentStatus. Each root is then loaded with its children and
 * checked by its type's validator. Removal follows the same dispatch by type.
 */
package com.elrilix.whitelabel.synchelper.validator

import android.util.Log

import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.graph.IGraphScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.Roots
import com.elrilix.whitelabel.synchelper.validator.queue.CommandCallback
import com.elrilix.whitelabel.synchelper.validator.root.AnswerSyncValidator
import com.elrilix.whitelabel.synchelper.validator.root.AnswerSyncWrapper
import com.elrilix.whitelabel.synchelper.validator.root.LessonSyncValidator
import com.elrilix.whitelabel.synchelper.validator.root.ObservationSyncValidator
import com.elrilix.whitelabel.synchelper.validator.root.ReportSyncValidator
import com.elrilix.whitelabel.synchelper.validator.root.ToolboxTalkSyncValidator
import com.elrilix.whitelabel.syncmanager.SyncManager

class RootSyncValidator(
    var dbScanHelper: IDBScanHelper,
    var graphScanHelper: IGraphScanHelper
) : IRootSyncValidator  {

    /**
     * All five validators stay null until setSyncManager runs, and every call through them uses a
     * safe call. Before then, validation, removal and status sync skip the validator work.
     */
    private var reportSyncValidator: ReportSyncValidator? = null
    private var toolboxTalksSyncValidator: ToolboxTalkSyncValidator? = null
    private var observationSyncValidator: ObservationSyncValidator? = null
    private var answerSyncValidator: AnswerSyncValidator? = null
    private var lessonSyncValidator: LessonSyncValidator? = null
    private var syncManager: SyncManager? = null
    /**
     * Must be set through setCommandCallback before loadUnSyncRootItems, removeParent or
     * validateParentStatus runs; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var commandCallback: CommandCallback
    fun setCommandCallback(commandCallback: CommandCallback) {
        this.commandCallback = commandCallback
    }

    /**
     * Each call builds five new validators bound to the given manager and replaces the old ones
     * without stopping them. The non-null assertions cannot fail because the field was just
     * assigned from a non-null parameter.
     */
    override fun setSyncManager(input: SyncManager) {
        this.syncManager = input
        reportSyncValidator = ReportSyncValidator(this, dbScanHelper, this.syncManager!!)
        toolboxTalksSyncValidator = ToolboxTalkSyncValidator(this, dbScanHelper, this.syncManager!!)
        observationSyncValidator = ObservationSyncValidator(this, dbScanHelper, this.syncManager!!)
        answerSyncValidator = AnswerSyncValidator(this, dbScanHelper, this.syncManager!!)
        lessonSyncValidator = LessonSyncValidator(this, dbScanHelper, this.syncManager!!)
    }

    /**
     * Stops whichever validators exist, then has the graph helper log its data under this class's
     * tag.
     */
    override fun stop() {
        Log.d(KEY_TAG, "RootSyncValidator stop")

        reportSyncValidator?.stop()
        toolboxTalksSyncValidator?.stop()
        observationSyncValidator?.stop()
        answerSyncValidator?.stop()
        lessonSyncValidator?.stop()

        graphScanHelper.logData(KEY_TAG)
    }

    override fun restart() {

    }

    /**
     * This reports offline until a SyncManager has been supplied. Otherwise it returns the manager's
     * connected value.
     */
    internal fun isOnline(): Boolean {
        if (syncManager == null)
            return false
        else
            return syncManager!!.connected.value
    }

    /**
     * Each dirty root goes through validateParentStatus, which may call onFinish itself, and then
     * onFinish runs once more after the loop. With two dirty roots that both load, the callback
     * receives three onFinish calls, and the per-root ones may arrive after the final one,
     * depending on when loadRootWithChildItems emits. An empty list yields a single onFinish.
     */
    fun loadUnSyncRootItems() {
        Log.d(KEY_TAG, "loadUnSyncRootItems")
        dbScanHelper
            .fetchAllDirtyRoots()
            .subscribe { rootSynchronizations ->

                for (synchronization in rootSynchronizations) {
                    Log.d(KEY_TAG, "add to root queue1: $synchronization")
                    validateParentStatus(synchronization)
                }

                commandCallback.onFinish()
            }
    }

    /**
     * Types outside Roots.roots are ignored, and onFinish is not called for them.
     */
    override fun removeParent(parent: Synchronization) {
        Log.d(KEY_TAG, "validateParentStatus: $parent")
        if (Roots.roots.contains(parent.type)) {
            removeRoot(parent)
        }
    }

    private fun removeRoot(root: Synchronization) {
        Log.d(KEY_TAG, "checkRootDBSynchronization: $root")

        // Each of the five handled types calls onFinish after delegating, even when its validator
        // is still null. A root type not listed here falls into the empty else branch and gets no
        // onFinish.
        when (root.type) {

            SynchronizationType.REPORT -> {
                reportSyncValidator?.removeParent(root)
                commandCallback.onFinish()
            }

            SynchronizationType.TOOLBOX_TALK -> {
                toolboxTalksSyncValidator?.removeParent(root)
                commandCallback.onFinish()
            }

            SynchronizationType.OBSERVATION -> {
                observationSyncValidator?.removeParent(root)
                commandCallback.onFinish()
            }

            SynchronizationType.ANSWER -> {
                answerSyncValidator?.removeParent(root)
                commandCallback.onFinish()
            }

            SynchronizationType.LESSON -> {
                lessonSyncValidator?.removeParent(root)
                commandCallback.onFinish()
            }


            else -> {
            }
        }
    }
    /**
     * Only root types are checked; any other type returns without calling onFinish.
     */
    override fun validateParentStatus(parent: Synchronization) {
        Log.d(KEY_TAG, "validateParentStatus: $parent")

        if (Roots.roots.contains(parent.type)) {
            checkRootSynchronization(parent)
        }
    }

    private fun checkRootSynchronization(root: Synchronization) {
        Log.d(KEY_TAG, "checkRootDBSynchronization: $root")

        // A record with neither a local nor an external id cannot be looked up, so it finishes at
        // once without a database read.
        if (root.localId == null && root.externalId == null) {
            commandCallback.onFinish()
            return
        }

        when (root.type) {
            SynchronizationType.REPORT -> {
                // If the lookup returns null, the let block is skipped and nothing in this branch
                // calls onFinish; when a record is found, onFinish runs only after its children
                // have loaded and been validated, or after their load failed.
                dbScanHelper.getReport(root)?.let { rootDB ->
                    dbScanHelper.loadRootWithChildItems(rootDB).subscribe({ elements ->
                        Log.d(KEY_TAG, "validateRootStatus report: $rootDB")
                        reportSyncValidator?.validateRootStatus(rootDB, elements)
                        commandCallback.onFinish()
                    }, { Log.e(KEY_TAG, "loading root failed", it); commandCallback.onFinish() })
                }
            }

            // Follows the same lookup, child load, validation and onFinish sequence as the report
            // branch, using the toolbox talk lookup.
            SynchronizationType.TOOLBOX_TALK -> {
                dbScanHelper.getToolboxTalk(root)?.let { rootDB ->
                    dbScanHelper.loadRootWithChildItems(rootDB).subscribe({ elements ->
                        Log.d(KEY_TAG, "validateRootStatus toolboxTalk: $rootDB")
                        toolboxTalksSyncValidator?.validateRootStatus(rootDB, elements)
                        commandCallback.onFinish()
                    }, { Log.e(KEY_TAG, "loading root failed", it); commandCallback.onFinish() })
                }
            }

            SynchronizationType.OBSERVATION -> {
                dbScanHelper.getObservation(root)?.let { rootDB ->
                    dbScanHelper.loadRootWithChildItems(rootDB).subscribe({ elements ->
                        Log.d(KEY_TAG, "validateRootStatus observation: $rootDB")
                        observationSyncValidator?.validateRootStatus(rootDB, elements)
                        commandCallback.onFinish()
                    }, { Log.e(KEY_TAG, "loading root failed", it); commandCallback.onFinish() })
                }
            }

            SynchronizationType.ANSWER -> {
                dbScanHelper.getAnswer(root)?.let { rootDB ->
                    dbScanHelper.loadRootWithChildItems(rootDB).subscribe({ elements ->
                        Log.d(KEY_TAG, "validateRootStatus answer: $rootDB")
                        // Answers are wrapped in AnswerSyncWrapper before validation, while the
                        // other four types pass the database record directly.
                        answerSyncValidator?.validateRootStatus(
                            AnswerSyncWrapper(
                                rootDB
                            ), elements
                        )
                        commandCallback.onFinish()
                    }, { Log.e(KEY_TAG, "loading root failed", it); commandCallback.onFinish() })
                }
            }

            SynchronizationType.LESSON -> {
                dbScanHelper.getLesson(root)?.let { rootDB ->
                    dbScanHelper.loadRootWithChildItems(rootDB).subscribe({ elements ->
                        Log.d(KEY_TAG, "validateRootStatus lesson: $rootDB")
                        lessonSyncValidator?.validateRootStatus(rootDB, elements)
                        commandCallback.onFinish()
                    }, { Log.e(KEY_TAG, "loading root failed", it); commandCallback.onFinish() })
                }
            }



            else -> {
            }
        }
    }


    /**
     * Each of the five status methods delegates to its own type's validator and does nothing
     * before setSyncManager has created it.
     */
    fun syncReportsStatus() {
        reportSyncValidator?.syncStatus()
    }


    fun syncToolboxTalksStatus() {
        toolboxTalksSyncValidator?.syncStatus()
    }

    fun syncObservationsStatus() {
        observationSyncValidator?.syncStatus()
    }

    fun syncAnswersStatus() {
        answerSyncValidator?.syncStatus()
    }

    fun syncLessonsStatus() {
        lessonSyncValidator?.syncStatus()
    }

    companion object {
        /**
         * Used both as the Android log tag and as the label passed to graphScanHelper.logData in
         * stop.
         */
        const val KEY_TAG = "RootSyncValidator"
    }
}
