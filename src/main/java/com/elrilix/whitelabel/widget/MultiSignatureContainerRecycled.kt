/*
 * A list view that shows signature images in rows and keeps them in step with lists passed to
 * setImages. setImages either rebuilds the shared list at once or merges new items and fills in
 * missing URLs, notifying the adapter for each change. If the counts still differ afterwards, it
 * schedules a full rebuild on a Handler. The inner adapter reads the same list object, binds each
 * image through Picasso callbacks, and forwards clear and click taps with the row position.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.cancelRequest
import com.elrilix.whitelabel.extensions.log
import com.elrilix.whitelabel.extensions.setImage
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.model.Image
import com.squareup.picasso.Callback

class MultiSignatureContainerRecycled @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    var isInForm: Boolean = false
    private val images = arrayListOf<Image>()
    private var handlerUpdate: Handler? = null

    /**
     * Nested scrolling and descendant focus are turned off, and the layout is a vertical
     * LinearLayoutManager; the adapter is given the images list itself, not a copy.
     */
    init {
        setHasFixedSize(false)
        isNestedScrollingEnabled = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        layoutManager = LinearLayoutManager(context)
        adapter = ImagesAdapter(images)
        // Handler() binds to the Looper of the thread that builds the view, so the delayed reload
        // runs there.
        handlerUpdate = Handler()
    }

    fun setImages(
        imagesIn: List<Image>,
        clearListener: (position: Int) -> Unit,
        clickListener: (position: Int, imageView: View) -> Unit,
        isConnected: Boolean = false
    ) {
        (adapter as ImagesAdapter).setClickListener(clickListener)
        (adapter as ImagesAdapter).setClearListener(clearListener)
        // The adapter starts with true, so in a form the first call with the default isConnected
        // of false takes the full-reload path.
        val connectionState = (adapter as ImagesAdapter).getConnectionState()

        // A full reload runs only in a form, and only when the count, the first image id or the
        // connection state differs. Outside a form, changes are merged item by item below. A null
        // first image id is compared like any other value.
        if (isInForm && (images.size != imagesIn.size || images.isNotEmpty() && imagesIn.isNotEmpty() && images[0]._id != imagesIn[0]._id || connectionState != isConnected)) {
            if (connectionState != isConnected) {
                (adapter as ImagesAdapter).setConnectionState(isConnected)
            }
            // Cancelling any pending delayed reload keeps it from later overwriting this fresh
            // list. The merge pass below still runs afterwards but finds every item already
            // present.
            handlerUpdate?.removeCallbacksAndMessages(null)
            images.clear()
            images.addAll(imagesIn)
            adapter?.notifyDataSetChanged()
        }

        // These two values hold one pending replacement and are reset after use, so each incoming
        // image triggers at most one notifyItemChanged.
        var idToUpdate: Int? = null
        var imageToUpdate: Image? = null
        imagesIn.forEach { imageIn ->
            var found = false
            for ((i, image) in images.withIndex()) {
                // An incoming image with a null id counts as found as soon as the current list has
                // any item, so it is only appended when the list is empty.
                if (imageIn._id != null) {
                    if (image._id != null) {
                        if (image._id == imageIn._id) {
                            // An existing image is replaced only when its url is null or empty and
                            // the incoming one has a url. For example, with current ids [1,2]
                            // where 2 has no url and incoming [1,2 with url,3], index 1 is
                            // replaced and id 3 is appended at index 2.
                            if (image.url.isNullOrEmpty() && !imageIn.url.isNullOrEmpty()) {
                                idToUpdate = i
                                imageToUpdate = imageIn
                            }
                            found = true
                        }
                    }
                } else {
                    found = true
                }
            }
            (idToUpdate)?.let { id ->
                (imageToUpdate)?.let { image ->
                    images.removeAt(id)
                    images.add(id, image)
                    adapter?.notifyItemChanged(id)
                    idToUpdate = null
                    imageToUpdate = null
                }
            }
            if (!found) {
                images.add(imageIn)
                adapter?.notifyItemInserted(images.size - 1)
                log("notifyItemInserted: size=${images.size}")
            }
        }
        // If the incremental update left the list out of step, reload it fully after a short delay
        if (images.size != imagesIn.size) {
            handlerUpdate?.removeCallbacksAndMessages(null)
            // The 300 ms reload replaces the list wholesale with imagesIn and is cancelled by any
            // later call before it fires.
            handlerUpdate?.postDelayed({
                images.clear()
                images.addAll(imagesIn)
                adapter?.notifyDataSetChanged()
                log("notifyDataSetChanged: size=${images.size}")
            }, 300)
        } else {
            // The counts already match, so a reload queued by an earlier call is dropped.
            handlerUpdate?.removeCallbacksAndMessages(null)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById<View>(com.elrilix.woodframing.R.id.imageView) as ImageView
        val clearButton: View = itemView.findViewById(com.elrilix.woodframing.R.id.btnClear)
        val spinner: View = itemView.findViewById(R.id.progressContainer)
    }

    inner class ImagesAdapter(
        private var images: List<Image>
    ) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * These are set only by setImages, and a tap before that call would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var clearListener: ((position: Int) -> Unit)
        private lateinit var clickListener: ((position: Int, imageView: View) -> Unit)
        private var connectionState: Boolean = true

        fun getConnectionState() = connectionState

        fun setConnectionState(value: Boolean) {
            connectionState = value
        }

        fun setClearListener(value: (position: Int) -> Unit) {
            clearListener = value
        }

        fun setClickListener(value: (position: Int, imageView: View) -> Unit) {
            clickListener = value
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_sync_multi_image, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val image = images[position]
            holder.imageView.setImage(image, R.drawable.image_picker_placeholder,
                object : Callback.EmptyCallback() {
                    override fun onSuccess() {
                        // The click handler is attached only after the image loads, and an error
                        // replaces it with a no-op.
                        holder.imageView.setOnClickListener {
                            clickListener(position, holder.imageView)
                        }
                    }

                    override fun onError(e: Exception) {
                        holder.imageView.setOnClickListener { }
                    }
                })
            // The spinner stays visible while the image has no id.
            holder.spinner.setVisible(image.id == null)
            holder.clearButton.setOnClickListener { clearListener(position) }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            // A recycled row stops its image request and drops both listeners, so a reused row
            // does not fire for its old position.
            holder.imageView.cancelRequest()
            holder.imageView.setOnClickListener(null)
            holder.clearButton.setOnClickListener(null)
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int {
            return images.size
        }

    }
}
