/*
 * Turns a raw list into the filtered stream the view shows. listData combines the latest
 * unfiltered list, the search text and a refresh signal, then keeps the items that pass
 * searchFilter for the current text and also pass additionalFilter. listData is assigned only in
 * onViewCreate and stops at viewDestroyedSubject, so reading it before view creation throws.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.util.CombinePair3
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable

import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.Subject

abstract class FilterableListViewModel<T>(bundle: JvmBundle): ViewModel(bundle) {
    protected abstract val searchFilter: (T,String) -> Boolean
    protected open val additionalFilter: (T) -> Boolean = { it -> true }
    open val searchPlaceholder = "Search"

    val unfilteredListData = Variable<List<T>>(ArrayList())
    val search = Variable("")
    /**
     * Starts with a null item so that combineLatest can emit before any explicit refresh. Each
     * later onNext(null) forces the list to be refiltered.
     */
    protected val additionalFilterUpdated: Subject<Void, Void> = BehaviorSubject.create(null as Void?)
    lateinit var listData: Observable<List<T>>

    override fun onViewCreate() {
        super.onViewCreate()
        listData = Observable.combineLatest(unfilteredListData.asObservable(),
                search.asObservable(),
                additionalFilterUpdated.asObservable(), CombinePair3()).asObservable()
                .takeUntil(viewDestroyedSubject)
                .map {
                    // it.first is the list and it.second is the search text. With the search "pl",
                    // only the items for which searchFilter returns true are kept.
                    it.first.filter { model ->
                        searchFilter(model, it.second)
                    }
                }
                .map {
                    it.filter { model ->
                        additionalFilter(model)
                    }
                }
    }
}
