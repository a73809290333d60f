/*
 * Reads and writes AdsResp as a JSON object with the keys "data", "message" and "status", using
 * Moshi delegate adapters for the list, string and int values. Parsing collects each key into a
 * local and marks in mask0 whether "data" was seen. It then builds the result through a
 * reflectively found constructor, cached in constructorRef for later calls, and sets message and
 * status on the built object. Serialising always emits all three keys in that order.
 */
package com.ixdalio.rx.network.ad

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AdsRespJsonAdapter(moshi: Moshi) : JsonAdapter<AdsResp>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data",
            "message", "status")
    private val listOfAdModelAdapter: JsonAdapter<List<AdModel>> = moshi.adapter(Types.newParameterizedType(
            List::class.java, AdModel::class.java), setOf(), "ads")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "message")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, setOf(),
            "status")
    @Volatile
    private var constructorRef: Constructor<AdsResp>? = null

    override fun fromJson(reader: JsonReader): AdsResp {
        var ads: List<AdModel>? = null
        var message: String? = null
        var status: Int? = null
        reader.beginObject()
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ads = listOfAdModelAdapter.fromJson(reader)
                    if (ads == null) {
                        // A JSON null for "data" is rejected rather than replaced by the
                        // empty-list default.
                        throw Util.unexpectedNull("ads", "data", reader)
                    }
                    // Clearing bit 0 (mask0 becomes -2) tells the defaults constructor that ads
                    // was supplied. If "data" never appears, the mask stays -1 and ads falls back
                    // to its empty ArrayList default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
                        "message", reader)
                2 -> status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "status", reader)
            }
        }
        reader.endObject()
        val localConstructor: Constructor<AdsResp>? = this.constructorRef
        val constructor: Constructor<AdsResp> = localConstructor ?:
        AdsResp::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            // Concurrent first calls may each look the constructor up and store it. Later calls
            // reuse the stored one.
            this.constructorRef = it
        }
        val result: AdsResp = constructor.newInstance(ads, mask0, null)
        result.message = message ?: result.message
        result.status = status ?: result.status
        return result
    }

    override fun toJson(writer: JsonWriter, value: AdsResp?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        listOfAdModelAdapter.toJson(writer, value.ads)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("status")
        intAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    /**
     * A capacity of 29 fits "GeneratedJsonAdapter(" (21 characters), "AdsResp" (7) and ")"
     * exactly.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("AdsResp").append(')')
    }
}
