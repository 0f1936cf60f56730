package com.linkedin.audiencenetwork.core

import androidx.annotation.MainThread

/** Represents the base class for all Shared SDK services. */
interface Service {

  /** Checks if shared sdk has been initialized */
  val isInitialized: Boolean

  /**
   * Must be called on the main thread; complete receives whether initialization succeeded.
   */
  @MainThread
  fun initialize(complete: (Boolean) -> Unit)

  @MainThread
  /** Shutdown is designed to be idempotent. It will work whether or not shared-sdk is initialized. */
  fun shutdown()
}
