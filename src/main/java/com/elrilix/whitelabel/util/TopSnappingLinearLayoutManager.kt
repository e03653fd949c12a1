/*
 * Makes smooth scrolls end with the target item's top at the top of the list.
 * smoothScrollToPosition starts a private scroller, which snaps to start and sets its speed from
 * MILLISECONDS_PER_INCH divided by screen density.
 */
package com.elrilix.whitelabel.util

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class TopSnappingLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
  override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
    val smoothScroller = TopSnappedSmoothScroller(recyclerView.context)
    smoothScroller.targetPosition = position
    startSmoothScroll(smoothScroller)
  }

  private inner class TopSnappedSmoothScroller(
      context: Context
  ) : LinearSmoothScroller(context) {
    /**
     * Falls back to a zero vector when the layout manager cannot compute one.
     */
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF =
      this@TopSnappingLinearLayoutManager.computeScrollVectorForPosition(targetPosition) ?: PointF()

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
      // On a 480 dpi screen, 50 / 480 gives about 0.104 ms per pixel; a smaller constant scrolls
      // faster.
      return this@TopSnappingLinearLayoutManager.MILLISECONDS_PER_INCH / displayMetrics.densityDpi
    }

    override fun getVerticalSnapPreference(): Int {
      return SNAP_TO_START
    }
  }

  /**
   * Sets how many milliseconds the scroller takes to cover one inch.
   */
  private val  MILLISECONDS_PER_INCH = 50f
}
