/*
 * Reads and writes PaperListResp as JSON with Moshi, mapping the keys data, message and status
 * onto paperList, message and status. Reading walks the object once, keeps each known value in a
 * local and skips unknown keys. It then builds the object through the constructor that takes a
 * default mask, so an absent data falls back to the class default, and sets message and status
 * afterwards only when they were present. Writing always emits all three keys, in that order.
 */
package com.ixdalio.rx.network.questionbank

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PaperListRespJsonAdapter(moshi: Moshi) : JsonAdapter<PaperListResp>() {
    /**
     * Index order must match the when branches below: 0 is data, 1 is message, 2 is status.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data", "message", "status")
    private val wrapperAdapter: JsonAdapter<PaperListModelWrapper> =
        moshi.adapter(PaperListModelWrapper::class.java, setOf(), "paperList")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "message")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, setOf(), "status")
    @Volatile
    private var constructorRef: Constructor<PaperListResp>? = null

    override fun fromJson(reader: JsonReader): PaperListResp {
        var paperList: PaperListModelWrapper? = null
        var message: String? = null
        var status: Int? = null
        reader.beginObject()
        // Bit 0 set means paperList takes its default, an empty wrapper.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for data throws; only an absent key falls back to the default.
                0 -> {
                    paperList = wrapperAdapter.fromJson(reader) ?: throw Util.unexpectedNull("paperList",
                            "data", reader)
                    // Clearing bit 0 turns -1 into -2, which tells the constructor to use the
                    // paperList read here.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
                        "message", reader)
                2 -> status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "status", reader)
            }
        }
        reader.endObject()
        // The reflective lookup runs once and is kept in constructorRef; if two threads race, the
        // lookup is only repeated.
        val constructor: Constructor<PaperListResp> = this.constructorRef ?:
        PaperListResp::class.java.getDeclaredConstructor(PaperListModelWrapper::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // paperList may still be null here; with bit 0 set, the constructor ignores it and uses
        // its own default.
        val result: PaperListResp = constructor.newInstance(paperList, mask0, null)
        // message and status are set after construction, so a missing key keeps whatever value the
        // class gives them.
        result.message = message ?: result.message
        result.status = status ?: result.status
        return result
    }

    override fun toJson(writer: JsonWriter, value: PaperListResp?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        wrapperAdapter.toJson(writer, value.paperList)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("status")
        intAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PaperListResp").append(')')
    }
}
