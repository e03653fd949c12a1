/*
 * Replacement for Conductor's rxlifecycle module (com.bluelinelabs:conductor-rxlifecycle for Conductor 2.x,
 * RxJava 1 / RxLifecycle 1.0), which no package registry serves at a version matching Conductor 2.1.5.
 * Written from this app's callers (controller/base, util/RxLifecycle.kt and the extensions package).
 */
package com.bluelinelabs.conductor.rxlifecycle

import android.view.View
import com.bluelinelabs.conductor.Controller
import com.trello.rxlifecycle.LifecycleTransformer
import com.trello.rxlifecycle.OutsideLifecycleException
import com.trello.rxlifecycle.RxLifecycle
import rx.Observable
import rx.functions.Func1
import rx.subjects.BehaviorSubject

/** The lifecycle steps of a Conductor [Controller], in the order they happen. */
enum class ControllerEvent {
    CREATE,
    CREATE_VIEW,
    ATTACH,
    DETACH,
    DESTROY_VIEW,
    DESTROY
}

/**
 * Feeds a controller's lifecycle into a BehaviorSubject, starting at [ControllerEvent.CREATE].
 * Each event is sent from the listener's `pre` callback, i.e. before the controller's own onXxx runs, so
 * a stream bound inside onCreateView/onAttach already belongs to that view/attachment, and streams bound
 * to an attachment or view end before the controller's onDetach/onDestroyView runs.
 */
internal class ControllerLifecycleSubject(controller: Controller) {

    val subject: BehaviorSubject<ControllerEvent> = BehaviorSubject.create(ControllerEvent.CREATE)

    init {
        controller.addLifecycleListener(object : Controller.LifecycleListener() {
            override fun preCreateView(controller: Controller) {
                subject.onNext(ControllerEvent.CREATE_VIEW)
            }

            override fun preAttach(controller: Controller, view: View) {
                subject.onNext(ControllerEvent.ATTACH)
            }

            override fun preDetach(controller: Controller, view: View) {
                subject.onNext(ControllerEvent.DETACH)
            }

            override fun preDestroyView(controller: Controller, view: View) {
                subject.onNext(ControllerEvent.DESTROY_VIEW)
            }

            override fun preDestroy(controller: Controller) {
                subject.onNext(ControllerEvent.DESTROY)
            }
        })
    }

    fun lifecycle(): Observable<ControllerEvent> = subject.asObservable()

    fun <T> bindUntilEvent(event: ControllerEvent): LifecycleTransformer<T> =
        RxLifecycle.bindUntilEvent(subject, event)

    /** Binds until the teardown that matches the latest event (see [CONTROLLER_LIFECYCLE]). */
    fun <T> bindToLifecycle(): LifecycleTransformer<T> =
        RxLifecycle.bind(subject, CONTROLLER_LIFECYCLE)

    private companion object {
        val CONTROLLER_LIFECYCLE = Func1<ControllerEvent, ControllerEvent> { lastEvent ->
            when (lastEvent) {
                ControllerEvent.CREATE -> ControllerEvent.DESTROY
                ControllerEvent.CREATE_VIEW -> ControllerEvent.DESTROY_VIEW
                ControllerEvent.ATTACH -> ControllerEvent.DETACH
                // A detached controller keeps its view until the view is destroyed (or it attaches again).
                ControllerEvent.DETACH -> ControllerEvent.DESTROY_VIEW
                ControllerEvent.DESTROY_VIEW -> ControllerEvent.DESTROY
                ControllerEvent.DESTROY, null ->
                    throw OutsideLifecycleException("Cannot bind to Controller lifecycle after it is destroyed.")
            }
        }
    }
}
