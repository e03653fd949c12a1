/*
 * Controls swipe gestures on a list of question cards and draws what shows behind a card while it
 * is dragged. getMovementFlags picks the allowed direction from each collapsed card's current
 * answer. onChildDraw paints a coloured band and a label across the uncovered area on every frame.
 * A right swipe always shows the Yes label. A left swipe asks the card which answer it would move
 * to and styles the band to match. onSwiped does nothing, so whatever a finished swipe should
 * change is not done here.
 */
package com.elrilix.whitelabel.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.controller.observation.QuestionCardView
import com.elrilix.whitelabel.model.AnswerValue

open class QuestionSwipeGestureCallback(private val context: Context)
    : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    var icon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_question_check)
    /**
     * Throws during construction if the drawable cannot be loaded. The size is read once, so
     * assigning a new icon later does not change these values.
     */
    private val intrinsicWidth: Int = icon!!.intrinsicWidth
    private val intrinsicHeight: Int = icon!!.intrinsicHeight
    private val background = ColorDrawable()
    // Later onChildDraw will change the backgroundColor depending on the swipe direction
    var swipeLeftBackgroundColor: Int = ContextCompat.getColor(context, R.color.severityHigh)
    var swipeRightBackgroundColor: Int = ContextCompat.getColor(context, R.color.severityLow)
    /**
     * CLEAR mode erases the pixels under the rectangle instead of painting over them.
     */
    private val clearPaint: Paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val textPaint = TextPaint()

    /**
     * The label style is fixed here and shared by both swipe directions.
     */
    init {
        textPaint.isAntiAlias = true
        textPaint.color = Color.WHITE
        textPaint.textSize = 40f
    }

    /**
     * Only collapsed question cards can be swiped. Cards that are expanded, the header at position
     * 0 and any other holder all get 0, which disables swiping for them.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // TODO: Only enable elements that actually have a left/right swipe
        val swipeFlags: Int = if (viewHolder is ObservationController.ViewHolder &&
                viewHolder.cardView.expandedState == QuestionCardView.ExpandedState.COLLAPSED) {
            // A Yes answer can only be swiped left, a follow-up only right
            if (viewHolder.cardView.isCurrentAnswerYes()) {
                ItemTouchHelper.LEFT
            } else if (viewHolder.cardView.isCurrentAnswerFollowUp()) {
                ItemTouchHelper.RIGHT
            } else {
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            }
        } else if (viewHolder.adapterPosition == 0 && viewHolder !is ObservationController.ViewHolder) {
            // header cell at position 0 and not a question card
            0
        } else {
            0
        }
        // The drag flags are 0, so items can be swiped but never dragged to a new position.
        return ItemTouchHelper.SimpleCallback.makeMovementFlags(0, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top
        // The offset is back to 0 and the finger is up, so the swipe was abandoned and the area
        // beside the card is cleared instead of redrawn.
        val isCanceled = dX == 0f && !isCurrentlyActive

        if (isCanceled) {
            clearCanvas(c, itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            return
        }

        // Positive dX means the card moves right, so the band grows from the item's left edge by
        // dX pixels.
        if (dX > 0) {
            background.color = swipeRightBackgroundColor
            background.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
            background.draw(c)
            // Right side swipe means Yes
            val str = context.getString(R.string.swipe_gesture_yes)
            // Measure text horizontal so it isn't cut off
            val textWidth = textPaint.measureText(str)
            // Draw text against the left of background
            val textX = dX - textWidth
            // The text baseline sits at the vertical middle of the item.
            val textY = itemView.top + (itemHeight / 2f)
            c.drawText(str, textX, textY, textPaint)
        } else {
            // Only question cards are asked for a next answer, at a position one lower than the
            // adapter position. Other holders get null and fall to the transparent case.
            val viewItem = if (viewHolder is ObservationController.ViewHolder)
                viewHolder.cardView.getSwipeLeftNextAnswer(viewHolder.adapterPosition.dec()) else null
            val message = when (viewItem) {
                AnswerValue.FOLLOW_UP_REQUIRED -> {
                    // This overwrites the public field on each left-swipe frame, so a value
                    // assigned from outside lasts only until the next frame.
                    swipeLeftBackgroundColor = ContextCompat.getColor(viewHolder.itemView.context, R.color.answer_follow_up_required)
                    context.getString(R.string.swipe_gesture_follow_up_required)
                }
                AnswerValue.PENDING_REVIEW -> {
                    swipeLeftBackgroundColor = ContextCompat.getColor(viewHolder.itemView.context, R.color.answer_pending_review)
                    context.getString(R.string.swipe_gesture_pending_review)
                }
                else -> {
                    // A transparent color, so no background shows for other
                    // answers and the text is empty.
                    swipeLeftBackgroundColor = Color.TRANSPARENT
                    ""
                }
            }
            background.color = swipeLeftBackgroundColor
            // A negative dX makes the band span from right + dX to right, covering exactly the
            // strip the card has uncovered.
            background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
            background.draw(c)

            val textWidth = textPaint.measureText(message)
            // The text starts at the left edge of the uncovered strip. For example, width 1000 and
            // dX -200 put it at x = 800.
            val textX = itemView.width + (dX)
            val textY = itemView.top + (itemHeight / 2f)
            c.drawText(message, textX, textY, textPaint)
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * This paints the clearing rectangle onto the canvas when one is given.
     */
    private fun clearCanvas(c: Canvas?, left: Float, top: Float, right: Float, bottom: Float) {
        if (c != null) {
            c.drawRect(left, top, right, bottom, clearPaint)
        }
    }
}
