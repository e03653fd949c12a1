/*
 * Drives an analytics screen: the selected chart type picks one of two database queries, each
 * result list is counted into day-window buckets, and one item view model per bucket is pushed
 * into analyticsItems. Dependencies are injected before the init block reads config or subscribes.
 * The subscription lasts until instanceDestroyedSubject emits.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.IssueTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class AnalyticsViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    @Inject
    lateinit var db: StorIOSQLite
    @Inject
    lateinit var config: Config
    @Inject
    lateinit var context: Context

    val analyticsItems = Variable<List<AnalyticItemViewModel>>(emptyList())
    val selectedChartType: Variable<ChartType> = Variable(ChartType.OBSERVATIONS_PERFORMED)
    var chartTypes: Array<ChartType> = ChartType.values()

    override val title: String = "Analytics"

    init {
        // Injection must run first, because the next line reads config and the query methods use
        // db and context, which are lateinit and throw if read before this call.
        DaggerService.getAppComponent().inject(this)
        titleVariable.value = config.analyticsDisplay

        selectedChartType
                .asObservable()
                .takeUntil(instanceDestroyedSubject)
                .flatMap {
                    // Each chart type value is turned into the item stream of its own query; the
                    // when covers both enum values, so no else branch is needed.
                    when(it) {
                        ChartType.OBSERVATIONS_PERFORMED -> setObservationsPerformed()
                        ChartType.OPEN_ISSUES -> setOpenIssues()
                    }
                }
                .bindTo(analyticsItems)
    }

    fun setObservationsPerformed() = db.getListAsObservable(Observation::class.java, ObservationTable.ALL_QUERY)
            .map {
                // Each bucket becomes one item whose count is the bucket size and whose key is its
                // day window. For example, 3 observations in the last 7 days give a 7-day item
                // with count 3.
                groupItems(it, { it.createdAt!! })
                        .map { AnalyticItemViewModel(context, it.second.size, "", it.first, 1f) }
            }

    fun setOpenIssues() = db.getListAsObservable(Issue::class.java, IssueTable.UNRESOLVED_QUERY)
            .map {
                groupItems(it, { it.createdAt })
                        .map { AnalyticItemViewModel(context, it.second.size, "", it.first, 1f) }
            }

    // Buckets items by whether their date falls within the last 7, 14, 30 or 60 days
    fun <T> groupItems(items: List<T>, dateGenerator: (T) -> Date): List<Pair<Int, List<T>>> {
        // The windows overlap. An item dated 10 days ago passes the 14, 30 and 60 checks, so it is
        // counted in all three, while one older than 60 days is counted in none.
        val chunks: MutableMap<Int, MutableList<T>> = mutableMapOf(7 to mutableListOf(), 14 to mutableListOf(), 30 to mutableListOf(), 60 to mutableListOf())

        items.forEach {
            val date = dateGenerator(it)

            chunks.keys.forEach { days ->
                if (date.after(Date(System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(days.toLong(), TimeUnit.DAYS)))) {
                    chunks[days]!!.add(it)
                }
            }
        }

        // Sorting by key keeps the result ordered 7, 14, 30, 60, and empty buckets stay in with an
        // empty list.
        return chunks
                .entries
                .map { Pair(it.key, it.value.toList()) }
                .sortedBy { it.first }
    }

    companion object {
        fun create() = AnalyticsViewModel(JvmBundle())
    }

    enum class ChartType(val title: String) {
        OBSERVATIONS_PERFORMED(Config.OBSERVATION_DISPLAY),
        OPEN_ISSUES(Config.OPEN_ISSUES_DISPLAY);

        override fun toString(): String {
            return title
        }
    }
}
