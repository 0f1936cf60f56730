package com.linkedin.audiencenetwork.core

/** Tells what the host app is allowed to do. */
interface CapabilitiesHelper {
    /**
     * @return whether [permission] is granted, or null when it does not exist on this SDK level.
     */
    fun isPermissionGranted(permission: String): Boolean?
}
