/*
 * Keeps a loading screen up until the view model reports that loading is done, then replaces the
 * router root with either a news screen or the main menu. The loadCompleted and hasErrors streams
 * are combined twice. One chain waits for a usable finish, fetches the immediate news, marks it
 * and then listens to the full news list to pick the next screen. The other chain switches between
 * the progress bar and a retry button. Retry hands control back to the view model.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.update.CheckUpdatesController
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.LoadingViewModel
import com.elrilix.whitelabel.viewmodel.MainMenuViewModel
import com.elrilix.whitelabel.viewmodel.NewsViewModel
import com.elrilix.whitelabel.widget.CCSProgressView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LoadingController : CheckUpdatesController<LoadingViewModel> {

    constructor(args: Bundle) : super(args)

    constructor(viewModel: LoadingViewModel) : super(viewModel)

    override val usesAppbar: Boolean = false

    override val menuResId: Int = 0

    override val layoutResId: Int = R.layout.controller_loading

    override fun onBindView(view: View) {
        super.onBindView(view)
        view.findViewById<TextView>(R.id.tvLoading).text = viewModel.loadingText

        // Passes once loading has completed and there are either no errors or errors are not to be
        // shown. For example (true, true) with showErrors false passes. take(1) fetches immediate
        // news only once, even if the flags change later.
        val immediateNews = Observable.combineLatest(
            viewModel.loadCompleted.asObservable(),
            viewModel.hasErrors.asObservable(),
            CombinePair<Boolean, Boolean>()
        )
            .subscribeOn(Schedulers.io())
            .filter { it.first && (!it.second || !viewModel.showErrors) }
            .take(1)
            .flatMap {
                // Switches from the two flags to the view model's immediate news stream, so the
                // subscriber below receives the news list rather than the pair.
                return@flatMap viewModel.immediateNews
            }
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)


        immediateNews
            .subscribe { allNews ->
                val currentUserProjectIds = viewModel.currentUserProjects

                // Keep topics without projects or with at least one of the user's projects
                val filteredNews = allNews.filter {
                    // Null or empty project lists keep the topic. Otherwise at least one project
                    // id must be among the current user's projects.
                    if (it.projects != null && it.projects.isNotEmpty()) {
                        it.projects.any { np -> currentUserProjectIds.contains(np.id) }
                    } else true
                }

                // Only the filtered topics are marked, so topics tied solely to other projects are
                // left as they were.
                viewModel.markImmediateNewsAsNotViewed(filteredNews)
                // This nested subscription is bound to the lifecycle separately. Each emission
                // filters again and resets the router root.
                viewModel.news
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToLifecycle(this)
                    .subscribe { list ->
                        val currentUserProjectIds = viewModel.currentUserProjects

                        val filteredList = list.filter {
                            if (it.projects != null && it.projects.isNotEmpty()) {
                                it.projects.any { np -> currentUserProjectIds.contains(np.id) }
                            } else true
                        }
                        // Fades when the controller is attached and swaps without animation when
                        // it isn't.
                        val changeHandler =
                            if (this.isAttached) FadeChangeHandler() else SimpleSwapChangeHandler()
                        if (filteredList.isNotEmpty()) {
                            view.findViewById<CCSProgressView>(R.id.customProgressBar).visibility = View.INVISIBLE
                            // Opens the view model's newsId if it is set, otherwise the first
                            // filtered topic. The !! throws if that topic has no id.
                            router.setRoot(
                                RouterTransaction.with(
                                    NewsController(
                                        NewsViewModel.create(
                                            viewModel.newsId ?: filteredList.first().id!!
                                        )
                                    )
                                ).pushChangeHandler(changeHandler)
                            )
                        } else {
                            view.findViewById<CCSProgressView>(R.id.customProgressBar).visibility = View.INVISIBLE
                            // When no topics remain after filtering, the app goes straight to the
                            // main menu.
                            router.setRoot(
                                RouterTransaction.with(MainMenuController(MainMenuViewModel.create()))
                                    .pushChangeHandler(changeHandler)
                            )
                        }
                    }
            }

        // The retry state needs all three conditions. With (true, true) and showErrors true, the
        // progress bar hides and retry shows. With (false, true), progress stays visible.
        Observable.combineLatest(
            viewModel.loadCompleted.asObservable(),
            viewModel.hasErrors.asObservable(),
            CombinePair<Boolean, Boolean>()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribe { combo ->
                val hasErrors = combo.first && combo.second && viewModel.showErrors
                view.findViewById<CCSProgressView>(R.id.customProgressBar).setVisible(!hasErrors)
                view.findViewById<Button>(R.id.btnRetry).setVisible(hasErrors)
            }
        // Retrying is left to the view model. The streams above react once it updates its flags.
        view.findViewById<Button>(R.id.btnRetry).setOnClickListener {
            viewModel.retry()
        }
    }
}
