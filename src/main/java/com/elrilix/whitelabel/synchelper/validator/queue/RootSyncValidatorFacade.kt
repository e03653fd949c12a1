package com.elrilix.whitelabel.synchelper.validator.queue

import android.util.Log

import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.graph.IGraphScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.Roots
import com.elrilix.whitelabel.synchelper.validator.IRootSyncValidator
import com.elrilix.whitelabel.synchelper.validator.RootSyncValidator
import com.elrilix.whitelabel.syncmanager.SyncManager

import java.util.LinkedList
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers

/**
 * Runs the commands of a [RootSyncValidator] one at a time. The validator works asynchronously and
 * reports the end of each command through [CommandCallback.onFinish]; the next queued command
 * starts only then, so two commands never walk the same roots at once.
 *
 * While running, a timer queues a pass over the validator's queued roots of every type each
 * [STATUS_INTERVAL_SECONDS] seconds when the device is online, so roots whose children were posted
 * in the meantime get their synchronized status. The first tick after the timer starts also queues
 * a check of the roots stored as dirty or not synchronized. A command that does not finish within
 * [COMMAND_TIMEOUT_SECONDS] seconds (e.g. its root is no longer in the database) gives way to the
 * next one.
 */
class RootSyncValidatorFacade(dbScanHelper: IDBScanHelper, graphHelper: IGraphScanHelper)
    : IRootSyncValidator, CommandCallback {

    companion object {
        const val KEY_TAG = "RootSyncValidatorQueue"
        const val STATUS_INTERVAL_SECONDS = 30L
        const val COMMAND_TIMEOUT_SECONDS = 60L
    }

    private val validator = RootSyncValidator(dbScanHelper, graphHelper)
    private val commands = LinkedList<() -> Unit>()
    private var isRunning = false
    private var commandTimeout: Subscription? = null
    private var timer: Subscription? = null

    init {
        // Registered before any command can run, because commands end only through this callback
        // or the timeout.
        validator.setCommandCallback(this)
    }

    override fun setSyncManager(input: SyncManager) {
        validator.setSyncManager(input)
        // The status timer starts here. A second call leaves a running timer as it is.
        startTimer()
    }

    override fun stop() {
        Log.d(KEY_TAG, "stop")
        stopTimer()
        synchronized(commands) {
            commands.clear()
            // Clears the running flag and its timeout, so that later offers can start at once.
            finishCommand()
        }
        validator.stop()
    }

    override fun restart() {
        Log.d(KEY_TAG, "restart")
        // Stopping first makes startTimer build a new timer, and its first tick queues the
        // stored-roots check again.
        stopTimer()
        startTimer()
    }

    /**
     * Types that are not roots are ignored, as the validator ignores them.
     */
    override fun removeParent(parent: Synchronization) {
        if (!Roots.roots.contains(parent.type)) return
        // Starts the timer again after stop(); it does nothing while the timer runs.
        startTimer()
        offer { validator.removeParent(parent) }
    }

    override fun validateParentStatus(parent: Synchronization) {
        if (!Roots.roots.contains(parent.type)) return
        startTimer()
        offer { validator.validateParentStatus(parent) }
    }

    override fun onFinish() {
        synchronized(commands) {
            finishCommand()
        }
        runNext()
    }

    @Synchronized
    private fun startTimer() {
        if (timer != null) return
        // The first tick comes after 30 s and then every 30 s. Ticks that arrive while the
        // subscriber is busy are dropped.
        timer = Observable.interval(STATUS_INTERVAL_SECONDS, STATUS_INTERVAL_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribe({ tick ->
                    if (tick == 0L) {
                        // This is queued before the idle check below, so on tick 0 the queue is
                        // busy. The first status pass therefore comes at tick 1 (60 s) at the
                        // earliest.
                        offer { validator.loadUnSyncRootItems() }
                    }
                    // A pass is queued only when the previous commands are done, so a slow pass
                    // does not pile up more of them.
                    val isIdle = synchronized(commands) { !isRunning && commands.isEmpty() }
                    if (isIdle && validator.isOnline()) {
                        offer { validator.syncReportsStatus() }
                        offer { validator.syncToolboxTalksStatus() }
                        offer { validator.syncObservationsStatus() }
                        offer { validator.syncAnswersStatus() }
                        offer { validator.syncLessonsStatus() }
                    }
                }, { Log.e(KEY_TAG, "status timer failed", it) })
    }

    @Synchronized
    private fun stopTimer() {
        timer?.unsubscribe()
        timer = null
    }

    private fun offer(command: () -> Unit) {
        synchronized(commands) {
            commands.add(command)
        }
        runNext()
    }

    /**
     * Must be called holding the commands lock.
     */
    private fun finishCommand() {
        isRunning = false
        commandTimeout?.unsubscribe()
        commandTimeout = null
    }

    private fun runNext() {
        val command = synchronized(commands) {
            if (isRunning || commands.isEmpty()) return
            isRunning = true
            // Armed before the command starts, so a command that never calls onFinish frees the
            // queue after 60 s.
            commandTimeout = Observable.timer(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .subscribe {
                        Log.d(KEY_TAG, "command timed out")
                        onFinish()
                    }
            commands.removeFirst()
        }
        // Commands run off the caller's thread, so a command that finishes at once does not
        // start the next one inside the caller's stack.
        Schedulers.io().createWorker().let { worker ->
            worker.schedule {
                try {
                    command()
                } catch (e: Exception) {
                    Log.e(KEY_TAG, "command failed", e)
                    // A command that throws ends at once instead of holding the queue until the
                    // timeout.
                    onFinish()
                } finally {
                    // Each command gets its own worker, which is released when the command
                    // returns.
                    worker.unsubscribe()
                }
            }
        }
    }
}
