/*
 * Runs a timecard screen where the user records in, meal, back-in and out times, picks a
 * supervisor and sees their position on a map. Each punch button converts the current instant with
 * the timecard's timezone and passes it to the view model. The view model then saves, and the
 * controller writes the time into the matching field. Rx streams from the view model drive the
 * display: workday status turns buttons on, the meal timer relabels back-in, location fills the
 * coordinate fields and map marker, and mapEnabled hides the map. On every attach, location
 * permission is checked, requested with code 5 or explained in a dialog, and a last known or
 * cached position is then pushed into viewModel.location. MapView lifecycle calls are forwarded
 * from the matching controller callbacks.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.bindView
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.log
import com.elrilix.whitelabel.extensions.showCustomDialogWithoutCancel
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.MyTimeCardViewModel
import com.elrilix.whitelabel.widget.ClearableAutoEditText
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import rx.Observable
import rx.lang.kotlin.onError

/**
 * Both constructors delegate to BaseController; the Bundle form is the one Conductor uses when it
 * recreates the controller after process or state restoration.
 */
class MyTimeCardController : BaseController<MyTimeCardViewModel> {

  override val layoutResId = R.layout.controller_my_timecard
  override val menuResId = R.menu.create_timecard_menu

  lateinit var handler: Handler

  /**
   * Assigned in onBindSupervisorChooserView and then set on the supervisor RecyclerView; null
   * until the view has been bound.
   */
  private var supervisorDataAdapter: SupervisorsRxDiffRecyclerViewAdapter? = null
  /**
   * Created anew each time setupMapWithPermission reaches the granted branch, and only used to
   * read the last known location.
   */
  private var fusedLocationClient: FusedLocationProviderClient? = null

  constructor(viewModel: MyTimeCardViewModel) : super(viewModel)
  constructor(bundle: Bundle) : super(bundle)

