/*
 * Provides null-tolerant readers that pull typed values out of a Cursor by a Column's name, plus
 * matching ContentValues writers and StorIO put/get/delete shortcuts. The writers and readers
 * share one storage format: dates are stored as epoch milliseconds, lists as comma-joined text and
 * objects as Gson JSON, so each reader parses back what its writer stored. The OrNull readers turn
 * SQL NULL and any exception into null, and the plain readers force that result with !!. The
 * StorIO helpers either run a builder chain blocking or return an rx Observable, and are also
 * offered with the database as first argument or with the class as a reified type argument.
 */
package com.elrilix.whitelabel.extensions

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.db.Column
import com.elrilix.whitelabel.model.ISO8601Date
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.delete.DeleteResult
import com.pushtorefresh.storio.sqlite.operations.delete.DeleteResults
import com.pushtorefresh.storio.sqlite.operations.delete.PreparedDelete
import com.pushtorefresh.storio.sqlite.operations.delete.PreparedDeleteObject
import com.pushtorefresh.storio.sqlite.operations.get.PreparedGet
import com.pushtorefresh.storio.sqlite.operations.get.PreparedGetObject
import com.pushtorefresh.storio.sqlite.operations.put.PreparedPut
import com.pushtorefresh.storio.sqlite.operations.put.PreparedPutObject
import com.pushtorefresh.storio.sqlite.operations.put.PutResult
import com.pushtorefresh.storio.sqlite.operations.put.PutResults
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio.sqlite.queries.Query
import java.lang.reflect.Type
import java.util.Date
import rx.Observable
import rx.lang.kotlin.onError

/**
 * Resolves the column by its name, so any Column that shares a name with a cursor column matches
 * it.
 */
fun Cursor.isNull(column: Column): Boolean {
    return isNull(column.name)
}

/**
 * getColumnIndex returns -1 for a column the cursor lacks; the OrNull readers below catch whatever
 * that leads to.
 */
fun Cursor.isNull(columnName: String): Boolean {
    return isNull(getColumnIndex(columnName))
}

/**
 * intOrNull never throws, so this gives true only for a stored 1; SQL NULL, 0 or any other integer
 * such as 2 all give false, and the column is read twice.
 */
fun Cursor.booleanOrNull(column: Column): Boolean? {
    return try {
        intOrNull(column) != null && intOrNull(column) == 1
    } catch (ex: Exception) {
        null
    }
}

/**
 * Yields null both for SQL NULL and for any read failure, such as a missing column, so callers
 * cannot tell the two apart.
 */
fun Cursor.intOrNull(column: Column): Int? {
    return try {
        if (isNull(column)) {
            null
        } else {
            getInt(getColumnIndex(column.name))
        }
    } catch (ex: Exception) {
        null
    }
}

fun Cursor.longOrNull(column: Column): Long? {
    return try {
        if (isNull(column)) {
            null
        } else {
            getLong(getColumnIndex(column.name))
        }
    } catch (ex: Exception) {
        null
    }
}

fun Cursor.doubleOrNull(column: Column): Double? {
    return try {
        if (isNull(column)) {
            null
        } else {
            getDouble(getColumnIndex(column.name))
        }
    } catch (ex: Exception) {
        null
    }
}

/**
 * Unlike the numeric readers, this prints the stack trace of a failed read before returning null.
 */
