/*
 * Backs a screen that creates or edits one lesson, with its type, category, priority, description
 * and attached images. The constructor injects dependencies, loads an existing lesson and its
 * non-deleted images by id, and subscribes to the sync graph to track whether that lesson still
 * has pending synchronizations. Views bind to the Variable fields. saveCommand checks them, then
 * writes the lesson, then new images, then image deletions, in that order, and finally updates the
 * sync root. saveState and restoreState carry the form fields, unsaved image filenames and deleted
 * image ids across recreation, and restoreState relies on init having already loaded the stored
 * images.
 */
package com.elrilix.whitelabel.viewmodel

import android.view.View
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.LessonCategory
import com.elrilix.whitelabel.model.LessonType
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.ActiveScreen
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.LocationService
import com.elrilix.whitelabel.util.ShareManager
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.ViewCommand
import com.elrilix.whitelabel.util.uniqueClientKey
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.put.PutResults
import javax.inject.Inject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LessonViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    companion object {
        const val TAG = "LessonViewModel"

        /**
         * Holds the lesson id that create stores and init reads; a null id means a new lesson is
         * being created.
         */
        const val KEY_LESSON_ID = "$TAG.lessonId"

        /**
         * These keys are used only by saveState and restoreState; type and category are stored as
         * their dbValue strings.
         */
        const val KEY_TYPE = "$TAG.type"
        const val KEY_CATEGORY = "$TAG.category"
        const val KEY_PRIORITY = "$TAG.priority"
        const val KEY_DESCRIPTION = "$TAG.description"
        const val KEY_UNSAVED_IMAGE_FILENAMES = "$TAG.unsavedImageFilenames"
        const val KEY_DELETED_IMAGE_IDS = "$TAG.deletedImageIds"

        /**
         * With the default null id the instance starts with no lesson, so saved is false and title
         * shows the create text.
         */
        fun create(lessonId: Long? = null): LessonViewModel {
            return LessonViewModel(JvmBundle()
                    .put(KEY_LESSON_ID, lessonId))
        }
    }

    /**
     * The lateinit fields are filled by DaggerService in init before anything reads them, and the
     * Variable initializers above do not touch them.
     */
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var locationService: LocationService
    @Inject lateinit var syncHelper: SyncHelper
    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var shareManager: ShareManager
    @Inject lateinit var analytics: Analytics
    @Inject lateinit var config: Config

    val types: Array<LessonType> = LessonType.values()
    val categories: Array<LessonCategory> = LessonCategory.values()
    /**
     * Priorities run from 1 to 10 inclusive, ten choices in all.
     */
    val priorities: List<Int> = (1..10).toList()

    /**
     * A null value means nothing has been chosen yet; saveCommand rejects it with the matching
     * NotEntered exception.
     */
    val type: Variable<LessonType?> = Variable(null)
    val category: Variable<LessonCategory?> = Variable(null)
    val priority: Variable<Int?> = Variable(null)
    val description: Variable<String> = Variable("")
    /**
     * Entries whose _id is null are not in the database yet, and saveCommand inserts only those.
     */
    val images: Variable<List<Image>> = Variable(emptyList())
    /**
     * onImageRemoved adds only stored images (non-null _id) here, and saveCommand rewrites them
     * with isDeleted set.
     */
    val deletedImages: Variable<List<Image>> = Variable(emptyList())

    /**
     * Starts true and is then driven by checkLessonSyncStatus.
     */
    val lessonSynchStatus = Variable(true)

    /**
     * The analytics event fires when the command runs, but the database writes happen only when
     * the returned observable is subscribed.
     */
    val saveCommand: ViewCommand<PutResults<Image>> = ViewCommand { _: View ->

        analytics.eventTapFinishedNewLesson()

        // Each source reads the current value once with take(1). A missing field becomes an error
        // that ends the chain before any write, which is why the casts in the combiner hold.
        val verification = Observable.zip(
                type.asObservable().take(1)
                        .flatMap { if (it == null) Observable.error<Any?>(TypeNotEnteredException()) else Observable.just(it) },
                category.asObservable().take(1)
                        .flatMap { if (it == null) Observable.error<Any?>(CategoryNotEnteredException()) else Observable.just(it) },
                priority.asObservable().take(1)
                        .flatMap { if (it == null) Observable.error<Any?>(PriorityNotEnteredException()) else Observable.just(it) },
                description.asObservable().take(1)
                        .flatMap { if (!it.isNotEmpty()) Observable.error<Any?>(DescriptionNotEnteredException()) else Observable.just(it) },
                { type, category, priority, description -> VerifyModel(type as LessonType, category as LessonCategory, priority as Int, description as String) }
        )

        // An already loaded or saved lesson is copied with the new fields and a fresh dirtyAt.
        // Otherwise a temporary lesson is built, with location fields left null when there is no
        // current fix.
        val lessonSave = verification.flatMap { (type, category, priority, description) ->
            val model = lesson?.copy(
                    dirtyAt = System.currentTimeMillis(),
                    type = type,
                    category = category,
                    priority = priority,
                    description = description
            ) ?: run {
                val location = locationService.currentLocation.value
                Lesson(
                        _id = null,
                        id = null,
                        dirtyAt = System.currentTimeMillis(),
                        updatedAt = null,
                        temporary = true,
                        isActive = true,
                        isDeleted = false,
                        type = type,
                        category = category,
                        priority = priority,
                        description = description,
                        lat = location?.latitude,
                        lng = location?.longitude,
                        locationRadius = location?.accuracy?.toDouble(),
                        locationAge = location?.age(),
                        clientObjectKey = uniqueClientKey())
            }

            // The model is stored before the put finishes, so a second save takes the copy path
            // instead of creating another lesson.
            lesson = model

            // The step emits the model rather than the put result, so the image step receives the
            // lesson.
            dbMetadata.putAsObservable(model).map { model }
        }

        // Only unsaved images are inserted, each stamped with dirtyAt and the lesson's _id as
        // ownerId.
        val imagesSave = lessonSave.flatMap { model ->
            val newImages = images.value
                    .filter { it._id == null }
                    .map { it.copy(
                            dirtyAt = System.currentTimeMillis(),
                            ownerId = model._id
                    )}
            // Swaps the inserted entries for copies carrying their insertedId so a repeat save
            // does not insert them again. For example, [A(_id 5), B(_id null)] becomes [A, B(_id =
            // new id)], with stored images placed first.
            dbMetadata.putListAsObservable(newImages)
                    .doOnNext { results ->
                        images.value = images.value.filter { it._id != null } + newImages.map { image ->
                            results.results()[image]?.insertedId()?.let { image.copy(_id = it) } ?: image
                        }
                    }
        }

        // Runs only after the image inserts have emitted. Its PutResults are what the command
        // emits.
        val deletedImagesSave = imagesSave.flatMap {
            dbMetadata.putListAsObservable(deletedImages.value
                    .filter { it._id != null }
                    .map { it.copy(
                            dirtyAt = System.currentTimeMillis(),
                            isDeleted = true
                    )})
        }

        // Updates the sync root after the deletions are written. The whole chain runs on a new
        // thread and delivers results on the main thread.
        deletedImagesSave
                .doOnNext { updateSyncField() }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Stays null for a new lesson until saveCommand assigns it.
     */
    private var lesson: Lesson?
    val saved: Boolean

    /**
     * Injection has to come first because the loading below uses db. If no row matches the id, the
     * !! throws.
     */
    init {
        DaggerService.appComponent.inject(this)

        lesson = bundle.long(KEY_LESSON_ID)?.let { lessonId ->
            db.getBlocking(Lesson::class.java, LessonTable.idQuery(lessonId))!!.also {
                type.value = it.type
                category.value = it.category
                priority.value = it.priority
                description.value = it.description

                // Loads the lesson's images without the deleted ones.
                images.value = db.getListBlocking(Image::class.java, ImageTable.ownerQueryIgnoreDeleted(ImageOwnerType.LESSON, lessonId)).toMutableList()
            }
        }

        // Set once here, so it stays false even after a new lesson is saved.
        saved = this.lesson != null

        // Runs after lesson is set so that matchesLesson compares against it.
        checkLessonSyncStatus()
    }

    override val title: String get() = if (lesson != null) config.lessonsLearnedDisplay else config.createLessonsLearnedDisplay

    /**
     * Returns 10 when there is no lesson, and -2 when the lesson is temporary with no images. It
     * returns 11 or 12 while any image is still dirty (11 if the lesson has no server id), and -1
     * when the lesson can be shared.
     */
    fun getCurrentLessonStatusBeforeEmailing(): Int {
        when {
            lesson == null -> {
                return 10 //no lesson has been saved
            }
            else -> {
                val currentLesson = lesson!!.copy()
                // Queries images by the lesson's local _id or its external id.
                val listOfImages = db.getListBlocking(Image::class.java, ImageTable.idOrExternalIdQuery(currentLesson._id, currentLesson.id))

                if (currentLesson.temporary && listOfImages.isEmpty()) {
                    return -2
                }

                // Any image with a non-null dirtyAt counts as not yet uploaded.
                val dirtyImage = listOfImages.firstOrNull { it.dirtyAt != null }

                when {
                    dirtyImage != null -> {
                        return if (currentLesson.id == null) 11 else 12 //wait for images to be uploaded
                    }
                    else -> {
                        return -1 //current lesson is OK to be shared
                    }
                }
            }
        }
    }

    private fun updateSyncField() {
        lesson?.let { syncHelper.updateRootObject(it) }
    }

    /**
     * Matches only LESSON synchronizations, first by local _id and then by external id; a lesson
     * with neither id never matches.
     */
    private fun matchesLesson(synchronization: Synchronization): Boolean {
        if (synchronization.type != SynchronizationType.LESSON) {
            return false
        } else {
            if (lesson?._id != null && synchronization.localId == lesson?._id) {
                return true
            } else {
                lesson?.id?.let { return synchronization.externalId == it }
            }
        }
        return false
    }

    /**
     * Graph updates are dropped when the background map falls behind, and the subscription ends
     * when the instance is destroyed. An empty graph maps to true.
     */
    private fun checkLessonSyncStatus() {
        syncHelper.rootSyncGraph.onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io()) //executes map in background thread
                .map { it.none({ matchesLesson(it) }) } //true when no pending synchronization belongs to this lesson
                .bindTo(lessonSynchStatus)
    }

    /**
     * Only unsaved images with a filename are kept, because stored images are reloaded from the
     * database by init.
     */
    override fun saveState(): JvmBundle {
        return super.saveState()
                .put(KEY_TYPE, type.value?.dbValue)
                .put(KEY_CATEGORY, category.value?.dbValue)
                .put(KEY_PRIORITY, priority.value)
                .put(KEY_DESCRIPTION, description.value)
                .putStringList(KEY_UNSAVED_IMAGE_FILENAMES, images.value
                        .filter { it._id == null && it.filename != null }
                        .map { it.filename!! }
                )
                .putLongList(KEY_DELETED_IMAGE_IDS, deletedImages.value
                        .map { it._id!! }
                )
    }

    /**
     * The images loaded in init are split again into deleted and kept. Both list keys are read
     * with !!, so the bundle must come from saveState.
     */
    override fun restoreState(bundle: JvmBundle) {
        super.restoreState(bundle)

        type.value = bundle.string(KEY_TYPE)?.let { LessonType.fromDbValue(it) }
        category.value = bundle.string(KEY_CATEGORY)?.let { LessonCategory.fromDbValue(it) }
        priority.value = bundle.int(KEY_PRIORITY)
        description.value = bundle.string(KEY_DESCRIPTION, "")

        // For example, loaded ids [1, 2, 3] with saved deleted ids [2] give deletedImages [2] and
        // images [1, 3].
        deletedImages.value = images.value.filter { image -> bundle.longList(KEY_DELETED_IMAGE_IDS)!!.contains(image._id) }
        images.value = images.value.filter { image -> !bundle.longList(KEY_DELETED_IMAGE_IDS)!!.contains(image._id) }

        // Each unsaved image is rebuilt from its filename with a new dirtyAt and the current
        // location; user is left null, unlike in onImageAdded.
        bundle.stringList(KEY_UNSAVED_IMAGE_FILENAMES)!!.forEach { filename ->
            val currentLocation = locationService.currentLocation.value
            val newImage = Image(
                    _id = null,
                    id = null,
                    dirtyAt = System.currentTimeMillis(),
                    isVisible = true,
                    user = null,
                    externalContact = null,
                    url = null,
                    uploadedAt = null,
                    filename = filename,
                    ownerId = lesson?._id,
                    ownerType = ImageOwnerType.LESSON,
                    lat = currentLocation?.latitude,
                    lng = currentLocation?.longitude,
                    locationRadius = currentLocation?.accuracy?.toDouble(),
                    locationAge = currentLocation?.age(),
                    isDeleted = false
            )

            images.value = images.value + newImage
        }
    }

    /**
     * Location tracking and the sync manager's active screen stay on only while the screen is
     * active, and onDeactivated reverses both.
     */
    override fun onActivated() {
        super.onActivated()

        locationService.start()
        syncManager.setActiveScreen(ActiveScreen.LESSON)
    }

    override fun onDeactivated() {
        super.onDeactivated()

        syncManager.clearActiveScreen()
        locationService.stop()
    }

    fun restartLocationService() {
        locationService.stop()
        locationService.start()
    }

    /**
     * The new image is unsaved (_id null), and its ownerId is null until the lesson has a local
     * id. It requires a signed-in user, because each author field is read with !!.
     */
    fun onImageAdded(filename: String) {
        val location = locationService.currentLocation.value

        images.value += Image(
                _id = null,
                id = null,
                dirtyAt = System.currentTimeMillis(),
                isVisible = true,
                externalContact = null,
                url = null,
                user = Author(
                        id = syncManager.accountManager.user!!.id,
                        userName = syncManager.accountManager.user!!.username,
                        firstName = syncManager.accountManager.user!!.firstName,
                        lastName = syncManager.accountManager.user!!.lastName,
                        companyName = syncManager.accountManager.user!!.companyName
                ),
                filename = filename,
                ownerId = lesson?._id,
                ownerType = ImageOwnerType.LESSON,
                lat = location?.latitude,
                lng = location?.longitude,
                locationRadius = location?.accuracy?.toDouble(),
                locationAge = location?.age(),
                uploadedAt = ISO8601Date(System.currentTimeMillis()),
                isDeleted = false
        )
    }

    /**
     * Unsaved images are simply dropped. The minus removes the first equal element from images.
     */
    fun onImageRemoved(image: Image) {
        if (image._id != null) {
            deletedImages.value += image
        }
        images.value = images.value - image
    }

    /**
     * Pushes an email intent whose body holds the share URL for the current lesson, which may
     * still be null.
     */
    fun sendLessonEmail() {
        intents.onNext(emailIntentMessage(
                "Here's a lesson.",
                "Lesson URL: ${shareManager.shareURL(lesson)}"))

    }

    /**
     * saveCommand builds this from the checked fields and destructures it when building the
     * lesson.
     */
    data class VerifyModel(
            val type: LessonType,
            val category: LessonCategory,
            val priority: Int,
            val description: String
    )
}
