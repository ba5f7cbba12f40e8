/*
 * Converts CurrentWeather to and from JSON with Moshi. fromJson reads the object key by key into
 * nullable locals and builds the instance only after the whole object is consumed. toJson writes
 * the four keys in a fixed order. The Double, Int and String adapters are looked up once from the
 * given Moshi instance, at construction.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CurrentWeatherJsonAdapter(moshi: Moshi) : JsonAdapter<CurrentWeather>() {
  /**
   * The key indices here match the branches in fromJson (0 temperature, 1 windspeed, 2
   * weathercode, 3 time), so reordering one means changing both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "temperature", "windspeed", "weathercode", "time"
  )

  /**
   * This single Double adapter is shared by temperature and windspeed.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      emptySet(), "temperature")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "weathercode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "time")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("CurrentWeather").append(')')
  }

  /**
   * The nullable locals record which keys have been seen; a key repeated in the input overwrites
   * its earlier value.
   */
  override fun fromJson(reader: JsonReader): CurrentWeather {
    var temperature: Double? = null
    var windspeed: Double? = null
    var weathercode: Int? = null
    var time: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for any known key throws at once rather than being stored.
        0 -> temperature = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("temperature",
              "temperature", reader)
        1 -> windspeed = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("windspeed",
              "windspeed", reader)
        2 -> weathercode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("weathercode",
              "weathercode", reader)
        3 -> time = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "time",
            reader)
      }
    }
    reader.endObject()
    // Any key absent from the object throws here, checked in argument order; for example,
    // {"temperature":1.0} alone fails on windspeed.
    return CurrentWeather(
        temperature = temperature ?: throw Util.missingProperty("temperature", "temperature",
            reader),
        windspeed = windspeed ?: throw Util.missingProperty("windspeed", "windspeed", reader),
        weathercode = weathercode ?: throw Util.missingProperty("weathercode", "weathercode",
            reader),
        time = time ?: throw Util.missingProperty("time", "time", reader)
    )
  }

  /**
   * Null input throws instead of writing JSON null; callers that need null output wrap the adapter
   * with nullSafe(), as the message says.
   */
  override fun toJson(writer: JsonWriter, value_: CurrentWeather?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("temperature")
    doubleAdapter.toJson(writer, value_.temperature)
    writer.name("windspeed")
    doubleAdapter.toJson(writer, value_.windspeed)
    writer.name("weathercode")
    intAdapter.toJson(writer, value_.weathercode)
    writer.name("time")
    stringAdapter.toJson(writer, value_.time)
    writer.endObject()
  }
}
