/*
 * Maps the weather service's JSON object to OpenMeteoResponse. Numeric "latitude" and "longitude"
 * are required, "current_weather" is optional, and any other key is skipped. The indices from the
 * options table drive the when in fromJson, so the order of names in Options.of must stay in step
 * with branch numbers 0, 1 and 2.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class OpenMeteoResponseJsonAdapter(moshi: Moshi) : JsonAdapter<OpenMeteoResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
      "latitude", "longitude", "current_weather"
  )

  /**
   * One Double adapter serves both coordinates. Its third argument is only the property name used
   * in error messages, so passing "latitude" does not limit it to that field.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      emptySet(), "latitude")

  private val nullableCurrentWeatherAdapter: JsonAdapter<CurrentWeather?> =
      moshi.adapter(CurrentWeather::class.java, emptySet(), "currentWeather")

  /**
   * 39 is the exact length of the resulting text: a 21-character prefix, the 17-character class
   * name and one closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("OpenMeteoResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): OpenMeteoResponse {
    var latitude: Double? = null
    var longitude: Double? = null
    var currentWeather: CurrentWeather? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
              "latitude", reader)
        1 -> longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
              "longitude", reader)
        // An absent or JSON-null current_weather leaves currentWeather null.
        2 -> currentWeather = nullableCurrentWeatherAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // Both coordinates are checked only after endObject, so an object without latitude fails with
    // missingProperty even if longitude was read. For {"latitude":36.4,"longitude":2.8} the result
    // has currentWeather null.
    return OpenMeteoResponse(
        latitude = latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
        longitude = longitude ?: throw Util.missingProperty("longitude", "longitude", reader),
        currentWeather = currentWeather
    )
  }

  override fun toJson(writer: JsonWriter, value_: OpenMeteoResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("latitude")
    doubleAdapter.toJson(writer, value_.latitude)
    writer.name("longitude")
    doubleAdapter.toJson(writer, value_.longitude)
    writer.name("current_weather")
    nullableCurrentWeatherAdapter.toJson(writer, value_.currentWeather)
    writer.endObject()
  }
}
