/*
 * Base class for screen view models, which are built from a bundle that records the concrete
 * subclass. It exposes title and app bar settings as Variables and a navigate-up LiveData event.
 * Two PublishSubjects signal view and instance teardown, and subclasses use them to end their Rx
 * streams.
 */
package com.elrilix.whitelabel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import rx.Subscription
import rx.lang.kotlin.PublishSubject
import rx.subscriptions.CompositeSubscription

abstract class ViewModel(val bundle: JvmBundle) {
    
    private val _navigateUpAction = MutableLiveData<Unit>()
    /**
     * Read-only view of the event; only navigateUp writes to it.
     */
    val navigateUpAction: LiveData<Unit> = _navigateUpAction
    
    abstract val title: String?
    var titleVariable: Variable<String> = Variable("")
    var subTitleVariable: Variable<String> = Variable("")
    var isTitleCentered: Variable<Boolean> = Variable(true)
    var isSubTitleCentered: Variable<Boolean> = Variable(true)
    var isTitleUpperCase: Variable<Boolean> = Variable(true)
    var isSubTitleUpperCase: Variable<Boolean> = Variable(false)
    var appBarColor: Variable<Int> = Variable(0)
    
    /**
     * Emits each time onViewDestroy runs, so it can fire several times before onDestroy completes
     * it.
     */
    val viewDestroyedSubject = PublishSubject<Unit>()
    var instanceDestroyedSubject = PublishSubject<Unit>()
    
    open fun onViewCreate() {}
    open fun onViewDestroy() {
        viewDestroyedSubject.onNext(Unit)
    }
    /**
     * Emits before completing, so takeUntil streams end; neither subject emits again afterward.
     */
    open fun onDestroy() {
        instanceDestroyedSubject.onNext(Unit)
        viewDestroyedSubject.onCompleted()
        instanceDestroyedSubject.onCompleted()
    }
    
    open fun onActivated() {
    }
    open fun onDeactivated() {}
    
    open fun restoreState(bundle: JvmBundle) {}
    open fun saveState() = JvmBundle()
    
    val intents = PublishSubject<IntentMessage>()
    
    init {
        // Stores the subclass's KClass in the bundle under BUNDLE_CLASS_NAME.
        bundle.put(BUNDLE_CLASS_NAME, javaClass.kotlin)
    }
    
    var compositeSubscription = CompositeSubscription()
    
    fun addSubscription(subscription: Subscription) {
        compositeSubscription.add(subscription)
    }
    
    /**
     * In RxJava 1, a CompositeSubscription that has been unsubscribed also unsubscribes any
     * subscription added afterward.
     */
    fun closeSubscriptions() {
        compositeSubscription.unsubscribe()
    }
    
    companion object {
        const val BUNDLE_CLASS_NAME = "ViewModel.class"
    }
    
    
    fun navigateUp() {
        _navigateUpAction.value = Unit
    }
}
