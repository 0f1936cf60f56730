package com.linkedin.audiencenetwork.core.persistence

/** A module's own key-value storage. */
interface KeyValueStore