  /**
   * Wires the supervisor chooser first, then the stored punch times, map, location output, the
   * four punch buttons, workday status and meal timer; every subscription goes through
   * bindToLifecycle(this), so all of them end with the controller's lifecycle.
   */
  override fun onBindView(view: View, savedViewState: Bundle?) {
    onBindSupervisorChooserView(view)

    // Each time present on the stored timecard is formatted with getTimeInAMPM; a missing one sets
    // the text to null, which leaves the field blank.
    viewModel.myTimecard?.let { it ->
      val tvInTime = view.findViewById<TextView>(R.id.inTime)
      tvInTime.text = it.inDate?.let { getTimeInAMPM(it) }

      val tvMealIn = view.findViewById<TextView>(R.id.mealTime)
      tvMealIn.text = it.mealIn?.let { getTimeInAMPM(it) }

      val tvOutTime = view.findViewById<TextView>(R.id.outTime)
      tvOutTime.text = it.outDate?.let { getTimeInAMPM(it) }
    }

    // MapView needs its lifecycle forwarded: this onCreate pairs with onResume in onAttach,
    // onPause in onDetach, onSaveInstanceState in onSaveViewState and onDestroy in onDestroyView.
    view.findViewById<MapView>(R.id.mapView).onCreate(savedViewState)
    viewModel.location.asObservable()
        .bindToLifecycle(this)
        .onError { it.printStackTrace() }
        .subscribe { location ->
          if (location != null) {
            // Values are shown as absolute numbers with an N/S or E/W suffix from their sign.
            // String.format uses the default locale, so the decimal separator can be a comma.
            view.findViewById<EditText>(R.id.locationLat).setText("${String.format("%.4f", Math.abs(location.latitude))}° ${if (location.latitude < 0) "S" else "N"}")
            // For example, in a dot-decimal locale a longitude of -0.12765 becomes "0.1277° W",
            // while exactly 0 becomes "0.0000° E", because only negative values take W or S.
            view.findViewById<EditText>(R.id.locationLon).setText("${String.format("%.4f", Math.abs(location.longitude))}° ${if (location.longitude < 0) "W" else "E"}")
            // Every new location clears the map before adding one marker, so only the latest
            // position is marked and the camera animates to it.
            view.findViewById<MapView>(R.id.mapView).getMapAsync({
              val markerOptions = MarkerOptions()
              markerOptions.position(location)
              it.clear()
              it.animateCamera(CameraUpdateFactory.newLatLng(location))
              it.addMarker(markerOptions)
            })
          } else {
            // A null location empties both text fields but leaves whatever marker the map already
            // shows.
            view.findViewById<EditText>(R.id.locationLat).setText("")
            view.findViewById<EditText>(R.id.locationLon).setText("")
          }
        }

    // mapEnabled becomes false when permission is refused with a rationale and true once a
    // permission is held; false shows the mapHidden overlay and disables the map view.
    viewModel.mapEnabled.asObservable()
        .bindToLifecycle(this)
        .onError { it.printStackTrace() }
        .subscribe {
          if (it) {
            view.findViewById<ConstraintLayout>(R.id.mapHidden).visibility = View.GONE
            view.findViewById<MapView>(R.id.mapView).isEnabled = true
          } else {
            view.findViewById<ConstraintLayout>(R.id.mapHidden).visibility = View.VISIBLE
            view.findViewById<MapView>(R.id.mapView).isEnabled = false
          }
        }

    // A press counts only while the button is activated, a flag set by setStatusForView. It
    // converts the current instant with the timecard's timezone, hands it to the view model, shows
    // it in the field and then saves. The other three buttons repeat these steps in the same
    // order.
    RxView.clicks(view.findViewById<TextView>(R.id.inButton))
        .map(VoidToUnit)
        .bindToLifecycle(this)
        .subscribe {
          if (view.findViewById<TextView>(R.id.inButton).isActivated) {
            // The displayed text comes from getTimeInAMPM, which formats in UTC, so the field
            // shows the UTC rendering of the instant dateToBaseTimeZone returns.
            val zeroDate = TimeUtils.dateToBaseTimeZone(Date(), viewModel.myTimecard?.timezone)
            viewModel.onInClick(zeroDate)
            view.findViewById<TextView>(R.id.inTime).text = getTimeInAMPM(zeroDate)
            viewModel.saveCommand()
          }
        }

    RxView.clicks(view.findViewById<TextView>(R.id.mealButton))
        .map(VoidToUnit)
        .bindToLifecycle(this)
        .subscribe {
          if (view.findViewById<TextView>(R.id.mealButton).isActivated) {
            val zeroDate = TimeUtils.dateToBaseTimeZone(Date(), viewModel.myTimecard?.timezone)
            viewModel.onMealClick(zeroDate)
            view.findViewById<TextView>(R.id.mealTime).text = getTimeInAMPM(zeroDate)
            viewModel.saveCommand()
          }
        }
    RxView.clicks(view.findViewById<TextView>(R.id.backInButton))
        .map(VoidToUnit)
        .bindToLifecycle(this)
        .subscribe {
          if (view.findViewById<TextView>(R.id.backInButton).isActivated) {
            val zeroDate = TimeUtils.dateToBaseTimeZone(Date(), viewModel.myTimecard?.timezone)
            viewModel.onBackInClick(zeroDate)
            view.findViewById<TextView>(R.id.backInTime).text = getTimeInAMPM(zeroDate)
            viewModel.saveCommand()
          }
        }
    RxView.clicks(view.findViewById<TextView>(R.id.outButton))
        .map(VoidToUnit)
        .bindToLifecycle(this)
        .subscribe {
          if (view.findViewById<TextView>(R.id.outButton).isActivated) {
            val zeroDate = TimeUtils.dateToBaseTimeZone(Date(), viewModel.myTimecard?.timezone)
            viewModel.onOutClick(zeroDate)
            view.findViewById<TextView>(R.id.outTime).text = getTimeInAMPM(zeroDate)
            viewModel.saveCommand()
          }
        }

    // Enable the time buttons and the supervisor chooser depending on the workday status
    viewModel.workdayStatus
        .asObservable()
        .bindToLifecycle(this)
        .subscribe { status ->
          view.findViewById<RelativeLayout>(R.id.supervisorChooser).isEnabled = false
          view.findViewById<RelativeLayout>(R.id.supervisorChooser)
              .findViewById<ImageView>(R.id.supervisorChooserDropdownArrow).visibility = View.GONE

          // All four buttons are first reset to inactive with the hint colour, and the case below
          // reactivates only the permitted next steps; no status case turns In on, because only
          // the supervisor subscription does that.
          setStatusForView(listOf(view.findViewById(R.id.inButton),
              view.findViewById(R.id.mealButton),
              view.findViewById(R.id.backInButton),
              view.findViewById(R.id.outButton)), false)
          // For example, status In activates meal and out, Meal activates back in and out, and Out
          // leaves all four off. Any status not listed keeps the buttons off but re-enables the
          // supervisor chooser and shows its arrow; every listed status leaves the chooser
          // disabled.
          when (status) {
            MyTimeCardViewModel.Status.MealWaiting -> setStatusForView(listOf(
                view.findViewById(R.id.outButton)), true)
            MyTimeCardViewModel.Status.Meal -> setStatusForView(listOf(
                view.findViewById(R.id.backInButton),
                view.findViewById(R.id.outButton)), true)
            MyTimeCardViewModel.Status.BackIn -> setStatusForView(listOf(
                view.findViewById(R.id.outButton)), true)
            MyTimeCardViewModel.Status.In -> setStatusForView(listOf(
                view.findViewById(R.id.mealButton),
                view.findViewById(R.id.outButton)), true)
            MyTimeCardViewModel.Status.Out -> { }

            else -> {
              view.findViewById<RelativeLayout>(R.id.supervisorChooser).isEnabled = true
              view.findViewById<RelativeLayout>(R.id.supervisorChooser)
                  .findViewById<ImageView>(R.id.supervisorChooserDropdownArrow).visibility = View.VISIBLE
            }
          }
        }

    // While the meal timer emits a string, that string replaces the back-in button label; a null
    // emission restores the back_in text.
    viewModel.mealTimerString
        .asObservable()
        .bindToLifecycle(this)
        .subscribe { Time ->
          if (Time == null) {
            val backInTxt = view.findViewById<TextView>(R.id.backInButton)
            backInTxt.setText(resources?.getString(R.string.back_in))
          } else {
            val backInTxt = view.findViewById<TextView>(R.id.backInButton)
            backInTxt.setText(Time)
          }
        }
  }

