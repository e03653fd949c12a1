/*
 * Extension functions that apply a Conductor controller's lifecycle transformer to an RxJava 1
 * Observable, ending the stream at the lifecycle's end or at a chosen event. The top-level
 * function gives Java callers a stream-first form under its own JVM name.
 */
package com.elrilix.whitelabel.util

import com.bluelinelabs.conductor.rxlifecycle.ControllerEvent
import com.trello.rxlifecycle.LifecycleProvider
import rx.Observable

fun <T> Observable<T>.bindToLifecycle(controller: LifecycleProvider<ControllerEvent>): Observable<T> = compose(controller.bindToLifecycle())


fun <T> Observable<T>.bindUntilEvent(controller: LifecycleProvider<ControllerEvent>, event: ControllerEvent): Observable<T> = compose(controller.bindUntilEvent(event))

/**
 * Same as from.bindToLifecycle(provider), in the call form with the stream passed first.
 */
@JvmName("bindStreamToLifecycle")
fun <T> bindToLifecycle(from: Observable<T>, provider: LifecycleProvider<ControllerEvent>): Observable<T> = from.bindToLifecycle(provider)
