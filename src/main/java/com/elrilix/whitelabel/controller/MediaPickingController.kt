/*
 * Lets a screen get images, videos or other files from the camera, the gallery, the system photo
 * picker or a document chooser, and hands the local file paths to hooks that subclasses override.
 * A public entry such as pickImage or initiateFilePicker stores the mode flags, then checks or
 * requests permissions and launches an intent under a request code. onRequestPermissionsResult
 * resumes the flow once a permission is granted. onActivityResult routes the returned URIs to
 * onPicked or onListPicked, which copy or re-encode the content on a background thread through Rx
 * observables and deliver results on the main thread. The mode flags and cameraFileFilename are
 * shared state that each new pick overwrites.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.OnItemSelected
import com.elrilix.whitelabel.extensions.encodeUTF8
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.extensions.showSelectPictureDialog
import com.elrilix.whitelabel.extensions.toAndroidBundle
import com.elrilix.whitelabel.util.FileUtil
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.ViewModel
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import rx.Emitter
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

/**
 * Subclasses receive results only by overriding the open hooks. Every launch uses one of the
 * companion request codes, and any result or permission code not matched here is passed to the
 * superclass.
 */
abstract class MediaPickingController<VM : ViewModel> : BaseController<VM> {

    companion object {
        const val KEY_TAG = "MediaPicking"

        /**
         * Request codes passed to startActivityForResult; onActivityResult dispatches on them.
         */
        const val REQUEST_CODE_GALLERY = 3
        const val REQUEST_CODE_CAMERA = 4

        /**
         * Bundle keys for the state that onSaveInstanceState keeps across recreation.
         */
        const val KEY_CAMERA_FILE_URI = "MediaPickingController.cameraFileUri"
        const val KEY_CAMERA_FILE_FILENAME = "MediaPickingController.cameraFileFilename"
        const val KEY_ALLOW_CAMERA = "MediaPickingController.allowCamera"
        const val KEY_ALLOW_GALLERY = "MediaPickingController.allowGallery"

        /**
         * Longest side, in pixels, allowed when copyFileIfNeeded rescales a rotated image;
         * unrotated images keep their size.
         */
        const val MAX_IMAGE_DIMENSION = 1920

        /**
         * Permission request codes passed to requestPermissions.
         */
        const val REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1000
        const val REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1001
        const val REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_PICK = 2
        const val REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_CREATE_FILE = 9
        const val REQUEST_PERMISSION_CAMERA_FOR_PHOTO = 16
        /**
         * Upper bound on the items taken from a multi-select result; extra ClipData items are
         * dropped, and the photo picker is asked for at most this many.
         */
        const val MAX_SELECTED_IMAGES = 10

        /**
         * Request codes for the system photo picker used on Android 13 and later, one each for
         * single image, video and multi-image mode.
         */
        const val REQUEST_PHOTO_PICKER_REQUEST_CODE = 73
        const val REQUEST_PHOTO_PICKER_VIDEO_REQUEST_CODE = 74
        const val REQUEST_PHOTO_PICKER_MULTI_SELECT_REQUEST_CODE = 75

        /**
         * Request code for the document chooser opened by browseFiles.
         */
        const val RESULT_FILEPICKER = 2000
    }

    /**
     * Absolute path of the last file named by createFileUri. copyFileIfNeeded writes its output
     * here, so a camera capture is re-encoded in place and a gallery copy goes to a freshly named
     * file.
     */
    var cameraFileFilename: String? = null
    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT; onActivityResult needs it to find the
     * capture.
     */
    private var cameraFileUri: Uri? = null
    /**
     * Mode flags set by pick and pickMultiple before any launch and read again when results
     * arrive.
     */
    private var pickMultiple = false
    private var allowCamera = true
    private var allowGallery = true
    private var pickingImages = true
    /**
     * Set to true when the file chooser returns more than MAX_SELECTED_IMAGES items; nothing in
     * this class sets it back to false.
     */
    var hasPickedTooManyFiles: Variable<Boolean> = Variable(false)

    constructor(viewModel: VM?, bundle: Bundle) : super(viewModel, bundle)

    constructor(viewModel: VM) : this(viewModel, viewModel.bundle.toAndroidBundle())

    constructor(bundle: Bundle) : this(null, bundle)

