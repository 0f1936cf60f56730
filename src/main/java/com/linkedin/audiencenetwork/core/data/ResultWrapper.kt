package com.linkedin.audiencenetwork.core.data

/** The outcome of an operation that reports failure as a value instead of throwing. */
sealed class ResultWrapper<out T> {
    data class Failure(val reason: String, val additionalMessage: String?) : ResultWrapper<Nothing>()

    data object SuccessWithoutData : ResultWrapper<Nothing>()
}
