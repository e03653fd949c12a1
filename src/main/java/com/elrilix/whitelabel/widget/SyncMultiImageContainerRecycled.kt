/*
 * Shows a vertical list of image rows and keeps it in step with the lists handed in through
 * setImages. The container's images list is the same object the inner ImagesAdapter reads, so each
 * change to it is followed by a notify call. Many changes are posted to handlerUpdate instead of
 * being applied at once, and a call to setImages or cleanImages cancels whatever earlier calls
 * still have queued. ViewHolder caches each row's views, and onBindViewHolder fills them from one
 * Image, wiring taps to the listeners that setImages installs.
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

@SuppressLint("ViewConstructor")
class SyncMultiImageContainerRecycled @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * When true, setImages replaces the whole list at once on a change in count, first _id or
     * connection state, instead of waiting for the delayed replace.
     */
    var isInForm = false

    /**
     * Read in onBindViewHolder, so a change only shows in rows bound afterwards.
     */
    private var showPrintedName = false
    /**
     * This same list object is handed to ImagesAdapter in init and again by cleanImages, so edits
     * here are what the adapter shows once a notify call runs.
     */
    private var images: ArrayList<Image> = arrayListOf()
    /**
     * Gives the author line a month-first date with 24-hour time.
     */
    private val formatter = SimpleDateFormat("MM.dd.yyyy, HH:mm", Locale.US)
    /**
     * Compared with image.user.id to decide who sees the clear button; it stays -1 until setImages
     * supplies myId.
     */
    private var userId: Long = -1
    /**
     * All delayed list edits go through this handler, so removeCallbacksAndMessages(null) on it
     * drops every queued edit at once.
     */
    private var handlerUpdate: Handler?

    init {
        setHasFixedSize(false)
        // The list's scrolling is not coordinated with a scrolling parent.
        isNestedScrollingEnabled = false
        isFocusableInTouchMode = false
        // Views inside rows cannot take focus.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        layoutManager = LinearLayoutManager(context)
        // Passes the images list itself rather than a copy, so the container and the adapter share
        // it.
        adapter = ImagesAdapter(images)

        // Handler() binds to the Looper of the thread that constructs the view, so posted edits
        // run on that thread.
        handlerUpdate = Handler()
    }

    /**
     * Returns the container so calls can be chained.
     */
    fun showPrintedName(showPrintedName: Boolean): SyncMultiImageContainerRecycled {
        this.showPrintedName = showPrintedName
        return this
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setImages(
        connected: Boolean = true,
        allowAuthorInfo: Boolean,
        myId: Long = -1,
        imagesIn: List<Image>,
        clearListener: (position: Int) -> Unit,
        clickListener: (position: Int, image: View) -> Unit
    ) {
        // Listeners are stored here before any row can exist, since the list only gains items in
        // this method; the adapter's lateinit listeners would throw if a row were tapped without
        // them.
        this.userId = myId
        (adapter as ImagesAdapter).allowAuthorInfo(allowAuthorInfo)
        (adapter as ImagesAdapter).setClickListener(clickListener)
        (adapter as ImagesAdapter).setClearListener(clearListener)

        // The stored flag is compared with connected to decide on a full reset.
        val connectionState = (adapter as ImagesAdapter).getConnectionState()
        var indexUpdated: Int? = null
        var imageUpdated: Image? = null
        // Example: in a form with 2 shown images and 3 incoming, the list is replaced right away,
        // and the scan below then finds nothing new.
        if (isInForm && (
                images.size != imagesIn.size
                    || (images.size > 0 && imagesIn.isNotEmpty() && images[0]._id != imagesIn[0]._id)
                    || connectionState != connected)
        ) {
            if (connectionState != connected) {
                (adapter as ImagesAdapter).setConnectionState(connected)
            }
            // Drops pending edits from earlier calls so they cannot add items on top of the fresh
            // list.
            handlerUpdate?.removeCallbacksAndMessages(null)
            images.clear()
            images.addAll(imagesIn)
            adapter?.notifyDataSetChanged()
        }
        // Each incoming image is compared by _id with the shown images to find new items and items
        // whose url has just appeared.
        for (image in imagesIn) {
            var found = false
            // An incoming image with a null _id counts as found once the shown list has any item;
            // with an empty shown list, found stays false.
            images.forEachIndexed { i2, image1 ->
                if (image._id != null) {
                    if (image1._id != null && image1._id == image._id) {
                        if (image1.url.isNullOrEmpty() && !image.url.isNullOrEmpty()) {
                            // These two vars are shared by all iterations and by the posted block
                            // below, which reads them when it runs and then resets them to null.
                            indexUpdated = i2
                            imageUpdated = image
                            found = true
                        } else {
                            found = true
                        }
                    }
                } else found = true
            }
            if (indexUpdated != null && imageUpdated != null) {
                handlerUpdate?.post {
                    images.removeAt(indexUpdated!!)
                    images.add(indexUpdated!!, imageUpdated!!)
                    adapter?.notifyItemChanged(indexUpdated!!)

                    log("notifyItemChanged: indexUpdated = $indexUpdated")
                    indexUpdated = null
                    imageUpdated = null
                }
            }
            // An incoming image with no matching shown _id is queued to be appended.
            if (!found) {
                handlerUpdate?.post {
                    images.add(image)
                    adapter?.notifyItemInserted(images.size - 1)
                    log("1 notifyItemInserted: size=${images.size}")
                }
            }
        }
        // images still has its size from before the posts above, since those have not run yet.
        // Example: 2 shown and 3 incoming gives 2 != 3, so the queued insert is dropped and the
        // whole list is replaced 300 ms later; a new call within that delay cancels this replace
        // and queues its own.
        if (images.size != imagesIn.size) {
            handlerUpdate?.removeCallbacksAndMessages(null)
            handlerUpdate?.postDelayed({
                images.clear()
                images.addAll(imagesIn)
                adapter?.notifyDataSetChanged()
                log("notifyDataSetChanged: size=${images.size}")
            }, 300)
        } else {
            // Counts already match, so any queued insert posted above is cancelled; each image
            // whose url became non-empty is swapped in again.
            handlerUpdate?.removeCallbacksAndMessages(null)
            for (updated in imagesIn) {
                // Matching is by _id, so incoming images with a null _id are skipped.
                val index = images.indexOfFirst { it._id != null && it._id == updated._id }
                if (index >= 0 && images[index].url.isNullOrEmpty() && !updated.url.isNullOrEmpty()) {
                    handlerUpdate?.post {
                        images.removeAt(index)
                        images.add(index, updated)
                        adapter?.notifyItemChanged(index)
                        log("notifyItemChanged: indexUpdated = $index")
                    }
                }
            }
        }
    }

    /**
     * This empties the container's images list and hands that same list back to the adapter.
     */
    fun cleanImages() {
        // With no adapter, nothing is cleared or cancelled.
        if (adapter != null) {
            handlerUpdate?.removeCallbacksAndMessages(null)
            images.clear()
            (adapter as ImagesAdapter).updateImageList(images)
        }
    }

    /**
     * Reads the shared list and binds one row per Image; the listeners and flags it holds are set
     * by setImages and read at bind or tap time.
     */
    inner class ImagesAdapter(imgList: List<Image>) : Adapter<ViewHolder>() {

        private var images: List<Image> = imgList
        private lateinit var clickListener: (position: Int, image: View) -> Unit
        private lateinit var clearListener: (position: Int) -> Unit
        private var allowAuthorInfo: Boolean = true
        private var connected: Boolean = true

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_sync_multi_image, parent, false)
            )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val image = images[position]
            // The external contact's name wins over the user's; with neither, the name is empty.
            val imgPrinterName = image.externalContact?.run {
                "$firstName $lastName"
            }
                ?: image.user?.run {
                    "$firstName $lastName"
                }
                ?: ""
            // Only the uploader, matched through userId, sees the clear button.
            holder.clearButton.setVisible(image.user != null && userId == image.user.id)

            if (allowAuthorInfo) {
                // Example: with no uploadedAt, the text starts with ", " before the name; the
                // whole string is italic.
                holder.author.text =
                    SpannableString("${image.uploadedAt?.run { formatter.format(this) } ?: ""}, $imgPrinterName")
                        .apply {
                            setSpan(StyleSpan(Typeface.ITALIC), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        }
            } else {
                holder.author.setVisible(false)
            }
            // The name is shown only when showPrintedName is set and the built name is neither
            // empty nor the literal "null ".
            if (showPrintedName && imgPrinterName.isNotEmpty() && imgPrinterName != "null ") {
                holder.printedName.setVisible(true)
                holder.printedName.text = ""
                holder.printedName.text = imgPrinterName
            } else {
                holder.printedName.text = ""
                holder.printedName.setVisible(false)
            }

            holder.imageView.setImage(
                image,
                R.drawable.image_picker_placeholder,
                object : Callback.EmptyCallback() {
                    override fun onSuccess() {
                        // Image taps are wired only after a successful load and report the
                        // position held at bind time.
                        holder.imageView.setOnClickListener {
                            clickListener(position, holder.imageView)
                        }
                    }

                    override fun onError(e: Exception) {
                        // After a failed load, taps on the image do nothing.
                        holder.imageView.setOnClickListener {}
                    }
                }
            )
            // A row whose image has no id shows the progress container.
            holder.spinner.setVisible(image.id == null)
            holder.printedName.setOnClickListener {
                clickListener(position, holder.imageView)
            }
            holder.clearButton.setOnClickListener {
                clearListener(position)
            }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            // Cancels the pending load and drops the listeners so a reused row cannot fire with
            // its old position.
            holder.imageView.cancelRequest()
            holder.imageView.setOnClickListener(null)
            holder.clearButton.setOnClickListener(null)
            holder.printedName.setOnClickListener(null)
            super.onViewRecycled(holder)
        }

        fun allowAuthorInfo(allowAuthorInfo: Boolean) {
            this.allowAuthorInfo = allowAuthorInfo
        }

        override fun getItemCount(): Int =
            images.size

        fun setClickListener(clickListener: (position: Int, image: View) -> Unit) {
            this.clickListener = clickListener
        }

        fun setClearListener(clearListener: (position: Int) -> Unit) {
            this.clearListener = clearListener
        }

        @SuppressLint("NotifyDataSetChanged")
        fun updateImageList(imgList: List<Image>) {
            // cleanImages passes the same shared list, so this reference stays the container's
            // list.
            this.images = imgList
            notifyDataSetChanged()
        }

        /**
         * Only read back by setImages to detect a connection change; binding does not use it.
         */
        fun setConnectionState(connected: Boolean) {
            this.connected = connected
        }

        fun getConnectionState(): Boolean {
            return this.connected
        }
    }

    /**
     * Looks up each row's views once, when the row is inflated.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val author: TextView = itemView.findViewById(R.id.tvAuthor)
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val clearButton: View = itemView.findViewById(R.id.btnClear)
        val printedName: TextView = itemView.findViewById(R.id.tvPrintedName)
        val spinner: View = itemView.findViewById(R.id.progressContainer)
    }
}
