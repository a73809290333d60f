/*
 * Converts between JSON and PaperListModelWrapper with Moshi. rows goes through a parameterized
 * List<PaperListModel> adapter and total through the Int adapter. fromJson records the keys it
 * sees in a mask and builds the wrapper through the cached default-arguments constructor, so
 * absent keys get the class defaults. toJson always writes both keys.
 */
package com.ixdalio.rx.network.questionbank

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PaperListModelWrapperJsonAdapter(moshi: Moshi) : JsonAdapter<PaperListModelWrapper>() {
  private val options: JsonReader.Options = JsonReader.Options.of("rows", "total")

  /**
   * Types.newParameterizedType keeps the element type, so Moshi can choose the adapter it uses for
   * each PaperListModel element.
   */
  private val listOfPaperListModelAdapter: JsonAdapter<List<PaperListModel>> =
      moshi.adapter<List<PaperListModel>>(Types.newParameterizedType(List::class.java,
      PaperListModel::class.java), emptySet(), "rows")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "total")

  @Volatile
  private var constructorRef: Constructor<PaperListModelWrapper>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("PaperListModelWrapper").append(')') }

  override fun fromJson(reader: JsonReader): PaperListModelWrapper {
    var rows: List<PaperListModel>? = null
    // The 0 here is not what decides a missing total; if the key is absent its mask bit stays set
    // and the constructor applies its own default.
    var total: Int? = 0
    // Example: {"rows": []} clears only bit 0, which leaves 0xFFFFFFFE, so total takes its default
    // of 0.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null for rows, or for total below, throws instead of using the default.
          rows = listOfPaperListModelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rows",
              "rows", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The parameters are the list, the int total, the int mask and then the default-arguments
    // marker; the constructor is looked up once and then reused from constructorRef.
    @Suppress("DEPRECATION")
    val localConstructor: Constructor<PaperListModelWrapper>? = this.constructorRef ?:
        PaperListModelWrapper::class.java.getDeclaredConstructor(List::class.java,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor!!.newInstance(
        rows,
        total,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: PaperListModelWrapper?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("rows")
    listOfPaperListModelAdapter.toJson(writer, value.rows)
    writer.name("total")
    intAdapter.toJson(writer, value.total)
    writer.endObject()
  }
}
