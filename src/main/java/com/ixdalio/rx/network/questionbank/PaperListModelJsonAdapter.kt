/*
 * Converts between JSON objects and PaperListModel with Moshi. It maps nine JSON keys onto
 * properties, and some of the names differ: examId becomes id, examName becomes name,
 * totalQuestionNumbers becomes count and examDuration becomes duration. fromJson accepts the keys
 * in any order and clears one mask bit for each key it reads. It then builds the model through the
 * Kotlin default-arguments constructor, which it finds by reflection and caches in constructorRef.
 * toJson writes all nine keys back in a fixed order.
 */
package com.ixdalio.rx.network.questionbank

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PaperListModelJsonAdapter(moshi: Moshi) : JsonAdapter<PaperListModel>() {
  /**
   * The index of each name here must match the branch numbers in fromJson (0 is courseId, 8 is
   * userExamStatus), so reordering this list remaps the fields.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("courseId", "courseLogoUrl", "courseName", "examId", "examName",
      "lastExamRecordId", "totalQuestionNumbers", "examDuration", "userExamStatus")

  /**
   * One String adapter is shared by all eight string properties.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "courseId")

  private val paperStatusAdapter: JsonAdapter<PaperStatus> =
      moshi.adapter<PaperStatus>(PaperStatus::class.java, emptySet(), "status")

  /**
   * Set on the first fromJson call and reused afterwards; Volatile makes the stored reference
   * visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<PaperListModel>? = null

  /**
   * The capacity of 36 is exactly the length of the resulting text.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("PaperListModel").append(')') }

  override fun fromJson(reader: JsonReader): PaperListModel {
    var courseId: String? = null
    var courseLogoUrl: String? = null
    var courseName: String? = null
    var id: String? = null
    var name: String? = null
    var lastExamRecordId: String? = null
    var count: String? = null
    var duration: String? = null
    var status: PaperStatus? = null
    // Every bit starts set, and each key read clears its own bit; a bit still set makes the
    // constructor use that property's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null throws instead of falling back to the default, and the error names both
          // the property and the JSON key.
          courseId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("courseId",
              "courseId", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          courseLogoUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("courseLogoUrl",
              "courseLogoUrl", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          courseName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("courseName",
              "courseName", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "examId", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "examName",
              reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          lastExamRecordId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastExamRecordId",
              "lastExamRecordId", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          count = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count",
              "totalQuestionNumbers", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          duration = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
              "examDuration", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          status = paperStatusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
              "userExamStatus", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The unmatched name was skipped on the line above; its value, whatever its shape, is
          // discarded here so the loop resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The parameter list is the nine properties in declaration order, then the Int mask, then the
    // marker type Kotlin adds to default-argument constructors; it must match PaperListModel
    // exactly or the lookup fails.
    @Suppress("DEPRECATION")
    val localConstructor: Constructor<PaperListModel>? = this.constructorRef ?:
        PaperListModel::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, PaperStatus::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    // Example: JSON with only courseId and examId leaves mask0 at 0xFFFFFFF6, so the other seven
    // properties take their defaults and the nulls passed for them are ignored; the final null
    // fills the marker slot.
    return localConstructor!!.newInstance(
        courseId,
        courseLogoUrl,
        courseName,
        id,
        name,
        lastExamRecordId,
        count,
        duration,
        status,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: PaperListModel?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written, even one equal to its default, under the same JSON names that
    // fromJson reads.
    writer.beginObject()
    writer.name("courseId")
    stringAdapter.toJson(writer, value.courseId)
    writer.name("courseLogoUrl")
    stringAdapter.toJson(writer, value.courseLogoUrl)
    writer.name("courseName")
    stringAdapter.toJson(writer, value.courseName)
    writer.name("examId")
    stringAdapter.toJson(writer, value.id)
    writer.name("examName")
    stringAdapter.toJson(writer, value.name)
    writer.name("lastExamRecordId")
    stringAdapter.toJson(writer, value.lastExamRecordId)
    writer.name("totalQuestionNumbers")
    stringAdapter.toJson(writer, value.count)
    writer.name("examDuration")
    stringAdapter.toJson(writer, value.duration)
    writer.name("userExamStatus")
    paperStatusAdapter.toJson(writer, value.status)
    writer.endObject()
  }
}