fun Cursor.stringOrNull(column: Column): String? {
    return try {
        if (isNull(column)) {
            null
        } else {
            getString(getColumnIndex(column.name))
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}

fun Cursor.validStringOrNull(column: Column): String? {
    return try {
        if (isNull(column)) {
            null
        } else {
            // Strips backslash, slash, colon, asterisk, question mark, hash, percent, both quote
            // marks, period, angle brackets, pipe and space, so "my file.txt" becomes "myfiletxt".
            val regex = Regex("[\\\\/:*?#%\"'.<>| ]")
            regex.replace(getString(getColumnIndex(column.name)), "")
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}

/**
 * Same as the Column overload but looks up a raw name and does not print the failure.
 */
fun Cursor.stringOrNull(columnName: String): String? {
    return try {
        if (isNull(columnName)) {
            null
        } else {
            getString(getColumnIndex(columnName))
        }
    } catch (ex: Exception) {
        null
    }
}

/**
 * Builds a new Gson per call; a NULL column passes null to fromJson, which returns null, and
 * malformed JSON is caught and gives null too.
 */
fun <T: Any> Cursor.jsonOrNull(column: Column, type: Type): T? {
    return try {
        GsonBuilder().create().fromJson(stringOrNull(column), type)
    } catch (ex: Exception) {
        return null
    }
}

/**
 * Same result as booleanOrNull without its try, since intOrNull already absorbs errors.
 */
fun Cursor.booleanSafe(column: Column): Boolean {
    return intOrNull(column) != null && intOrNull(column) == 1
}

/**
 * Throws on SQL NULL or a missing column because the null from intOrNull is forced with !!.
 */
fun Cursor.boolean(column: Column): Boolean {
    return intOrNull(column)!! == 1
}

fun Cursor.int(column: Column): Int {
    return intOrNull(column)!!
}

fun Cursor.long(column: Column): Long {
    return longOrNull(column)!!
}

/**
 * Underscore names only delegate to the plain readers.
 */
fun Cursor.boolean_(column: Column): Boolean = boolean(column)

fun Cursor.int_(column: Column): Int = int(column)

fun Cursor.long_(column: Column): Long = long(column)

fun Cursor.double(column: Column): Double {
    return doubleOrNull(column)!!
}

fun Cursor.string(column: Column): String {
    return stringOrNull(column)!!
}

fun Cursor.validString(column: Column): String {
    return validStringOrNull(column)!!
}

/**
 * Wraps the stored long in ISO8601Date; a NULL column gives null rather than throwing.
 */
fun Cursor.iso8601(column: Column): ISO8601Date? {
    return longOrNull(column)?.let { ISO8601Date(it) }
}

/**
 * Reads the epoch milliseconds that put(Column, Date) writes from Date.time.
 */
fun Cursor.date(column: Column): Date? {
    return longOrNull(column)?.let { Date(it) }
}

/**
 * "1,2,3" gives [1, 2, 3], an empty string gives an empty list and NULL gives null; an entry such
 * as " 2" or an empty one in "1,,2" makes toLong throw, and nothing here catches it.
 */
fun Cursor.longList(column: Column): List<Long>? {
    return stringOrNull(column)?.let {
        if (it.isEmpty()) {
            emptyList<Long>()
        } else {
            it.splitToSequence(",").map { num -> num.toLong() }.toList()
        }
    }
}

/**
 * Splits without unescaping, so a value that contained a comma when written by putStringList comes
 * back as two entries.
 */
fun Cursor.stringList(column: Column): List<String>? {
    return stringOrNull(column)?.let {
        if (it.isEmpty()) {
            emptyList()
        } else {
            it.splitToSequence(",").toList()
        }
    }
}

/**
 * Throws when the column is NULL or unreadable, because fromJson then returns null and !! rejects
 * it.
 */
fun <T: Any> Cursor.json(column: Column, cls: Class<T>): T {
    return GsonBuilder().create().fromJson(stringOrNull(column), cls)!!
}

fun <T: Any> Cursor.json(column: Column, type: Type): T {
    return GsonBuilder().create().fromJson<T>(stringOrNull(column), type)!!
}

/**
 * Each put overload forwards to ContentValues under column.name; a null value is stored as SQL
 * NULL.
 */
fun ContentValues.put(column: Column, value: String?) {
    put(column.name, value)
}

fun ContentValues.put(column: Column, value: Boolean?) {
    put(column.name, value)
}

fun ContentValues.put(column: Column, value: Int?) {
    put(column.name, value)
}

fun ContentValues.put(column: Column, value: Float?) {
    put(column.name, value)
}

fun ContentValues.put(column: Column, value: Long?) {
    put(column.name, value)
}

/**
 * Stores epoch milliseconds, the form date and iso8601 read back.
 */
fun ContentValues.put(column: Column, value: Date?) {
    put(column.name, value?.time)
}

fun ContentValues.put(column: Column, value: Double?) {
    put(column.name, value)
}

fun ContentValues.put(column: Column, value: Byte?) {
    put(column.name, value)
}

fun ContentValues.put(column: Column, value: Short?) {
    put(column.name, value)
}

fun ContentValues.put(column: Column, value: ByteArray?) {
    put(column.name, value)
}

/**
 * An empty list is stored as "" and read back by longList as an empty list, while a null list is
 * stored as NULL and read back as null.
 */
fun ContentValues.put(column: Column, value: List<Long>?) {
    put(column.name, value?.joinToString(","))
}

/**
 * Needs its own name because List<String> and List<Long> erase to the same JVM signature as the
 * put overload above.
 */
fun ContentValues.putStringList(column: Column, value: List<String>?) {
    put(column.name, value?.joinToString(","))
}

fun ContentValues.putNull(column: Column) {
    putNull(column.name)
}

fun ContentValues.putOrNull(column: Column, value: String?) {
    if (value != null) {
        put(column.name, value)
    } else {
        putNull(column.name)
    }
}

/**
 * Gson serializes a null value as the text "null", so the column is never SQL NULL; json readers
 * parse that text back to null.
 */
fun ContentValues.putJson(column: Column, value: Any?) {
    put(column.name, GsonBuilder().create().toJson(value))
}

// StorIO extension functions

inline fun <reified T: Any> genericType(): Type {
    // The anonymous TypeToken subclass keeps the full generic type, e.g. genericType<List<Long>>()
    // for jsonOrNull or json.
    return object : TypeToken<T>() {}.type
}

/**
 * Wraps the builder's object method, whose name is a Kotlin keyword and needs backticks.
 */
fun <T: Any> PreparedGet.Builder.obj(type: Class<T>): PreparedGetObject.Builder<T> {
    return this.`object`(type)
}

fun <T: Any> PreparedPut.Builder.obj(obj: T): PreparedPutObject.Builder<T> {
    return this.`object`(obj)
}

fun <T: Any> PreparedDelete.Builder.obj(obj: T): PreparedDeleteObject.Builder<T> {
    return this.`object`(obj)
}

fun StorIOSQLite.putBlocking(obj: Any): PutResult {
    return this.put().obj(obj).prepare().executeAsBlocking()
}

/**
 * onError prints the stack trace of an error from the put observable.
 */
fun StorIOSQLite.putAsObservable(obj: Any): Observable<PutResult> {
    return this.put().obj(obj).prepare().asRxObservable().onError { it.printStackTrace() }
}

fun <T: Any> StorIOSQLite.putListBlocking(list: List<T>): PutResults<T> {
    return this.put().objects(list).prepare().executeAsBlocking()
}

fun <T: Any> StorIOSQLite.putListAsObservable(list: List<T>): Observable<PutResults<T>> {
    return this.put().objects(list).prepare().asRxObservable().onError { it.printStackTrace() }
}

fun <T: Any> StorIOSQLite.getBlocking(cls: Class<T>, query: Query): T? {
    return this.get().obj(cls).withQuery(query).prepare().executeAsBlocking()
}

fun <T: Any> StorIOSQLite.getListBlocking(cls: Class<T>, query: Query): List<T> {
    return this.get().listOfObjects(cls).withQuery(query).prepare().executeAsBlocking()
}

/**
 * Returns every result the get observable emits, not only the first.
 */
fun <T: Any> StorIOSQLite.getAsObservable(cls: Class<T>, query: Query): Observable<T> {
    return this.get().obj(cls).withQuery(query).prepare().asRxObservable()
            .onError { it.printStackTrace() }
}

/**
 * take(1) makes the observable complete after its first result.
 */
fun <T: Any> StorIOSQLite.getOneAsObservable(cls: Class<T>, query: Query): Observable<T> {
    return this.get().obj(cls).withQuery(query).prepare().asRxObservable()
            .take(1).onError { it.printStackTrace() }
}

fun <T: Any> StorIOSQLite.getListAsObservable(cls: Class<T>, query: Query): Observable<List<T>> {
    return this.get().listOfObjects(cls).withQuery(query).prepare().asRxObservable()
            .onError { it.printStackTrace() }
}

/**
 * Takes one result like getOneAsObservable but, unlike it, attaches no onError.
 */
fun <T: Any> StorIOSQLite.getOneListAsObservable(cls: Class<T>, query: Query): Observable<List<T>> {
    return this.get().listOfObjects(cls).withQuery(query).prepare().asRxObservable()
            .take(1)
}

fun StorIOSQLite.deleteBlocking(obj: Any): DeleteResult {
    return this.delete().obj(obj).prepare().executeAsBlocking()
}

fun StorIOSQLite.deleteBlocking(query: DeleteQuery): DeleteResult {
    return this.delete().byQuery(query).prepare().executeAsBlocking()
}

/**
 * Attaches no onError, unlike the put observables.
 */
fun <T: Any> StorIOSQLite.deleteListAsObservable(list: List<T>): Observable<DeleteResults<T>> {
    return this.delete().objects(list).prepare().asRxObservable()
}

// The same StorIO helpers called with the database as first argument

@JvmName("putBlockingIn")
fun putBlocking(db: StorIOSQLite, obj: Any): PutResult = db.putBlocking(obj)

/**
 * Each JvmName is needed because an extension compiles to a static method taking the receiver
 * first, which would otherwise have the same JVM signature as these functions.
 */
@JvmName("putAsObservableIn")
fun putAsObservable(db: StorIOSQLite, obj: Any): Observable<PutResult> = db.putAsObservable(obj)

@JvmName("putListBlockingIn")
fun <T: Any> putListBlocking(db: StorIOSQLite, list: List<T>): PutResults<T> = db.putListBlocking(list)

@JvmName("putListAsObservableIn")
fun <T: Any> putListAsObservable(db: StorIOSQLite, list: List<T>): Observable<PutResults<T>> = db.putListAsObservable(list)

/**
 * The class is taken as Class<in T> so that a class known only as a registry entry (see
 * ObjectMapping.ObjectMappingSet) can be read as any of its supertypes, e.g. DirtyStateDbModel.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("getBlockingIn")
fun <T: Any> getBlocking(db: StorIOSQLite, cls: Class<in T>, query: Query): T? = db.getBlocking(cls as Class<T>, query)

/**
 * The cast is not checked at runtime because of erasure, so a mismatch between T and the mapped
 * rows only fails where the caller uses the result.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("getListBlockingIn")
fun <T: Any> getListBlocking(db: StorIOSQLite, cls: Class<in T>, query: Query): List<T> = db.getListBlocking(cls as Class<T>, query)

@Suppress("UNCHECKED_CAST")
@JvmName("getListAsObservableIn")
fun <T: Any> getListAsObservable(db: StorIOSQLite, cls: Class<in T>, query: Query): Observable<List<T>> = db.getListAsObservable(cls as Class<T>, query)

@Suppress("UNCHECKED_CAST")
@JvmName("getOneListAsObservableIn")
fun <T: Any> getOneListAsObservable(db: StorIOSQLite, cls: Class<in T>, query: Query): Observable<List<T>> = db.getOneListAsObservable(cls as Class<T>, query)

// The same StorIO helpers with the class given as a type argument

inline fun <reified T: Any> StorIOSQLite.getBlocking(query: Query): T? = getBlocking(T::class.java, query)

/**
 * T::class.java selects the Class-taking extension overload, so reified calls share its query
 * path.
 */
inline fun <reified T: Any> StorIOSQLite.getListBlocking(query: Query): List<T> = getListBlocking(T::class.java, query)

/**
 * Like the explicit-class form, this completes after one list and has no onError.
 */
inline fun <reified T: Any> StorIOSQLite.getOneListAsObservable(query: Query): Observable<List<T>> = getOneListAsObservable(T::class.java, query)
