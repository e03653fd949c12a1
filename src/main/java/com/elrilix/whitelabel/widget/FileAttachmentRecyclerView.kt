/*
 * A vertical list of file attachments where each row shows one of three states: over the size
 * limit, uploaded, or still uploading. setFiles installs three callbacks on the adapter, copies
 * the given list into a backing list shared with the adapter, and then asks for every row to be
 * rebound. onBindViewHolder picks a row's state, sets its look through the ViewHolder helpers, and
 * binds the delete icon or title area to the matching callback with the bound position.
 * onViewRecycled removes those click handlers.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.model.FileAttachment

class FileAttachmentRecyclerView : RecyclerView {
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
	constructor(context: Context) : this(context, null, 0)

	/**
	 * The adapter is built with this same list instance, so setFiles changes what the adapter
	 * shows by mutating it in place.
	 */
	private val files: MutableList<FileAttachment> = ArrayList()

	init {
		this.setHasFixedSize(false)
		this.isNestedScrollingEnabled = false
		this.isFocusableInTouchMode = false
		// Rows can never take focus, so touches go straight to the click handlers and do not first
		// move focus.
		this.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

		this.layoutManager = LinearLayoutManager(context)
		this.adapter = FileAttachmentAdapter(files)
	}

	fun setFiles(
		list: List<FileAttachment>,
		clickListener: (position: Int, rowView: View) -> Unit,
		deleteListener: (position: Int) -> Unit,
		cancelUploadListener: (position: Int) -> Unit
	) {
		(adapter as FileAttachmentAdapter).clickListener = clickListener
		(adapter as FileAttachmentAdapter).deleteListener = deleteListener
		(adapter as FileAttachmentAdapter).cancelUploadListener = cancelUploadListener
		// Clearing and refilling keeps the list reference the adapter holds; assigning a new list
		// here would leave the adapter showing stale data.
		files.clear()
		files.addAll(list)
		// Every row is rebound, so each one picks up its new state and the freshly set callbacks.
		adapter?.notifyDataSetChanged()
	}

	inner class FileAttachmentAdapter(private val files: List<FileAttachment>) :
		RecyclerView.Adapter<ViewHolder>() {

		/**
		 * These are read only when a click fires, so they must be set through setFiles before the
		 * user taps a row.
		 */
		lateinit var clickListener: (position: Int, rowView: View) -> Unit
		lateinit var deleteListener: (position: Int) -> Unit
		lateinit var cancelUploadListener: (position: Int) -> Unit

		override fun getItemCount(): Int {
			return files.size
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			files[position].let {
				holder.nameView.text = it.fileNameWithoutExtension
				holder.extensionView.text = it.fileExtension

				with(holder) {
					// The order of checks matters: a file over the size limit shows the error
					// state even if it is also uploaded, and only files that pass both checks
					// count as still uploading.
					when {
						it.exceedsFilepickerSizeLimit() -> {
							deleteView.setOnClickListener { deleteListener(position) }
							setNotLoading()
							setExceedsSizeLimit()
						}
						it.isUploadedToServer() -> {
							setNotLoading()
							setDoesNotExceedSizeLimit()
							titleView.setOnClickListener {
								clickListener(
									position,
									rowView
								)
							}
							deleteView.setOnClickListener { deleteListener(position) }
						}
						else -> {
							// While a file is uploading, the delete icon cancels the upload
							// instead of deleting, and the title gets no click handler.
							deleteView.setOnClickListener { cancelUploadListener(position) }
							setDoesNotExceedSizeLimit()
							setLoading()
						}
					}
				}
			}
		}

		/**
		 * Dropping the handlers stops a recycled row from calling back with the position it was
		 * last bound to.
		 */
		override fun onViewRecycled(holder: ViewHolder) {
			holder.deleteView.setOnClickListener(null)
			holder.titleView.setOnClickListener(null)
			super.onViewRecycled(holder)
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val inflater = LayoutInflater.from(parent.context)
			val viewItem = inflater.inflate(
				R.layout.row_form_file_attachment_rv_single_file,
				parent, false
			)
			return ViewHolder(viewItem)
		}
	}

	inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val rowView: ConstraintLayout = itemView.findViewById(R.id.clItemRow)
		val titleView: ConstraintLayout = itemView.findViewById(R.id.clTitleLayout)
		val iconView: ImageView = itemView.findViewById(R.id.ivFileAttachment)
		val nameView: TextView = itemView.findViewById(R.id.tvFileName)
		val extensionView: TextView = itemView.findViewById(R.id.tvFileExtension)
		val errorView: TextView = itemView.findViewById(R.id.tvFileError)
		val deleteView: ImageView = itemView.findViewById(R.id.ivDeleteFile)
		val loadingView: CCSProgressView =
			itemView.findViewById(com.elrilix.woodframing.R.id.customProgressBar)

		fun setLoading() {
			loadingView.visibility = View.VISIBLE
		}

		fun setNotLoading() {
			loadingView.visibility = View.GONE
		}

		/**
		 * The error look is a red delete tint, a visible error text and a bordered background,
		 * with the name constrained between the icon and the extension.
		 */
		fun setExceedsSizeLimit() {
			with(deleteView){
				setColorFilter(Color.argb(255, 255, 0, 0))}
			with(extensionView) {
				visibility = View.VISIBLE }
			errorView.visibility = View.VISIBLE
			with(rowView){
				setBackgroundResource(R.drawable.row_error_bordered)
			}
			val nameViewParams = nameView.layoutParams as ConstraintLayout.LayoutParams

			with(nameViewParams) {
				startToEnd = iconView.id
				topToTop = titleView.id
				bottomToBottom = titleView.id
				endToStart = extensionView.id }
			nameView.requestLayout()
		}


		/**
		 * This only resets the name's start, top and bottom constraints; its end constraint stays
		 * whatever it was before.
		 */
		fun setDoesNotExceedSizeLimit() {
			deleteView.setColorFilter(Color.argb(255, 0, 0, 0))
			extensionView.visibility = View.VISIBLE
			errorView.visibility = View.GONE
			rowView.setBackgroundResource(R.drawable.row_plain_non_bordered)
			val nameViewParams = nameView.layoutParams as ConstraintLayout.LayoutParams
			nameViewParams.startToEnd = iconView.id
			nameViewParams.topToTop = titleView.id
			nameViewParams.bottomToBottom = titleView.id
			nameView.requestLayout()
		}
	}
}
