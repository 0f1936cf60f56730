/*
 * Answers whether the app holds a given Android permission, returning true, false or null, where
 * null means the permission does not exist on this OS version. Input first passes a cheap string
 * filter. Permissions added in later SDK levels then go through a version gate before the Context
 * is asked through checkSelfPermission. A version mismatch inside that gate is reported through
 * the exception handler.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler

import javax.inject.Inject

internal class CapabilitiesHelperImpl @Inject constructor(
    private val appContext: Context,
    private val exceptionHandler: LiUncaughtExceptionHandler
) : CapabilitiesHelper {

    /**
     * For example, "android.permission.CAMERA" passes the filter and reaches isGrantedRegular,
     * while "CAMERA" fails the contains check and returns false without querying the system.
     */
    override fun isPermissionGranted(permission: String): Boolean? {
        // Reject empty strings and strings that are not permission names
        if (permission.isEmpty() || permission.contains("permission").not()) {
            return false
        }

        return when {
            isAccessBackgroundLocationPermission(permission) || isActivityRecognitionPermission(permission) -> {
                // ACCESS_BACKGROUND_LOCATION and ACTIVITY_RECOGNITION permissions are new in SDK 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    isGrantedSpecial(permission, Build.VERSION_CODES.Q)
                } else {
                    // Null tells the caller that these permissions do not exist below SDK 29,
                    // which keeps it distinct from a denied false.
                    null
                }
            }
            isNearbyDevicesPermission(permission) -> {
                // NEARBY_DEVICES permission is new in SDK 31.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    isGrantedSpecial(permission, Build.VERSION_CODES.S)
                } else {
                    // Below SDK 31 the nearby-devices group is answered by the fine location
                    // permission instead.
                    isGrantedRegular(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
            else -> isGrantedRegular(permission)
        }
    }

    private fun isAccessBackgroundLocationPermission(permission: String) =
        permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION

    private fun isActivityRecognitionPermission(permission: String) =
        permission == Manifest.permission.ACTIVITY_RECOGNITION

    /**
     * This matches a permission-group name, not a single permission; the name contains
     * "permission", so it gets past the filter in isPermissionGranted.
     */
    private fun isNearbyDevicesPermission(permission: String) =
        permission == "android.permission-group.NEARBY_DEVICES"

    @Suppress("BooleanMethodIsAlwaysInverted")
    private fun isGrantedRegular(permission: String) =
        appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Repeats the SDK check the caller already made, so the else branch runs only if a caller
     * skips that gate; it then reports and yields null.
     */
    private fun isGrantedSpecial(permission: String, minSdkIntForPermission: Int): Boolean? {
        return if (Build.VERSION.SDK_INT >= minSdkIntForPermission) {
            appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else {
            exceptionHandler.reportNonFatalAndThrowInDebug(
                CapabilitiesHelperImpl::class.java.simpleName,
                exceptionMsg = {
                    "'$permission.isGrantedSpecial()' method should not be called on SDKs lower than $minSdkIntForPermission"
                }
            )
            null
        }
    }
}