  override fun onDestroyView(view: View) {
    super.onDestroyView(view)
    view.findViewById<MapView>(R.id.mapView).onDestroy()
  }

  /**
   * Pan mode is set as this controller enters and resize as it leaves. The soft input mode
   * therefore changes only around this screen's transitions, and activity must be non-null here or
   * the !! throws.
   */
  override fun onChangeStarted(changeHandler: ControllerChangeHandler,
                               changeType: ControllerChangeType) {
    if (changeType.isEnter) {
      activity!!.window.setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
    } else {
      activity!!.window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
    }
    super.onChangeStarted(changeHandler, changeType)
  }

  override fun onSaveViewState(view: View, outState: Bundle) {
    super.onSaveViewState(view, outState)
    view.findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
  }

  /**
   * Permission is checked on every attach, so coming back from the app settings screen re-runs the
   * check and can switch the map on.
   */
  override fun onAttach(view: View) {
    super.onAttach(view)
    view.findViewById<MapView>(R.id.mapView).onResume()
    setupMapWithPermission(view)
  }

  override fun onDetach(view: View) {
    super.onDetach(view)
    view.findViewById<MapView>(R.id.mapView).onPause()
  }


  /**
   * Activated views get the accent colour and isActivated true, inactive ones the hint colour; the
   * click handlers read isActivated to decide whether a press records a time.
   */
  private fun setStatusForView(views: List<View>, status: Boolean) {
    views.forEach {
      it.setBackgroundColor(
          if (status) {
            it.getColor(R.color.colorAccent)
          } else {
            it.getColor(R.color.timecard_hint)
          }
      )
      it.isActivated = status
    }
  }

