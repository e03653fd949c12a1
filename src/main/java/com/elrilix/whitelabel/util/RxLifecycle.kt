package com.elrilix.whitelabel.util

import com.bluelinelabs.conductor.rxlifecycle.ControllerEvent
import com.trello.rxlifecycle.LifecycleProvider
import rx.Observable

/**
 * Ties the stream to the controller's lifecycle so it unsubscribes on the matching teardown event.
 */
fun <T> Observable<T>.bindToLifecycle(controller: LifecycleProvider<ControllerEvent>): Observable<T> = compose(controller.bindToLifecycle())


fun <T> Observable<T>.bindUntilEvent(controller: LifecycleProvider<ControllerEvent>, event: ControllerEvent): Observable<T> = compose(controller.bindUntilEvent(event))
