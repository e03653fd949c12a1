/*
 * Extension helpers for RxJava 1 observables that subscribe with an action or push values into a
 * Variable, add subscriptions to a CompositeSubscription, and build an observable from a block.
 * The controller overloads bind the stream to the Conductor controller's lifecycle before
 * subscribing and route errors to log. The JvmName functions give Java callers static forms of the
 * extensions.
 */
package com.elrilix.whitelabel.extensions

import com.bluelinelabs.conductor.rxlifecycle.RxController
import com.bluelinelabs.conductor.rxlifecycle.RxRestoreViewOnCreateController
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.bindToLifecycle
import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

fun <T> Observable<T>.bindTo(controller: RxController, action: Action1<in T>): Subscription =
    bindToLifecycle(controller).subscribe({ action.call(it) }, { log(it) })

fun <T> Observable<T>.bindTo(controller: RxRestoreViewOnCreateController, action: Action1<in T>): Subscription =
    bindToLifecycle(controller).subscribe({ action.call(it) }, { log(it) })

fun <T> Observable<T>.bindTo(action: Action1<in T>): Subscription =
    subscribe { action.call(it) }

fun <T> Observable<T>.bindTo(variable: Variable<in T>): Subscription =
    subscribe { variable.value = it }

@JvmName("bindToOf")
fun <T> bindTo(observable: Observable<T>, variable: Variable<in T>): Subscription = observable.bindTo(variable)

fun Subscription.addToComposite(composite: CompositeSubscription) {
    composite.add(this)
}

@JvmName("addToCompositeOf")
fun addToComposite(subscription: Subscription, composite: CompositeSubscription) = subscription.addToComposite(composite)

fun <T> observableFromBlock(block: (emitter: Emitter<T>) -> Unit): Observable<T> {
    // Each subscription runs the block again. Completion is sent as soon as the block returns, so
    // the block must emit synchronously.
    return Observable.create<T>({ emitter ->
        if (emitter != null) {
            block.invoke(emitter)
            emitter.onCompleted()
        }
    }, Emitter.BackpressureMode.NONE)
}
