/*
 * Shows a vertical list of images in a RecyclerView. The inner adapter reads the same ArrayList
 * that the outer view changes, so each change to images is followed by a notify call. Callers pass
 * a fresh list through setImagesWithOwner or setImages. That call stores the viewer id and the
 * listeners on the adapter, then reloads the whole list, patches it item by item, or schedules a
 * full reload on the handler when the patch leaves the sizes unequal. Binding a row uses userId
 * and rootOwnerId to decide whether the clear button shows, and routes clicks back to the caller's
 * listeners by position.
 */
package com.elrilix.whitelabel.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.cancelRequest
import com.elrilix.whitelabel.extensions.log
import com.elrilix.whitelabel.extensions.setImage
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.model.Image
import com.squareup.picasso.Callback
import java.text.SimpleDateFormat
import java.util.Locale

open class MultiImageContainerRecycled @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    protected var showPrintedName = false
    /**
     * The adapter shares this list, because init passes this very instance to it, so additions and
     * removals here are what the adapter counts and binds.
     */
    protected var images = ArrayList<Image>()
    /**
     * Formats uploadedAt as month.day.year with a 24-hour time, using the US locale so the output
     * does not change with the device language.
     */
    protected val formatter = SimpleDateFormat("MM.dd.yyyy, HH:mm", Locale.US)
    /**
     * The defaults for userId (-1) and rootOwnerId (-2) differ, so an unset viewer never matches
     * an unset root owner in the clear-button check.
     */
    protected var userId: Long = -1
    protected var rootOwnerId: Long? = -2
    protected var handlerUpdate: Handler? = null
    /**
     * setImages takes its full-reload branch on a size, first-id or connection change only when
     * this is true.
     */
    var isInForm = false

    init {
        setHasFixedSize(false)
        // Nested scrolling is off and descendants cannot take focus, so touches and focus stay
        // with the enclosing layout.
        isNestedScrollingEnabled = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        layoutManager = LinearLayoutManager(context)
        adapter = ImagesAdapter(images)
        // Handler() binds to the looper of the thread that builds the view, so delayed reloads run
        // on that thread.
        handlerUpdate = Handler()
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    fun setImagesWithOwner(
        myId: Long = -1,
        imagesIn: List<Image>,
        isConnected: Boolean,
        clearListener: (Int) -> Unit,
        clickListener: (Int, View) -> Unit
    ) {
        setImages(true, myId, imagesIn, clearListener, clickListener, isConnected)
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    fun setImagesWithOwner(
        myId: Long = -1,
        rootOwnerId: Long? = -2,
        imagesIn: List<Image>,
        isConnected: Boolean,
        clearListener: (Int) -> Unit,
        clickListener: (Int, View) -> Unit
    ) {
        // This is stored before setImages, so rows bound during the update already use the new
        // owner for clear-button visibility.
        this.rootOwnerId = rootOwnerId
        setImages(true, myId, imagesIn, clearListener, clickListener, isConnected)
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    fun setImages(allowAuthorInfo: Boolean, myId: Long = -1, imagesIn: List<Image>, clearListener: (Int) -> Unit, clickListener: (Int, View) -> Unit, isConnected: Boolean = false) {
        this.userId = myId
        (adapter as ImagesAdapter).allowAuthorInfo(allowAuthorInfo)
        (adapter as ImagesAdapter).setClickListener(clickListener)
        (adapter as ImagesAdapter).setClearListener(clearListener)
        // This is read before any update so it can be compared with isConnected.
        val connectionState = (adapter as ImagesAdapter).getConnectionState()
        // Inside a form, reload the whole list when it differs or the connection state changed
        if (isInForm && (images.size != imagesIn.size
                    || (images.size > 0 && imagesIn.isNotEmpty()) && images[0]._id != imagesIn[0]._id
                    || connectionState != isConnected)
        ) {
            if (connectionState!=isConnected) (adapter as ImagesAdapter).setConnectionState(isConnected)
            // This drops any pending delayed reload so it cannot overwrite the list just loaded.
            handlerUpdate?.removeCallbacksAndMessages(null)
            images.clear()
            images.addAll(imagesIn)
            adapter?.notifyDataSetChanged()
        }

        var removedId: Int? = null
        var replacement: Image? = null
        // After a full reload, this loop finds every incoming image already present and changes
        // nothing. Otherwise it appends new images and swaps stored entries that had no url.
        for (image in imagesIn) {
            var exists = false
            for ((i, userImage) in images.withIndex()) {
                // An incoming image without _id counts as present whenever images is non-empty, so
                // it is never appended here; the size check below catches it.
                if (image._id != null) {
                    if (userImage._id != null && userImage._id == image._id!!) {
                        exists = true

                        // If several stored entries share the _id and lack a url, the last index
                        // wins.
                        if (userImage.url.isNullOrEmpty() && !image.url.isNullOrEmpty()) {
                            removedId = i
                            replacement = image
                        }
                    }

                } else {
                    exists = true
                }
            }

            // The swap runs once per incoming image, and both variables are reset so the next
            // image cannot reuse this index.
            if (removedId != null && replacement != null) {
                images.removeAt(removedId)
                images.add(removedId, replacement)
                adapter?.notifyItemChanged(removedId)
                removedId = null
                replacement = null
            }

            if (!exists) {
                images.add(image)
                // New items go at the end, so the incoming order is restored only by the delayed
                // reload below.
                adapter?.notifyItemInserted(images.size - 1)
                log("notifyItemInserted: size=${images.size}")
            }
        }

        // If the incremental update left the lists out of sync, reload everything shortly after
        if (images.size != imagesIn.size) {
            // Example: with [A,B,C] stored and [A,B] incoming, nothing is removed above and 3 ≠ 2,
            // so after 300 ms the list becomes [A,B]. A later call cancels this before it runs.
            handlerUpdate?.removeCallbacksAndMessages(null)
            handlerUpdate?.postDelayed({
                images.clear()
                images.addAll(imagesIn)
                adapter?.notifyDataSetChanged()
                log("notifyDataSetChanged: size=${images.size}")
            }, 300)
        } else {
            // The sizes match, so any reload scheduled by an earlier call is cancelled.
            handlerUpdate?.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Returns this for chaining; the new setting applies only to rows bound after the call.
     */
    fun showPrintedName(showPrintedName: Boolean): MultiImageContainerRecycled {
        this.showPrintedName = showPrintedName
        return this
    }

    /**
     * Passes the same cleared list back so the adapter resets its reference and redraws as empty.
     */
    fun cleanImages() {
        images.clear()
        adapter?.let {
            (adapter as ImagesAdapter).updateImageList(images)
        }
    }

    /**
     * Looks up the row views once for each inflated row_sync_multi_image layout.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val author: TextView = itemView.findViewById(R.id.tvAuthor)
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val clearButton: View = itemView.findViewById(R.id.btnClear)
        val printedName: TextView = itemView.findViewById(R.id.tvPrintedName)
        val spinner: View = itemView.findViewById(R.id.progressContainer)
    }

    open inner class ImagesAdapter(imgList: List<Image>) : RecyclerView.Adapter<ViewHolder>() {
        private var images = imgList
        private var allowAuthorInfo = true
        private lateinit var clearListener: (Int) -> Unit
        private lateinit var clickListener: (Int, View) -> Unit
        /**
         * This starts true, so the first setImages inside a form with isConnected false forces a
         * full reload.
         */
        private var connected = true

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_sync_multi_image, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val i = images[position]
            val uploadedBy = when {
                i.externalContact != null -> i.externalContact!!.firstName + " " + i.externalContact!!.lastName
                i.user != null -> i.user!!.firstName + " " + i.user!!.lastName
                else -> ""
            }
            // Example: with userId 5 and an image whose user id is 5, the button shows. With
            // rootOwnerId null, only that owner match counts.
            holder.clearButton.setVisible(userId == i.user?.id || (rootOwnerId != null && userId == rootOwnerId))

            if (allowAuthorInfo) {
                // The line holds the upload time (or empty), a comma, and the name taken from
                // externalContact, else user, else empty.
                val text = SpannableString("${i.uploadedAt?.let { formatter.format(it) } ?: ""}, $uploadedBy")
                text.setSpan(StyleSpan(Typeface.ITALIC), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                holder.author.text = text
            } else {
                holder.author.setVisible(false)
            }

            if (showPrintedName) {
                holder.printedName.setVisible(true)
                holder.printedName.text = ""
                holder.printedName.text = uploadedBy
            } else {
                holder.printedName.text = ""
                holder.printedName.setVisible(false)
            }
            // The image becomes clickable only after the load succeeds; a failed load leaves a
            // listener that does nothing.
            holder.imageView.setImage(i, R.drawable.image_picker_placeholder, object : Callback.EmptyCallback() {
                override fun onSuccess() {
                    holder.imageView.setOnClickListener { clickListener.invoke(position, holder.imageView) }
                }

                override fun onError(e: Exception) {
                    holder.imageView.setOnClickListener { }
                }
            })
            // The spinner shows while the image has no id.
            holder.spinner.setVisible(i.id == null)

            // A click on the printed name reports the image view as the clicked view.
            holder.printedName.apply { setOnClickListener { clickListener.invoke(position, holder.imageView) } }
            holder.clearButton.apply { setOnClickListener { clearListener.invoke(position) } }
        }

        override fun getItemCount() = images.size

        /**
         * Cancels any image load in flight and clears all three listeners, so a reused row cannot
         * fire callbacks for its old item.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            holder.imageView.cancelRequest()
            holder.imageView.setOnClickListener(null)
            holder.clearButton.setOnClickListener(null)
            holder.printedName.setOnClickListener(null)
            super.onViewRecycled(holder)
        }

        fun allowAuthorInfo(allowAuthorInfo: Boolean) {
            this.allowAuthorInfo = allowAuthorInfo
        }

        fun setClickListener(clickListener: (Int, View) -> Unit) {
            this.clickListener = clickListener
        }

        fun setClearListener(clearListener: (Int) -> Unit) {
            this.clearListener = clearListener
        }

        /**
         * Replaces the list reference the adapter reads, then redraws every row.
         */
        fun updateImageList(imgList: List<Image>) {
            images = imgList
            notifyDataSetChanged()
        }

        fun setConnectionState(connected: Boolean) {
            this.connected = connected
        }

        fun getConnectionState() = connected
    }
}
