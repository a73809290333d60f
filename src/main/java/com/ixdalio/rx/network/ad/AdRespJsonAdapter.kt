/*
 * Converts between AdResp and JSON objects with the keys "list", "message" and "status" through
 * Moshi. fromJson reads each known key with a delegate adapter and records in a bit mask whether
 * "list" appeared. It then builds the object through a reflective constructor and assigns message
 * and status afterwards. toJson writes the three keys back in a fixed order. The constructor is
 * looked up on first use and cached for later calls.
 */
package com.ixdalio.rx.network.ad

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AdRespJsonAdapter(moshi: Moshi) : JsonAdapter<AdResp>() {
    /**
     * The order of these names sets the indexes selectName returns below: 0 for "list", 1 for
     * "message", 2 for "status".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("list", "message", "status")
    private val listOfAdModelAdapter: JsonAdapter<List<AdModel>> = moshi.adapter(Types.newParameterizedType(
            List::class.java, AdModel::class.java), setOf(), "adList")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "message")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, setOf(),
            "status")
    @Volatile
    private var constructorRef: Constructor<AdResp>? = null

    override fun fromJson(reader: JsonReader): AdResp {
        var adList: List<AdModel>? = null
        var message: String? = null
        var status: Int? = null
        reader.beginObject()
        // With all bits set, every defaulted constructor argument takes its default. Clearing bit
        // 0 passes the parsed list instead, so with "list" present the mask becomes -2, and
        // without it the mask stays -1.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys outside the three options are skipped together with their values, so
                    // extra fields in the response do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    adList = listOfAdModelAdapter.fromJson(reader)
                    if (adList == null) {
                        // A JSON null for "list" is rejected rather than replaced by the
                        // constructor default.
                        throw Util.unexpectedNull("adList", "list", reader)
                    }
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
                        "message", reader)
                2 -> status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "status", reader)
            }
        }
        reader.endObject()
        val localConstructor: Constructor<AdResp>? = this.constructorRef
        val constructor: Constructor<AdResp> = localConstructor ?:
        AdResp::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        val result: AdResp = constructor.newInstance(adList, mask0, null)
        // A key that is absent from the JSON leaves whatever value the constructed object already
        // holds.
        result.message = message ?: result.message
        result.status = status ?: result.status
        return result
    }

    override fun toJson(writer: JsonWriter, value: AdResp?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("list")
        listOfAdModelAdapter.toJson(writer, value.adList)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("status")
        intAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("AdResp").append(')')
    }
}
