/*
 * Renders one location row of a form and lets the user set or clear its value. bind wires the add
 * and clear buttons. onAttach then subscribes to the field's current value combined with the
 * controller's connectivity flag, and each emission redraws the row. Both buttons record this
 * row's adapter position in the shared mainController.rowListener before handing control to the
 * controller, so bind must run before onAttach for the subscription to start.
 */
package com.elrilix.whitelabel.controller.form

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import butterknife.bindView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.controller.LocationPickerController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.cancelRequest
import com.elrilix.whitelabel.extensions.setImageWithCenterCrop
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.MapSnapshot
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.viewmodel.LocationPickerViewModel
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.FormFieldViewModel
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class AddressViewHolder(view: View, override var mainController: FormController) : FieldBackedViewHolder(view, mainController) {

  val content by bindView<View>(R.id.containerValue)
  val textView by bindView<TextView>(com.elrilix.woodframing.R.id.textView)
  /**
   * Read once at construction, before any italic styling, so makeTextDefault can restore the
   * original face.
   */
  private val defaultTextViewtTypeface = textView.typeface

  val btnAdd by bindView<Button>(R.id.btnAdd)
  private val defaultbBtnAddTypeface = btnAdd.typeface

  val btnClear by bindView<View>(com.elrilix.woodframing.R.id.btnClear)
  val mapSnapshot by bindView<ImageView>(R.id.mapSnapshotView)
  val imgContainer by bindView<View>(R.id.imgContainer)
  val progress by bindView<View>(R.id.progressContainer)

  override fun bind(viewModel: FieldBackedFormFieldViewModel) {
    super.bind(viewModel)

    btnAdd.setOnClickListener {
      mainController.viewModel.analytics.eventTapMobileFormAddLocation(mainController.viewModel.form.id.toString())

      // Either fine or coarse permission is enough. The dialog appears only when both are missing
      // or location services are off.
      val permissionGrantedForFineLocation = ActivityCompat.checkSelfPermission(mainController.activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      val permissionGrantedForCoarseLocation = ActivityCompat.checkSelfPermission(mainController.activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

      if ((!permissionGrantedForFineLocation && !permissionGrantedForCoarseLocation) || !mainController.isLocationEnabled()) {
        mainController.showDialog("Location Services are disabled:", "Please turn on location services within settings on your device. ", "OK")
      } else {
        // Set before the picker is pushed, so the controller's rowListener points at this row
        // while the picker is open.
        mainController.rowListener = adapterPosition

        mainController.router.pushController(RouterTransaction.with(LocationPickerController(LocationPickerViewModel.create(), mainController))
          .pushChangeHandler(HorizontalChangeHandler())
          .popChangeHandler(HorizontalChangeHandler()))
      }
    }
    btnAdd.setText(R.string.set_location)
    // ADDRESS rows use 15dip text and every other view type uses 23dip.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, when (viewModel.viewType) {
      FormFieldViewModel.ViewType.ADDRESS -> 15f
      else -> 23f
    })

    btnClear.setOnClickListener {
      mainController.viewModel.analytics.eventTapMobileFormRemoveLocation(mainController.viewModel.form.id.toString())
      markRequiredField(true)

      // Updated before onLocationRemoved is called, the same way the add path sets it before
      // pushing the picker.
      mainController.rowListener = adapterPosition
      mainController.onLocationRemoved()
    }
  }

  override fun makeTextItalic() {
    super.makeTextItalic()
    // Builds on the current typeface, so calling this repeatedly keeps the same italic style.
    textView.setTypeface(textView.typeface, Typeface.ITALIC)
    btnAdd.setTypeface(btnAdd.typeface, Typeface.ITALIC)
  }

  override fun makeTextDefault() {
    super.makeTextDefault()
    textView.setTypeface(defaultTextViewtTypeface)
    btnAdd.setTypeface(defaultbBtnAddTypeface)
  }


  override fun onAttach() {
    super.onAttach()
    // The subscription dereferences viewModel, so nothing is registered until bind has supplied
    // one.
    if (viewModel != null) registerListener()
  }

  private fun registerListener() {
    // combineLatest emits only after both the value and the connectivity stream have emitted once,
    // then on every later change from either. Results are delivered on the main thread, and the
    // subscription joins compositeSubscription.
    Observable.combineLatest(viewModel!!.currentValue.asObservable(), mainController.connected.asObservable(), CombinePair())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { pair ->
        onDataUpdate(pair)
      }.addToComposite(compositeSubscription)
  }

  private fun onDataUpdate(pair: Pair<*, Boolean>) {
    Log.d("TEST_ADDRESS", "AddressViewHolder onDataUpdate first: ${pair.first}")
    Log.d("TEST_ADDRESS", "AddressViewHolder onDataUpdate second: ${pair.second}")
    if (viewModel == null) return
    // pair.first is not used; the value is re-read from currentValue. Null and any value that is
    // not a MapSnapshot both fall back to the empty state.
    when (viewModel!!.currentValue.value) {
      null -> onEmptyValue()
      is MapSnapshot -> onMapSnapshot(pair.second)
      else -> onEmptyValue()
    }
  }

  private fun onEmptyValue() {
    Log.d("TEST_ADDRESS", "AddressViewHolder onEmptyValue")
    btnAdd.setVisible(true)
    imgContainer.setVisible(false)

    content.setVisible(false)
    textView.text = ""
  }

  private fun onMapSnapshot(connected: Boolean) {
    Log.d("TEST_ADDRESS", "AddressViewHolder onMapSnapshot connected:" + connected)
    val snapshot = viewModel!!.currentValue.value as MapSnapshot
    Log.d("TEST_ADDRESS", "AddressViewHolder onMapSnapshot snapshot:" + snapshot.toLoggedString())
    content.setVisible(snapshot.isValid())

    btnAdd.setVisible(!snapshot.hasValidAddress())

    if (snapshot.hasValidImage()) {
      Log.d("TEST_ADDRESS", "AddressViewHolder onMapSnapshot hasValidImage")
      imgContainer.setVisible(true)
      // The spinner shows only while the image has no id and the device is connected. For example,
      // id null and connected true shows it, while id null and offline hides it.
      progress.setVisible((snapshot.image?.id == null) && connected)
      mapSnapshot.setImageWithCenterCrop(snapshot.image!!, R.drawable.map_snapshot_picker_placeholder)
    } else {
      Log.d("TEST_ADDRESS", "AddressViewHolder onMapSnapshot hasInValidImage")
      imgContainer.setVisible(false)
    }

    if (snapshot.hasValidAddress()) {
      Log.d("TEST_ADDRESS", "AddressViewHolder onMapSnapshot hasValidAddress")
      content.setVisible(true)
    }

    Log.d("TEST_ADDRESS", "AddressViewHolder onMapSnapshot display value: " + viewModel!!.displayValue())
    textView.text = viewModel!!.displayValue()
  }

  override fun onDetach() {
    // Cancels any pending image load into mapSnapshot before the base detach runs.
    mapSnapshot.cancelRequest()
    super.onDetach()
  }
}