  // Format the time as "hh:mm AM/PM" in UTC
  private fun getTimeInAMPM(date: Date): String {
    // Locale.US keeps the AM/PM marker in English; for example, an instant at 13:05 UTC formats as
    // "01:05 PM" and one at 00:30 UTC as "12:30 AM".
    val dateFormat = SimpleDateFormat("hh:mm a", Locale.US)
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    return dateFormat.format(date)
  }

  /**
   * Has three outcomes. Neither permission granted with a rationale due for both: the map is
   * disabled and a dialog offers Settings or closes the screen. Neither granted otherwise: both
   * are requested. Either granted: the map is configured and a position is loaded. The default
   * argument needs this.view to be non-null.
   */
  @SuppressWarnings("MissingPermission")
  private fun setupMapWithPermission(view: View = this.view!!) {
    val fineLocationPermission: Int = ActivityCompat.checkSelfPermission(activity!!,
        Manifest.permission.ACCESS_FINE_LOCATION)
    val coarseLocationPermission: Int = ActivityCompat.checkSelfPermission(activity!!,
        Manifest.permission.ACCESS_COARSE_LOCATION)

    // Because of the &&, holding just one of fine or coarse location is enough to go on to the map
    // branch.
    if (fineLocationPermission != PackageManager.PERMISSION_GRANTED &&
        coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
      // Below M this branch does nothing, so mapEnabled keeps whatever value it already had.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val locationPermissions: Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                Manifest.permission.ACCESS_COARSE_LOCATION) &&
            ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
          viewModel.mapEnabled.value = false
          // Location permissions were denied, so we display a dialog that informs the user
          // There is an option to go to the Settings
          showCustomDialogWithoutCancel(
              "",
              activity?.getString(R.string.timecard_location_error) ?: "",
              activity?.getString(R.string.timecard_go_to_settings) ?: "",
              { goToLocationSettings() },
              activity?.getString(R.string.cancel) ?: "",
              { router.popCurrentController() })
          return
        }
        // Request code 5 is checked in onRequestPermissionsResult
        requestPermissions(locationPermissions, 5)
      }
    } else {
      // The map is display-only: every gesture is off, and the my-location layer is on but its
      // button is hidden.
      view.findViewById<MapView>(R.id.mapView).getMapAsync { map: GoogleMap ->
        map.uiSettings.isCompassEnabled = true
        map.uiSettings.isMyLocationButtonEnabled = false
        map.isMyLocationEnabled = true
        map.uiSettings.setAllGesturesEnabled(false)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
        // Get last known recent location.
        val task = fusedLocationClient?.lastLocation
        // Note that this can be null if location is disabled, so handle that.
        task?.addOnSuccessListener(OnSuccessListener<Location> { location ->
          // Got last known location. In some rare situations this can be null.
          val latLng: LatLng? = if (location != null) {
            // A fresh fix is cached in pref_location as floats so it can serve as the fallback the
            // next time lastLocation yields null; the conversion to float drops precision.
            val currentLatLng = LatLng(location.latitude, location.longitude)
            activity!!.let {
              val sharedPref = activity!!.getSharedPreferences(
                  "pref_location", Context.MODE_PRIVATE)
              with (sharedPref.edit()) {
                putFloat("def_lat", currentLatLng.latitude.toFloat() )
                putFloat("def_long", currentLatLng.longitude.toFloat() )
                apply()
              }
              currentLatLng
            }
          } else {
            val sharedPref = activity!!.getSharedPreferences(
                "pref_location", Context.MODE_PRIVATE)
            val defaultLat = sharedPref.getFloat("def_lat", 0.0.toFloat())
            val defaultLong = sharedPref.getFloat("def_long", 0.0.toFloat())
            // A stored zero counts as nothing cached, since getFloat returns the 0 default when
            // the keys are missing; a cached latitude or longitude of exactly 0 is likewise
            // treated as absent.
            if (defaultLat == 0.0.toFloat() || defaultLong == 0.0.toFloat()) {
              null
            } else {
              LatLng(defaultLat.toDouble(), defaultLong.toDouble())
            }
          }

          // A resolved position centres the map at zoom 15 and goes into viewModel.location, which
          // feeds the coordinate fields and marker subscription in onBindView; with no position
          // neither happens.
          latLng?.let {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f))
            viewModel.location.value = it
          }
        })
      }
      // Set as soon as the map is requested, before the async map callback and the location lookup
      // have run.
      viewModel.mapEnabled.value = true
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int,
                                          permissions: Array<out String>,
                                          grantResults: IntArray) {
    log("controller onRequestPermissionsResult")
    // Results for any other request code are ignored.
    if (requestCode == 5) {
      // Any granted result is enough; when none is granted or the request is cancelled (empty
      // result array) this screen closes.
      if (grantResults.none { it == PackageManager.PERMISSION_GRANTED }) {
        router.popCurrentController()
      } else {
        // Called without arguments, so setup uses the default view argument, this.view.
        setupMapWithPermission()
      }
    }
  }

  private fun goToLocationSettings() {
    // Open Application Details settings screen for this app, so that the user can
    // explicitly grant the location permission.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    // The package scheme with this app's package name selects this app's own details page.
    val uri = Uri.fromParts("package", activity!!.packageName, null)
    intent.data = uri
    startActivity(intent)
  }

  /**
   * Builds the supervisor picker. Typed text feeds viewModel.supervisorSearch, a tap on the
   * chooser toggles between the label and the search field while opening or closing the list, the
   * chosen supervisor fills the label, and the list shows viewModel.supervisorsNameSurname.
   */
  private fun onBindSupervisorChooserView(view: View) {
    val editText: ClearableAutoEditText = view.findViewById(R.id.supervisorChooserEditText)
    // Every text change, including clearing the field, is sent as a String to supervisorSearch;
    // events the consumer cannot keep up with are dropped.
    RxTextView.textChanges(editText)
        .map { it.toString() }
        .bindToLifecycle(this)
        .onBackpressureDrop()
        .bindTo(viewModel.supervisorSearch)

    RxView.clicks(view.findViewById<RelativeLayout>(R.id.supervisorChooser))
        .map(VoidToUnit)
        .bindToLifecycle(this)
        .onBackpressureDrop()
        .subscribe {
          // The list's current visibility sets the direction: a visible list is animated closed
          // and the keyboard is hidden, while a hidden list is animated open.
          val opened = view.findViewById<RecyclerView>(R.id.supervisorChooserRecycleView)
              .visibility == View.VISIBLE

          animateViewToView(view.findViewById<TextView>(R.id.supervisorChooserText),
              view.findViewById<ClearableAutoEditText>(R.id.supervisorChooserEditText),
              opened)
          animateDropDown(view.findViewById<RecyclerView>(R.id.supervisorChooserRecycleView),
              opened)
          animateDropDownArrow(view.findViewById<ImageView>(R.id.supervisorChooserDropdownArrow),
              opened)
          if (opened) {
            view.findViewById<ClearableAutoEditText>(R.id.supervisorChooserEditText).hideKeyboardWithAppWindowToken()
          }
        }

    viewModel.supervisor.asObservable()
        .bindToLifecycle(this)
        .onBackpressureDrop()
        .subscribe { user ->
          if (user != null) {
            view.findViewById<TextView>(R.id.supervisorChooserText).text = viewModel.supervisorObjectToNameSurname(user)
            // Choosing a supervisor activates the In button; clearing it only blanks the label and
            // leaves In as it was.
            setStatusForView(listOf(view.findViewById<TextView>(R.id.inButton)), true)
          } else {
            view.findViewById<TextView>(R.id.supervisorChooserText).text = ""
          }
        }

    val data: Observable<List<String>> = viewModel.supervisorsNameSurname.asObservable()
    // The adapter gets the name stream, the lifecycle transformer and a factory that inflates
    // row_user for each row.
    val adapter: SupervisorsRxDiffRecyclerViewAdapter = SupervisorsRxDiffRecyclerViewAdapter(data,
        bindToLifecycle(),
        { parent -> supervisorViewHolder(parent) })
    supervisorDataAdapter = adapter

    // Each bind event colours rows alternately by position, primary for even and secondary for odd
    // (row 0 primary, row 1 secondary), and wires that row's click.
    adapter.viewBindingSubject
        .asObservable()
        .bindToLifecycle(this)
        .onBackpressureDrop()
        .subscribe { data ->
          (data.viewHolder as SupervisorViewHolder).let { holder ->
            holder.itemView.setBackgroundColor(getColor(
                if (data.position % 2 == 0) R.color.primaryListBackground
                else R.color.secondaryListBackground))
            // A row click first sets the supervisor and then performs a click on the chooser;
            // since the list is open, that runs the toggle above and closes it.
            bindSupervisorsViewHolder(holder, data.data as String, object : ClickListener {
              override fun onClick() {
                view.findViewById<RelativeLayout>(R.id.supervisorChooser).performClick()
              }})
          }
        }

    // Fixed size tells RecyclerView that adapter content changes do not alter its own dimensions.
    view.findViewById<RecyclerView>(R.id.supervisorChooserRecycleView).apply {
      setHasFixedSize(true)
      layoutManager = LinearLayoutManager(activity)
      this.adapter = supervisorDataAdapter
    }
  }

  private fun collapseChoosers(view: View) {
    val isOpenedSuper: Boolean = view.findViewById<RecyclerView>(R.id.supervisorChooserRecycleView).visibility == View.VISIBLE

    if (isOpenedSuper) {
      animateDropDown(view.findViewById<RecyclerView>(R.id.supervisorChooserRecycleView),
          isOpenedSuper)
      animateDropDownArrow(view.findViewById<ImageView>(R.id.supervisorChooserDropdownArrow),
          isOpenedSuper)
    }
  }

  /**
   * Maps the display name back to a supervisor object from the current supervisors list. Storing
   * it triggers the label and In-button subscription, and its id is then passed to the view model.
   */
  private fun setSupervisor(name: String) {
    val choosenUser =  viewModel.supervisorNameSurnameToObject(name, viewModel.supervisors.value)
    viewModel.supervisor.value = choosenUser
    viewModel.setSupervisorId(choosenUser.id)
  }

  private fun supervisorViewHolder(parent: ViewGroup): SupervisorViewHolder {
    val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_user,
        parent,
        false)
    return SupervisorViewHolder(view)
  }

  /**
   * Sets the row text and subscribes the row root to clicks that select this row's name and then
   * run the supplied listener.
   */
  private fun bindSupervisorsViewHolder(viewHolder: SupervisorViewHolder,
                                     data: String,
                                     clickListener: ClickListener) {
    viewHolder.supervisorName.text = data
    RxView.clicks(viewHolder.rootView)
        .map(VoidToUnit)
        .subscribe {
          setSupervisor(data)
          clickListener.onClick()
        }
  }

  /**
   * Lets a bound row trigger follow-up work after a selection; here that work closes the chooser.
   */
  interface ClickListener {
    fun onClick()
  }

  /**
   * Row views are looked up lazily through bindView from the row_user layout.
   */
  class SupervisorViewHolder(view: View) : RxViewHolder(view) {

    val supervisorName: TextView by bindView(R.id.user_tv)
    val rootView: View by bindView(R.id.row_user_root)
  }

  /**
   * Adds nothing to RxRecyclerViewAdapter beyond fixing its types to SupervisorViewHolder and
   * String.
   */
  inner class SupervisorsRxDiffRecyclerViewAdapter(
      data: Observable<List<String>>,
      lifecycleTransformer: Observable.Transformer<List<String>, List<String>>,
      viewHolderFactory: (parent: ViewGroup) -> SupervisorViewHolder
  ) : RxRecyclerViewAdapter<SupervisorViewHolder, String>(data, lifecycleTransformer, viewHolderFactory)

}
