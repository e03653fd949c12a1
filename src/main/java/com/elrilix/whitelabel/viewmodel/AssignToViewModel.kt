/*
 * Builds the searchable list of people a record can be assigned to by merging active employees
 * from the database with the device's email contacts. The merged list, sorted by name, feeds
 * unfilteredListData from construction until destroy. Device contacts join only after
 * onContactsPermissionGranted runs its query, and onActivated asks the sync manager to fetch
 * employees.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.ContentResolver
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.EmployeeTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.JvmBundle
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class AssignToViewModel(bundle: JvmBundle) : SearchableListViewModel<Contact>("Assign To", bundle) {
    @Inject
    lateinit var contentResolver: ContentResolver
    @Inject
    lateinit var syncManager: SyncManager
    @Inject
    lateinit var db: StorIOSQLite

    /**
     * Carries the device contact list from onContactsPermissionGranted into the combined stream,
     * where each new list replaces the one before it.
     */
    private val localContactsObservable = PublishSubject.create<List<Contact>>()
    init {
        // Injection must happen before the query below reads db.
        DaggerService.getAppComponent().inject(this)

        // Contacts start as an empty list so employees show at once; local contacts are added
        // once contacts permission is granted and the query finishes.
        Observable.combineLatest(
                db.getListAsObservable(Employee::class.java, EmployeeTable.ACTIVE_QUERY)
                        .subscribeOn(Schedulers.io())
                        .map { it.map { Contact(it.name, it.email) } },
                localContactsObservable.startWith(emptyList<Contact>()),
                { employees, contacts -> (employees + contacts).sortedBy { it.name } }
        )
                .takeUntil(instanceDestroyedSubject)
                .bindTo(unfilteredListData)
    }

    fun onContactsPermissionGranted() {
        // Runs the contacts query on an io thread. Any error is ignored, which leaves the contact
        // list as it was.
        observableFromBlock<List<Contact>> {
            // We already have permissions, grab the list of contacts
            contentResolver.query(Email.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Email.DATA1), null, null, null).use { cursor ->
                var contacts = mutableListOf<Contact>()

                while (cursor!!.moveToNext()) {
                    val name = cursor.stringOrNull(Phone.DISPLAY_NAME)
                    val email = cursor.stringOrNull(Email.DATA1)

                    // Rows that lack a display name or an email are skipped, so every added
                    // contact has both.
                    if (name != null && email != null) {
                        contacts.add(Contact(name, email))
                    }
                }

                // The whole list is emitted once, after the cursor has been read to the end,
                // inside use so the cursor is closed afterward.
                it.onNext(contacts)
            }
            it.onCompleted()
        }.subscribeOn(Schedulers.io())
                .subscribe({ localContactsObservable.onNext(it) }, { })
    }

    override fun onActivated() {
        super.onActivated()

        syncManager.fetchEmployees()
    }

    override val searchPlaceholder = "Search Usernames"

    /**
     * Matches when the search text appears anywhere in the name or the email, ignoring case. For
     * example, "smi" matches a contact named Jane Smith.
     */
    override val searchFilter: (Contact, String) -> Boolean = { value, search ->
        value.name.contains(search, true) || value.email.contains(search, true)
    }

    override fun dataToString(data: Contact): String {
        return "${data.name} (${data.email})"
    }

    companion object {
        fun create() = AssignToViewModel(JvmBundle())
    }
}
