/*
 * Shows a single news item: its title, an optional image, the content, and an email button bound
 * to the view model's command. The options menu depends on whether a following item exists. With
 * one, "next" marks this item viewed and pushes a new NewsController for it. Without one, "done"
 * marks it viewed and replaces the whole back stack with a fresh main menu.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.setImageURL
import com.elrilix.whitelabel.extensions.setRxCommand
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.viewmodel.MainMenuViewModel
import com.elrilix.whitelabel.viewmodel.NewsViewModel
import com.elrilix.whitelabel.widget.AspectRatioFrameLayout

class NewsController : BaseController<NewsViewModel> {
    constructor(bundle: Bundle) : super(bundle)
    constructor(viewModel: NewsViewModel) : super(viewModel)

    override val layoutResId: Int = R.layout.controller_news

    /**
     * This value is read each time the menu is built, so "next" only appears when nextNewsId is
     * non-null.
     */
    override val menuResId: Int
        get() = if (viewModel.nextNewsId == null) R.menu.done else R.menu.next

    override fun onBindView(view: View) {
        super.onBindView(view)

        view.findViewById<TextView>(R.id.tvTitle).text = viewModel.newsTitle

        // The container is shown if either URL is present. Only the image is loaded here, so with
        // just a videoURL the container is visible but the image view is hidden.
        view.findViewById<AspectRatioFrameLayout>(R.id.containerMedia)
                .setVisible(viewModel.imageURL != null || viewModel.videoURL != null)

        if (viewModel.imageURL != null) {
            view.findViewById<ImageView>(R.id.imageView).setVisible(true)
            view.findViewById<ImageView>(R.id.imageView).setImageURL(viewModel.imageURL)
        } else {
            view.findViewById<ImageView>(R.id.imageView).setVisible(false)
        }

        view.findViewById<TextView>(R.id.tvContent).text = viewModel.content

        view.findViewById<Button>(R.id.btnEmail).setRxCommand(this, viewModel.sendEmailCommand)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {
                finish()
                true
            }

            R.id.next -> {
                launchNext()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    fun launchNext() {
        viewModel.markViewed()
        // The !! relies on the "next" action only existing when nextNewsId is non-null, as
        // menuResId ensures.
        val nextIt = viewModel.nextNewsId!!
        router.pushController(RouterTransaction.with(NewsController(NewsViewModel.create(nextIt)))
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler())
        )
    }

    fun finish() {
        viewModel.markViewed()
        // setRoot discards every pushed news screen, so back from the new menu does not return to
        // them. The transition fades instead of sliding.
        router.setRoot(
            RouterTransaction.with(MainMenuController(MainMenuViewModel.create()))
                .pushChangeHandler(FadeChangeHandler())
        )
    }
}
