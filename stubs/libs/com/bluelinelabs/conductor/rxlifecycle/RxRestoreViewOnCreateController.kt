/*
 * Replacement for Conductor's rxlifecycle module `RxRestoreViewOnCreateController` (see ControllerEvent.kt
 * for why): Conductor 2.1.5's RestoreViewOnCreateController (onCreateView gets the saved view state) that
 * provides its lifecycle as RxLifecycle 1.0 [ControllerEvent]s.
 */
package com.bluelinelabs.conductor.rxlifecycle

import android.os.Bundle
import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.LifecycleTransformer
import rx.Observable

abstract class RxRestoreViewOnCreateController : RestoreViewOnCreateController, LifecycleProvider<ControllerEvent> {

    private val lifecycleSubject = ControllerLifecycleSubject(this)

    constructor() : super()

    constructor(args: Bundle?) : super(args)

    override fun lifecycle(): Observable<ControllerEvent> = lifecycleSubject.lifecycle()

    override fun <T> bindUntilEvent(event: ControllerEvent): LifecycleTransformer<T> =
        lifecycleSubject.bindUntilEvent(event)

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> = lifecycleSubject.bindToLifecycle()
}
