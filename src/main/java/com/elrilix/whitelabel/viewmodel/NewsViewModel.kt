/*
 * Backs one news screen. It loads a safety topic by the id in its bundle, finds the next unviewed
 * topic the user may see, and exposes the title, text and media for display. Dependencies are
 * injected in the first init block, which must run before the second reads the database.
 * Initializers run in declaration order, so the title is computed only after the topic is loaded.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.NewsTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.ShareManager
import com.elrilix.whitelabel.util.ViewCommand
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject

class NewsViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    companion object {
        val KEY_NEWS_ID = "NewsViewModel.newsId"

        /**
         * Stores the id under the same key the constructor reads back.
         */
        fun create(newsId: Long): NewsViewModel = NewsViewModel(JvmBundle().put(KEY_NEWS_ID, newsId))
    }

    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var shareManager: ShareManager
    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var context: Context

    init {
        DaggerService.getAppComponent().inject(this)
    }

    private lateinit var news: SafetyTopic

    var nextNewsId: Long? = null

    init {
        // Throws when the bundle has no id, as with a bundle not built by create.
        val newsId = bundle.long(KEY_NEWS_ID)!!

        // The id is the server's (as a notification carries it); a missing row throws here.
        news = db.getBlocking(SafetyTopic::class.java, NewsTable.externalIdQuery(newsId))!!
        // Requires a signed-in user; with none this throws.
        val user = accountManager.getUser()!!
        val userProjectIds = db.getListBlocking(Project::class.java, ProjectTable.userProjectsQuery(user.id)).map { it.id }
        val unviewedNewsIds = db.getListBlocking(SafetyTopic::class.java, NewsTable.UNVIEWED_TODAY_QUERY)
        // Keep unviewed news that is global or tied to one of the user's projects, excluding the current one
        val remainingNews = unviewedNewsIds.filter {
            // A null or empty project list counts as global. A topic tied to projects [3, 7] is
            // kept when the user belongs to project 7.
            it.projects == null || it.projects.isEmpty() || it.projects.any { project -> userProjectIds.contains(project.id) }
        }.filter { it.id != news.id }
        // Null when no other unviewed topic remains; otherwise the first match's server id.
        nextNewsId = remainingNews.getOrNull(0)?.id
    }

    val sendEmailCommand: ViewCommand<Unit> = ViewCommand {
        observableFromBlock {
            // Pushes an email intent to the shared intents stream. The subject joins the screen
            // and news titles with ": ", and the body is the share URL.
            intents.onNext(emailIntentMessage(
                    screenTitle + ": " + newsTitle,
                    shareManager.shareURL(news).toString())
            )
        }
    }

    override val title: String = run {
        // A topic with no client id gets the upper-cased app label; any other gets the
        // company-news label.
        if (news.client?.id == null) {
            context.getString(R.string.app_news_button).toUpperCase()
        } else {
            context.getString(R.string.company_news)
        }
    }

    val screenTitle: String get() = title
    val newsTitle: String get() = news.title
    val content: String get() = news.description
    /**
     * Only the first image is shown, or null when the list is null or empty.
     */
    val imageURL: String? get() = news.images?.firstOrNull()?.url
    val videoURL: String? get() = news.videos?.firstOrNull()?.url

    /**
     * Stores a copy of this news item marked as viewed.
     */
    fun markViewed() {
        // The news field is not reassigned, so this view model still holds the old viewed flag
        // afterwards.
        dbMetadata.putBlocking(news.copy(viewed = true))
    }
}