    /**
     * Keeps the pending camera target and the source flags, because the controller can be
     * recreated while the camera app is in front, and the result would then have no file to point
     * at.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(KEY_CAMERA_FILE_URI, cameraFileUri)
        outState.putString(KEY_CAMERA_FILE_FILENAME, cameraFileFilename)
        outState.putBoolean(KEY_ALLOW_CAMERA, allowCamera)
        outState.putBoolean(KEY_ALLOW_GALLERY, allowGallery)
    }

    /**
     * Reads back the same keys; a missing key yields null for the URI and the filename and false
     * for both flags.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        cameraFileUri = savedInstanceState.getParcelable(KEY_CAMERA_FILE_URI)
        cameraFileFilename = savedInstanceState.getString(KEY_CAMERA_FILE_FILENAME)
        allowCamera = savedInstanceState.getBoolean(KEY_ALLOW_CAMERA)
        allowGallery = savedInstanceState.getBoolean(KEY_ALLOW_GALLERY)
    }

    /**
     * Turns each returned intent into one URI or a list of URIs; cancelled results and null data
     * are ignored without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_GALLERY -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Even in multi-select mode the provider may return a single item in data.data
                    // with no ClipData, so both shapes are handled.
                    if (pickMultiple){
                        val clipData = data.clipData
                        if (clipData == null){
                            val selectedImage: Uri = data.data!!
                            onPicked(selectedImage, true)
                        }else{
                            val arrayListOfUri: ArrayList<Uri> = arrayListOf()
                            // Only the first MAX_SELECTED_IMAGES items are taken: with 13
                            // selected, indexes 0 to 9 are processed and three are dropped.
                            for (a in 0 until clipData.itemCount.coerceAtMost(MAX_SELECTED_IMAGES)) {
                                val item: ClipData.Item = clipData.getItemAt(a)
                                val uri = item.uri
                                arrayListOfUri.add(uri)
                            }
                            // copy is true, so each gallery item gets its own new file rather than
                            // the camera target path.
                            onListPicked(arrayListOfUri, true, arrayListOf())
                        }
                    }else{
                        val selectedImage: Uri = data.data!!
                        onPicked(selectedImage, true)
                    }
                }
            }

            REQUEST_CODE_CAMERA -> {
                if (resultCode == Activity.RESULT_OK && cameraFileUri != null) {
                    // copy is false: the camera already wrote into cameraFileFilename, so
                    // copyFileIfNeeded reads the capture and writes the result back over the same
                    // path.
                    onPicked(cameraFileUri!!, false)
                }
            }

            RESULT_FILEPICKER -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.clipData == null) {
                        val selectedFile: Uri = data.data!!
                        // A single chosen document goes through the file-picker branch of
                        // onPicked, which uses size and MIME metadata instead of the image
                        // pipeline.
                        onPicked(selectedFile, true, true)
                    } else {
                        if (data.clipData != null) {
                            val clipData = data.clipData!!
                            val arrayListOfUri: ArrayList<Uri> = arrayListOf()
                            // Only this branch flags an oversized selection; the gallery and photo
                            // picker branches just truncate.
                            if (clipData.itemCount>MAX_SELECTED_IMAGES){
                                hasPickedTooManyFiles.value = true
                            }
                            for (a in 0 until clipData.itemCount.coerceAtMost(MAX_SELECTED_IMAGES)) {
                                val item: ClipData.Item = clipData.getItemAt(a)
                                val uri = item.uri
                                arrayListOfUri.add(uri)
                            }
                            onListPicked(arrayListOfUri, true, arrayListOf(), isFilePicker = true)
                        }
                    }
                }
            }

            // Single image and video picks from the photo picker share the gallery handling;
            // pickingImages decides which hook fires.
            REQUEST_PHOTO_PICKER_REQUEST_CODE, REQUEST_PHOTO_PICKER_VIDEO_REQUEST_CODE ->{
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val selectedImage: Uri = data.data!!
                    onPicked(selectedImage, true)
                }
            }
            // Same single-or-list split as the gallery branch, for the photo picker in
            // multi-select mode.
            REQUEST_PHOTO_PICKER_MULTI_SELECT_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val clipData = data.clipData
                    if (clipData == null){
                        val selectedImage: Uri = data.data!!
                        onPicked(selectedImage, true)
                    }else{
                        val arrayListOfUri: ArrayList<Uri> = arrayListOf()
                        for (a in 0 until clipData.itemCount.coerceAtMost(MAX_SELECTED_IMAGES)) {
                            val item: ClipData.Item = clipData.getItemAt(a)
                            val uri = item.uri
                            arrayListOfUri.add(uri)
                        }
                        onListPicked(arrayListOfUri, true, arrayListOf())
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Each granted request resumes the step that asked for it; a denial shows an error dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_PICK -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs the pick again from the top, which now sees the permission and opens
                    // the source choice.
                    pickWithPermission()
                } else {
                    // Confirming this dialog pops the whole controller off the router, unlike the
                    // other denials.
                    showErrorDialog(if (pickingImages) "Could not select images" else "Could not select videos"
                            , positiveOnClick = {
                        router.popController(this)
                    })
                }
            }
            REQUEST_PERMISSION_READ_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Both storage grants reopen the document chooser. copyFileFromUri also asks
                    // under the write code, so a grant there restarts the file pick rather than
                    // the interrupted copy.
                    browseFiles()
                } else {
                    showErrorDialog("Could not select file")
                }
            }
            REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    browseFiles()
                } else {
                    showErrorDialog("Could not select file")
                }
            }
            REQUEST_PERMISSION_CAMERA_FOR_PHOTO -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the capture; launchCamera checks the permission again before
                    // creating the target file.
                    launchCamera()
                } else {
                    showErrorDialog(if (pickingImages) "Could not select images" else "Could not select videos"
                            , positiveOnClick = {})
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Uses the system photo picker, which needs no storage permission. Multi-select is only
     * offered for images; the video branch always starts a single pick.
     */
    private fun launchImagePicker(){
        val pickerIntent = Intent(MediaStore.ACTION_PICK_IMAGES)
        if (pickingImages) {
            pickerIntent.type = "image/*"
            if (pickMultiple){
                // Caps the picker at MAX_SELECTED_IMAGES, matching the truncation applied to the
                // returned ClipData.
                pickerIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MAX_SELECTED_IMAGES)
                startActivityForResult(pickerIntent, REQUEST_PHOTO_PICKER_MULTI_SELECT_REQUEST_CODE)
            }else{
                startActivityForResult(pickerIntent, REQUEST_PHOTO_PICKER_REQUEST_CODE)
            }
        } else {
            pickerIntent.type = "video/*"
            startActivityForResult(pickerIntent, REQUEST_PHOTO_PICKER_VIDEO_REQUEST_CODE)
        }
    }

    /**
     * Chooses the external source by platform level: Android 13 and later go straight to the photo
     * picker. Older versions first need WRITE_EXTERNAL_STORAGE, the same permission createFileUri
     * checks before naming the copy.
     */
    private fun pickWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            openMediaSource(::launchImagePicker)
        } else {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openMediaSource(::launchGallery)
            } else {
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // When no rationale is due, the system dialog is requested directly. Otherwise an
                // indefinite Snackbar shows first and its OK action sends the same request; the
                // result returns under REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_PICK.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_PICK)
                } else {
                    Snackbar.make(view!!, if (pickingImages) "Could not select images" else "Could not select videos"
                            , Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok) { requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_PICK) }
                            .show()
                }
            }
        }
    }

    /**
     * launchExternalSource is the non-camera source chosen by pickWithPermission, so the same
     * dialog serves both the photo picker and the gallery.
     */
    private fun openMediaSource(launchExternalSource: () -> Unit) {
        if (allowCamera && allowGallery) {
            // Dialog position 0 opens the camera and 1 the external source; other positions do
            // nothing.
            showSelectPictureDialog(onItemSelected = object : OnItemSelected {
                override fun onSelect(position: Int) {
                    when (position) {
                        0 -> launchCamera()
                        1 -> launchExternalSource()
                    }
                }
            })
        } else if (allowCamera) {
            launchCamera()
        } else {
            launchExternalSource()
        }
    }

    /**
     * Handles a file that was just picked.
     */
    private fun onPicked(uri: Uri, copy: Boolean, isFilePicker: Boolean = false) {
        // Document-chooser picks read name, size and MIME type through FileUtil before anything is
        // copied; media picks go straight to copyFileIfNeeded.
        if (isFilePicker) {
            val currentFileName = FileUtil.getFileNameFromUri(uri, applicationContext!!) ?: ""
            val currentFileSize = FileUtil.getFileSizeFromUri(uri, applicationContext!!)?.toLongOrNull()
            val mimeType = FileUtil.getFileMimeTypeFromUri(uri, applicationContext!!) ?: ""
            val extension = FileUtil.getFileExtensionFromMimeType(mimeType)
            if (currentFileSize != null) {
                // Files above 50,000,000 bytes are not copied and the hook gets uri.path instead
                // of a local file, so a 60 MB document reaches onFilePicked with its content URI
                // path.
                if (currentFileSize > 50_000_000L) {
                    onFilePicked(currentFileName, currentFileSize, extension, mimeType, uri.path!!)
                } else {
                    // copyFileFromUri returns null while it waits on the write permission, so the
                    // ?. chain ends the pick without a callback in that case.
                    copyFileFromUri(uri)?.onError {
                        it.printStackTrace()
                    }?.subscribe({ pickedFile ->
                        onFilePicked(currentFileName, currentFileSize, extension, mimeType, pickedFile.absolutePath)
                    }, {
                        it.printStackTrace()
                    })
                }
            } else {
                // When the provider reports no parseable size, the pick ends here and no hook is
                // called.
                return
            }
        } else {
            // The empty suffix gives the copy a plain timestamp name; the subscriber runs on the
            // main thread because copyFileIfNeeded observes there.
            copyFileIfNeeded(uri, copy, "").onError {
                it.printStackTrace()
            }.subscribe({ pickedFile ->
                if (pickingImages) {
                    onImagePicked(pickedFile.absolutePath)
                } else {
                    onVideoPicked(pickedFile.absolutePath)
                }
            }, {
                it.printStackTrace()
            })
        }
    }

    /**
     * Processes the list one URI at a time: the next position starts only from the success
     * callback of the previous copy. Hooks therefore fire in selection order, and filesList
     * doubles as the progress counter.
     */
    private fun onListPicked(listOfUri: List<Uri>, copy: Boolean, filesList: MutableList<String>, currentPosition: Int = 0, isFilePicker: Boolean = false) {
        // Stops once every URI has added a path: with three URIs, the call for position 3 returns
        // here before listOfUri.get would go out of range.
        if (filesList.size == listOfUri.size) {
            return
        }
        val uri = listOfUri.get(currentPosition)
        if (isFilePicker) {
            val currentFileName = FileUtil.getFileNameFromUri(uri, applicationContext!!) ?: ""
            val currentFileSize = FileUtil.getFileSizeFromUri(uri, applicationContext!!)?.toLongOrNull()
            val mimeType = FileUtil.getFileMimeTypeFromUri(uri, applicationContext!!) ?: ""
            val extension = FileUtil.getFileExtensionFromMimeType(mimeType) ?: ""
            // An unknown size or one above 50,000,000 bytes takes the uncopied branch, which
            // reports size 0 when the size is unknown and passes uri.path.
            if (currentFileSize != null && currentFileSize <= 50_000_000L) {
                copyFileFromUri(uri)?.onError {
                    it.printStackTrace()
                }?.subscribe({ pickedFile ->
                    filesList.add(pickedFile.absolutePath)
                    // isEnd is true only for the call that adds the last path, so a subclass can
                    // finish its batch there.
                    if (filesList.size == listOfUri.size) {
                        onFilePicked(currentFileName, currentFileSize, extension, mimeType, pickedFile.absolutePath, true)
                    } else {
                        onFilePicked(currentFileName, currentFileSize, extension, mimeType, pickedFile.absolutePath, false)
                    }
                    onListPicked(listOfUri, copy, filesList, currentPosition + 1, true)
                }, {
                    // An error here ends the chain: no later position is started.
                    it.printStackTrace()
                })
            } else {
                filesList.add(uri.path!!)
                if (filesList.size == listOfUri.size) {
                    onFilePicked(currentFileName, currentFileSize ?: 0L, extension, mimeType, uri.path!!, true)
                } else {
                    onFilePicked(currentFileName, currentFileSize ?: 0L, extension, mimeType, uri.path!!, false)
                }
                onListPicked(listOfUri, copy, filesList, currentPosition + 1, true)
            }
        } else {
            // The position becomes the filename suffix, so items copied within the same
            // millisecond still get distinct files, with the timestamp followed by 0, 1 and 2
            // before .jpg.
            copyFileIfNeeded(uri, copy, currentPosition.toString()).onError {
                it.printStackTrace()
            }.subscribe({ pickedFile ->
                if (pickingImages) {
                    filesList.add(pickedFile.absolutePath)
                    if (filesList.size == listOfUri.size) {
                        onImagePicked(pickedFile.absolutePath, true)
                    } else {
                        onImagePicked(pickedFile.absolutePath, false)
                    }
                    onListPicked(listOfUri, copy, filesList, currentPosition + 1)
                } else {
                    // The video branch reports this file and does not move on to the next
                    // position.
                    onVideoPicked(pickedFile.absolutePath)
                }
            }, {
                it.printStackTrace()
            })
        }
    }

    /**
     * Hooks for subclasses. The one-argument image form and the five-argument file form serve
     * single picks, the isEnd forms serve each item of a list, and onVideoPicked serves both video
     * paths. Each is called on the main thread.
     */
    open fun onImagePicked(filename: String){}
    open fun onImagePicked(filename: String, isEnd: Boolean){}
    open fun onVideoPicked(filename: String){}
    open fun onFilePicked(
        fileName: String,
        fileSize: Long,
        fileExtension: String,
        fileMimeType: String,
        filePath: String,
    ) {

    }
    open fun onFilePicked(
        fileName: String,
        fileSize: Long,
        fileExtension: String,
        fileMimeType: String,
        filePath: String,
        isEnd: Boolean,
    ){

    }

    /**
     * Pick image
     * @param allowCamera image can be taken with a camera
     * @param allowGallery image can be picked from the gallery
     */
    fun pickImage(allowCamera: Boolean, allowGallery: Boolean) {
        pick(image = true, allowCamera = allowCamera, allowGallery = allowGallery)
    }
    /**
     * Multi-select counterpart of pickImage; if the camera is chosen only one photo results, since
     * the capture path calls onPicked.
     */
    fun pickMultipleImage(allowCamera: Boolean, allowGallery: Boolean){
        pickMultiple(image = true, allowCamera = allowCamera, allowGallery = allowGallery)
    }

    /**
     * Pick a video
     * Same semantics as pickImage
     */
    fun pickVideo(allowCamera: Boolean, allowGallery: Boolean) {
        pick(image = false, allowCamera = allowCamera, allowGallery = allowGallery)
    }

    /**
     * Initiate a media pick action, without aiming for multiple selection
     */
    private fun pick(image: Boolean, allowCamera: Boolean, allowGallery: Boolean) {
        // All four fields are overwritten before the launch, so a pick started while another is
        // pending replaces its mode.
        pickingImages = image
        pickMultiple = false
        this.allowCamera = allowCamera
        this.allowGallery = allowGallery
        pickWithPermission()
    }

    /**
     * Initiate a media pick action, aiming for multiple selection
     */
    private fun pickMultiple(image: Boolean, allowCamera: Boolean, allowGallery: Boolean) {
        pickingImages = image
        pickMultiple = true
        this.allowCamera = allowCamera
        this.allowGallery = allowGallery
        pickWithPermission()
    }

    private fun launchCamera() {
        // Capture needs CAMERA; without it the permission is requested, and a grant under
        // REQUEST_PERMISSION_CAMERA_FOR_PHOTO comes back here.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Creates a fresh timestamped target and records it in cameraFileUri and
            // cameraFileFilename, which onActivityResult later reads. It returns null when storage
            // permission is still missing below Android 13.
            cameraFileUri = createFileUri()

            val intent = Intent(if (pickingImages) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)
            val resInfoList = activity!!.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            // A FileProvider URI is not writable by other apps by default, so write access is
            // granted to every activity that can handle the capture intent.
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                activity!!.grantUriPermission(packageName, cameraFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // EXTRA_OUTPUT makes the camera write the full capture to the target file instead of
            // returning a thumbnail in the result data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri)
            startActivityForResult(intent, REQUEST_CODE_CAMERA)
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION_CAMERA_FOR_PHOTO)
        }
    }

    private fun launchGallery() {
        Log.d(KEY_TAG,"launchGallery $pickMultiple" )
        // Below KitKat ACTION_GET_CONTENT is used without the multiple flag. Newer versions open
        // documents and honour pickMultiple, and a multiple selection returns in ClipData.
        val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent(Intent.ACTION_GET_CONTENT)
        } else {
            //Finds all available storage providers with type requested
            Intent(Intent.ACTION_OPEN_DOCUMENT).also {
                it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pickMultiple)
                it.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
        }

        intent.apply {
            putExtra(Intent.EXTRA_LOCAL_ONLY, true) //No cloud files
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The MIME filter follows pickingImages, so the same launcher serves image and video
            // picks.
            type = if (pickingImages) "image/*" else "video/*"
        }

        startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    /**
     * Public form with no suffix, as used for the camera target.
     */
    fun createFileUri(): Uri? {
        return createFileUri("")
    }

    private fun createFileUri(suffix: String): Uri? {
        // Below Android 13 the file is only named after WRITE_EXTERNAL_STORAGE is granted; on 13
        // and later the check is skipped.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val fileType = if (pickingImages) "JPEG" else "VID"
            val fileExt = if (pickingImages) ".jpg" else ".mp4"
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            // For an image with suffix 2 this yields JPEG_, then the yyyyMMdd_HHmmss_SSS
            // timestamp, then 2.jpg; videos get a VID_ prefix and .mp4.
            val fileName = "${fileType}_$timeStamp$suffix$fileExt"
            // copyFileIfNeeded relies on this field being set, because it reads its output path
            // from it.
            cameraFileFilename = "${applicationContext!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/$fileName"
            Log.d(KEY_TAG,"create file for image: ${cameraFileFilename!!}")
            // The authority string has to match a FileProvider declared in the manifest, or
            // getUriForFile throws.
            return FileProvider.getUriForFile(activity!!,
                    "com.elrilix.woodframing.provider",
                    File(cameraFileFilename!!))
        }

        // Without permission the request goes out under
        // REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_CREATE_FILE and null is returned, leaving
        // cameraFileFilename as it was.
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_CREATE_FILE)
        } else {
            Snackbar.make(view!!, "Could not create file", Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok) { requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL_FOR_CREATE_FILE) }
                    .show()
        }
        return null
    }

    /**
     * Returns a stream with the full image size or with the resized dimensions
     * with the original aspect ratio
     */
    @SuppressLint("NewApi", "CheckResult")
    fun copyFileIfNeeded(uri: Uri, copy: Boolean, suffix: String): rx.Observable<File> {
        // When copying, createFileUri names a new target. When not, the previous
        // cameraFileFilename stays, which for a camera result is the capture itself.
        if (copy) {
            //Create a file with unique name in the appData directory
            createFileUri(suffix)
        }

        // Without any recorded filename, the last URI segment is used as a relative path.
        val outFile = File(cameraFileFilename ?: uri.toString().substringAfterLast('/'))

        // The work runs inside Observable.create, so it starts only on subscription, runs on a new
        // thread and delivers its result on the main thread.
        return rx.Observable
                .create<File>({ emitter ->
                    try {
                        if (pickingImages) {
                            val inputStream = applicationContext!!.contentResolver.openInputStream(uri)!!
                            // Orientation comes from EXIF because the decoded bitmap ignores it.
                            // The 90, 180 and 270 tags map to the turn needed to show the image
                            // upright; mirrored or missing tags count as 0.
                            val ei = ExifInterface(inputStream)
                            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                            val rotationAngle: Float = when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                                else -> 0f
                            }
                            val bm = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, uri)
                            if (bm == null) emitter?.onError(Exception("Empty image bitmap"))
                            // Unrotated images are written at full size with JPEG quality 60; only
                            // rotated ones are scaled, and they are written at quality 70.
                            if (rotationAngle == 0f) {
                                //Use the original image dimensions
                                FileOutputStream(outFile).use {
                                    bm.compress(Bitmap.CompressFormat.JPEG, 60, it)
                                }
                            } else {
                                // Resized image
                                val w = bm.width
                                val h = bm.height
                                var nh: Int
                                var nw: Int
                                // The height is capped only when width does not exceed height and
                                // no quarter turn is due; every other case caps the width.
                                if (bm.width <= bm.height && rotationAngle != 90f && rotationAngle != 270f) { // portrait
                                    // For 3000x4000 with a 180 degree tag, nh is 1920 and nw 1440;
                                    // coerceAtMost keeps images smaller than MAX_IMAGE_DIMENSION
                                    // at their own size.
                                    nh = MAX_IMAGE_DIMENSION.coerceAtMost(h)
                                    nw = (nh * (w.toFloat() / h.toFloat())).toInt()
                                } else { // landscape
                                    // For 4000x3000 with a 90 degree tag, nw is 1920 and nh 1440,
                                    // a uniform scale of 0.48, and after the turn the file is
                                    // 1440x1920.
                                    nw = MAX_IMAGE_DIMENSION.coerceAtMost(w)
                                    nh = (nw * (h.toFloat() / w.toFloat())).toInt()
                                }
                                val matrix = Matrix()
                                // The scale is applied first and the rotation after it, and
                                // createBitmap over the full source area applies both in one pass.
                                matrix.setScale(nw.toFloat() / w.toFloat(), nh.toFloat() / h.toFloat())
                                matrix.postRotate(rotationAngle)
                                // OPTIONAL - IN THIS EXAMPLE, THE AREA SHRINK REGION HAS BEEN SPECIFIED FROM THE ENTIRE IMAGES.
                                // IF YOU NEED, YOU CAN JUST PASS int x AND int y ACCORDING TO YOUR REQUIREMENT
                                val rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, false)
                                FileOutputStream(outFile).use { out ->
                                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                                }
                            }
                        } else {
                            // Videos are streamed byte for byte only when copy is true; a camera
                            // video is already in place and is emitted unchanged.
                            if (copy) {
                                FileOutputStream(outFile).use { out ->
                                    activity!!.contentResolver.openInputStream(uri)!!.use {
                                        it.copyTo(out)
                                    }
                                }
                            }
                        }
                        // One file is emitted, then completion; any exception becomes onError for
                        // the subscriber.
                        emitter?.onNext(outFile)
                        emitter?.onCompleted()
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        emitter?.onError(exception)
                    }
                }, Emitter.BackpressureMode.NONE)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .onError {
                    it.printStackTrace()
                }
    }



    /**
     * On Android 13 and later this always reports true, so initiateFilePicker never asks for the
     * legacy permission there.
     */
    private fun checkReadExtStoragePermission(): Boolean {
        return if ((ContextCompat.checkSelfPermission(applicationContext!!,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            false
        }
    }

    /**
     * Same rule for the write permission, used by copyFileFromUri.
     */
    private fun checkWriteExtStoragePermission(): Boolean {
        return if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            false
        }
    }

    private fun askReadExtStoragePermission() {
        // Below Android 6 permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_READ_EXTERNAL_STORAGE)
        }
    }

    private fun askWriteExtStoragePermission() {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE)
    }

    private fun browseFiles() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // The type is the first allowed MIME type while EXTRA_MIME_TYPES passes the whole list, so
        // the chooser can offer every allowed type.
        intent.type = FileUtil.FILEPICKER_ALLOWED_MIMETYPES[0]
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Multiple selection comes back in ClipData, which the RESULT_FILEPICKER branch caps and
        // flags.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, FileUtil.FILEPICKER_ALLOWED_MIMETYPES)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val chooser = Intent.createChooser(intent, "Choose a file")
        startActivityForResult(chooser, RESULT_FILEPICKER)
    }

    /**
     * Entry point for document picks; when permission has to be asked first, the grant in
     * onRequestPermissionsResult opens the chooser.
     */
    fun initiateFilePicker() {
        if (!checkReadExtStoragePermission()) {
            askReadExtStoragePermission()
        } else {
            browseFiles()
        }
    }

    /**
     * Copies a document into the root of the app's external files directory under its display
     * name. When write permission is missing, it asks for it and returns null.
     */
    @SuppressLint("CheckResult")
    private fun copyFileFromUri(uri: Uri): rx.Observable<File>? {
        if (checkWriteExtStoragePermission()) {
            val currentFileName = FileUtil.getFileNameFromUri(uri, applicationContext!!) ?: ""

            val outFile = File(applicationContext!!.getExternalFilesDir(null)?.absolutePath!!, currentFileName.encodeUTF8())
            return rx.Observable
                    .create<File>({ emitter ->
                        try {
                            // append is false, so picking a document with the same name again
                            // replaces the earlier copy.
                            FileOutputStream(outFile, false).use { output ->
                                applicationContext?.contentResolver?.openInputStream(uri)?.copyTo(output)
                            }
                            emitter?.onNext(outFile)
                            emitter?.onCompleted()
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                            emitter?.onError(exception)
                        }
                    }, Emitter.BackpressureMode.NONE)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onError {
                        it.printStackTrace()
                    }
        } else {
            // Rationale handling mirrors pickWithPermission: a Snackbar whose OK action sends the
            // permission request again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE)
            } else {
                Snackbar.make(view!!, "Could not pick a file", Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok) { requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) }
                        .show()
            }
        }
        // Null tells callers that no copy was started; their ?. chains then do nothing.
        return null
    }

}
