package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable
import java.util.TimeZone
import kotlin.math.abs

/**
 * Serializable, UTC-based timestamp accurate to millis.
 *
 * @property timestampInMillis Timestamp measured in millis.
 * @property timeZone The target time zone ID that this timestamp should be converted to. Default time zone is device's time zone.
 */
@Serializable
data class Timestamp(val timestampInMillis: Long, val timeZone: String = TimeZone.getDefault().id) :
  DataModel {
  /**
   * Converts the UTC timestamp measured in millis into local time zone.
   *
   * @return The local timestamp.
   */
  fun toLocal(): Long = timestampInMillis + TimeZone.getTimeZone(timeZone).getOffset(timestampInMillis)

  /**
   * Returns the absolute difference between the two Timestamps.
   *
   * @param anotherTimestamp: Another Timestamp object.
   *
   * @return The difference in ms between the two Timestamps.
   */
  fun getAbsoluteDifferenceInMillis(anotherTimestamp: Timestamp): Long = abs(timestampInMillis - anotherTimestamp.timestampInMillis)

  /**
   * Checks whether this Timestamp is greater than another Timestamp.
   *
   * @param other another Timestamp object.
   *
   * @return True if this Timestamp is greater than another Timestamp.
   */
  infix fun isGreaterThan(other: Timestamp) = timestampInMillis > other.timestampInMillis

  /**
   * Checks whether this Timestamp is greater than or equals to another Timestamp.
   *
   * @param other another Timestamp object.
   *
   * @return True if this Timestamp is greater than or equals to another Timestamp.
   */
  infix fun isGreaterThanOrEqualsTo(other: Timestamp) = timestampInMillis >= other.timestampInMillis

  /**
   * Checks whether this Timestamp is less than another Timestamp.
   *
   * @param other another Timestamp object.
   *
   * @return True if this Timestamp is less than another Timestamp.
   */
  infix fun isLessThan(other: Timestamp) = timestampInMillis < other.timestampInMillis

  /**
   * Checks whether this Timestamp is less than or equals to another Timestamp.
   *
   * @param other another Timestamp object.
   *
   * @return True if this Timestamp is less than or equals to another Timestamp.
   */
  infix fun isLessThanOrEqualsTo(other: Timestamp) = timestampInMillis <= other.timestampInMillis

  /**
   * Subtracts some number of millis from this time
   *
   * @param millis The time in milliseconds to offset this epoch with
   *
   * @return A new [Timestamp] with the same timezone and a basis in milliseconds [millis] earlier.
   */
  operator fun minus(millis: Long): Timestamp = Timestamp(this.timestampInMillis - millis, this.timeZone)

  /**
   * Adds some number of millis to this time
   *
   * @param millis The time in milliseconds to offset this epoch with
   *
   * @return A new [Timestamp] with the same timezone and a basis in milliseconds [millis] later.
   */
  operator fun plus(millis: Long): Timestamp = Timestamp(this.timestampInMillis + millis, this.timeZone)
}
