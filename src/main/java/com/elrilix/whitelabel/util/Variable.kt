package com.elrilix.whitelabel.util

import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * Observable value box: always holds a current value, and asObservable() replays that value to
 * each new subscriber, then emits every later assignment (also when it equals the previous one).
 */
class Variable<T>(initialValue: T) {

    /**
     * Created with a value, so the getter never meets an empty subject.
     */
    private val subject: BehaviorSubject<T> = BehaviorSubject.create(initialValue)

    /**
     * Assigning calls subscribers synchronously, on the assigning thread.
     */
    var value: T
        get() = subject.value
        set(value) = subject.onNext(value)

    /**
     * Same as assigning value; kept for callers that set it in the accessor form.
     */
    @JvmName("assignValue")
    fun setValue(value: T) {
        this.value = value
    }

    /**
     * Hides the subject, so subscribers cannot push values.
     */
    fun asObservable(): Observable<T> = subject.asObservable()
}
