/*
 * Gson adapter factory that picks a custom adapter by the requested raw type. Two date wrapper
 * types become strings through the format object held on each wrapper class. ReportField and
 * POSTReportField objects are written through Gson's own adapter, but with null fields kept. Unit
 * is neither read nor written. Any other type gets null, so Gson falls through to its other
 * factories.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.ReportField
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class TypeAdapters : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Matching uses raw class equality, so subclasses of these types are not caught here.
        if (type.rawType == DateOnlyDate::class.java) {
            @Suppress("UNCHECKED_CAST")
            return DateOnlyTypeAdapter() as TypeAdapter<T>
        } else if (type.rawType == ISO8601Date::class.java) {
            @Suppress("UNCHECKED_CAST")
            return ISO8601DateTypeAdapter() as TypeAdapter<T>
        } else if (type.rawType == ReportField::class.java) {
            // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise
            // use. Calling gson.getAdapter for the same type would return this factory's adapter
            // again and recurse.
            val delegatedAdapter: TypeAdapter<T> = gson.getDelegateAdapter(this, type)
            val elementAdapter: TypeAdapter<JsonElement> = gson.getAdapter(JsonElement::class.java)
            return NullSerializingTypeAdapter(delegatedAdapter, elementAdapter)
        } else if (type.rawType == POSTReportField::class.java) {
            val delegatedAdapter: TypeAdapter<T> = gson.getDelegateAdapter(this, type)
            val elementAdapter: TypeAdapter<JsonElement> = gson.getAdapter(JsonElement::class.java)
            return NullSerializingTypeAdapter(delegatedAdapter, elementAdapter)
        } else if (type.rawType == Unit::class.java) {
            @Suppress("UNCHECKED_CAST")
            return IgnoreTypeAdapter(Unit) as TypeAdapter<T>
        }

        // Returning null declines the type, leaving it to the remaining factories.
        return null
    }

    /**
     * A JSON null maps to a Kotlin null in both directions. Any other value is the string produced
     * or parsed by DateOnlyDate.dateFormat.
     */
    class DateOnlyTypeAdapter : TypeAdapter<DateOnlyDate>() {
        override fun write(out: JsonWriter, value: DateOnlyDate?) {
            if (value == null) {
                out.nullValue()
            } else {
                out.value(DateOnlyDate.dateFormat.format(value))
            }
        }

        override fun read(reader: JsonReader): DateOnlyDate? {
            return if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
                null
            } else {
                DateOnlyDate(DateOnlyDate.dateFormat.parse(reader.nextString()))
            }
        }
    }

    class ISO8601DateTypeAdapter : TypeAdapter<ISO8601Date>() {
        override fun write(out: JsonWriter, value: ISO8601Date?) {
            if (value == null) {
                out.nullValue()
            } else {
                out.value(ISO8601Date.dateFormat.format(value))
            }
        }

        override fun read(reader: JsonReader): ISO8601Date? {
            return if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
                null
            } else {
                // Every Z in the text becomes +0000, so a UTC time such as 12:00:00Z reaches the
                // parser as 12:00:00+0000, a numeric offset.
                ISO8601Date(ISO8601Date.dateFormat.parse(reader.nextString().replace("Z", "+0000")))
            }
        }
    }

    class NullSerializingTypeAdapter<T>(
        val delegatedAdapter: TypeAdapter<T>,
        val eleemntAdapter: TypeAdapter<JsonElement>
    ) : TypeAdapter<T>() {
        override fun write(out: JsonWriter, value: T) {
            // The delegate's JSON tree must be a JsonObject, or this cast throws.
            val objs = delegatedAdapter.toJsonTree(value) as JsonObject
            val oldSerializeNulls = out.serializeNulls
            // serializeNulls is forced on only while this one object is written, so its null
            // fields come out as explicit nulls. The old setting is then restored, so surrounding
            // values keep the writer's own behaviour.
            out.serializeNulls = true
            eleemntAdapter.write(out, objs)
            out.serializeNulls = oldSerializeNulls
        }

        /**
         * Reading needs no special null handling and goes straight to the delegate.
         */
        override fun read(`in`: JsonReader?): T {
            return delegatedAdapter.read(`in`)
        }
    }

    /**
     * read hands back the stored value without touching the reader, and write emits nothing.
     */
    class IgnoreTypeAdapter<T>(val returnValue : T) : TypeAdapter<T> () {
        override fun read(`in`: JsonReader?): T {
            return returnValue
        }

        override fun write(out: JsonWriter?, value: T) {
        }
    }
}
