package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager

/**
 * Presents functionality that is provided by the Shared SDK without it having a dedicated service.
 * */
interface CoreService : Service {
  /**
   * Fetches the [BidderToken]
   *
   * @return A [BidderToken]
   */
  suspend fun fetchBidderToken(): BidderToken

  /**
   * Adds a [ConnectivityManager.NetworkCallback]
   *
   * @param callback The [ConnectivityManager.NetworkCallback] to add.
   */
  fun addNetworkCallback(callback: ConnectivityManager.NetworkCallback)

  /**
   * Removes a [ConnectivityManager.NetworkCallback]
   *
   * @param callback The [ConnectivityManager.NetworkCallback] to remove.
   */
  fun removeNetworkCallback(callback: ConnectivityManager.NetworkCallback)

  /**
   * Adds an app component callback
   *
   * @param callback The callback to add.
   */
  fun addAppComponentCallback(callback: () -> Unit)
}
