/*
 * Wraps an Rx work factory so that each run is gated by an enabled flag, tracked as executing, and
 * fanned out to shared element and error streams. The init block combines the caller's condition
 * with the executing state into enabled. execute checks that flag, starts the work at once,
 * replays its output to the caller, and republishes it on elements and errors. complete
 * unsubscribes everything held in subscriptions, including the enabling link, so enabled stops
 * updating after it.
 */
package com.elrilix.whitelabel.util

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subjects.ReplaySubject

open class Command<Input: Any, Output: Any>(
        enabledIf: Observable<Boolean>,
        val workFactory: (Input) -> Observable<Output>
) {

    constructor(
            workFactory: (Input) -> Observable<Output>
    ) : this(Observable.just(true), workFactory)

    private val _errors: PublishSubject<Throwable> = PublishSubject.create()
    val errors: Observable<Throwable> = _errors.asObservable()

    private val _elements: PublishSubject<Output> = PublishSubject.create()
    val elements: Observable<Output> = _elements.asObservable()

    private val _executing = Variable(false)
    val executing: Observable<Boolean> = _executing
            .asObservable()
            .observeOn(AndroidSchedulers.mainThread())

    private val _enabled = BehaviorSubject.create(true)
    val enabled: Observable<Boolean> = _enabled.asObservable()

    private val subscriptions: MutableList<Subscription> = mutableListOf()

    val _enabledIf: Observable<Boolean> = enabledIf

    init {
        // Enabled is true only while the condition's latest value is true and no run is executing.
        // combineLatest emits nothing until both sources have emitted, so _enabled keeps its
        // initial true until then.
        val sub = Observable.combineLatest(_enabledIf, executing, {a, b ->
            a && !b
        }).subscribe {
            _enabled.onNext(it)
        }
        subscriptions.add(sub)
    }

    fun complete() {
        subscriptions.forEach {
            it.unsubscribe()
        }
        subscriptions.clear()
    }

    fun execute(input: Input): Observable<Output> {
        // A ReplaySubject lets a caller that subscribes after the work has already finished still
        // receive every item and the terminal event.
        val subject = ReplaySubject.create<Output>()
        if (_enabled.value) {
            _executing.value = true
            // The work is subscribed here immediately, whether or not the caller ever subscribes
            // to the returned observable.
            workFactory(input).subscribe({
                subject.onNext(it)
            }, {
                subject.onError(it)
            }, {
                subject.onCompleted()
            })
            // May still be null here if the work terminated synchronously
            var subscription: Subscription? = null
            // On completion or error this clears executing and drops its own subscription from the
            // list, so the list does not keep finished runs.
            subscription = subject.doOnTerminate {
                _executing.value = false
                subscriptions.remove(subscription)
            }.subscribe( {
                _elements.onNext(it)
            } , {
                _errors.onNext(it)
            })
            subscriptions.add(subscription)
            return subject.asObservable()
        } else {
            // When disabled, the error goes both to the shared errors stream and into the replay
            // subject, so a late subscriber still sees it.
            val e = RuntimeException("Not Enabled")
            _errors.onNext(e)
            subject.onError(e)
            return subject
        }
    }
}
