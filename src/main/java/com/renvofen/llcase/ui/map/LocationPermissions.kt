/*
 * Tracks whether both coarse and fine location permissions are granted for a fragment. check reads
 * the current grant state, and request asks the user. The caller must pass the fragment's
 * permission result to onRequestPermissionsResult to update hasPermission. checkGpsEnable
 * separately reports whether the GPS provider is on.
 */
package com.renvofen.llcase.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class LocationPermissions {

    /**
     * Order matters: check and onRequestPermissionsResult read index 0 as coarse and index 1 as
     * fine.
     */
    private val premissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    var hasPermission = false
        private set

    fun checkGpsEnable(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * 检查权限是否被授予
     */
    fun check(fragment: Fragment): Boolean {
        val requireActivity = fragment.requireActivity()
        val coarseLocation = ContextCompat.checkSelfPermission(
            requireActivity.applicationContext, premissions[0]
        )
        val fineLocation = ContextCompat.checkSelfPermission(
            requireActivity.applicationContext, premissions[1]
        )
        // Both permissions must be granted, so coarse alone yields false.
        hasPermission = (coarseLocation == PackageManager.PERMISSION_GRANTED
                && fineLocation == PackageManager.PERMISSION_GRANTED)
        return hasPermission
    }

    /**
     * 请求权限
     */
    fun request(fragment: Fragment) {
        fragment.requestPermissions(premissions, REQ_CODE)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Reset first, so a result with another request code, or with fewer than two entries,
        // leaves false.
        hasPermission = false
        println("==================" + requestCode + " , " + permissions.joinToString())
        if (requestCode == REQ_CODE
            && grantResults.size >= 2
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && grantResults[1] == PackageManager.PERMISSION_GRANTED
        ) {
            hasPermission = true
        }
    }

    companion object {
        private const val REQ_CODE = 21
    }

}
