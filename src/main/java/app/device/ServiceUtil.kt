/*
 * Checks whether a service with a given class name is among the services ActivityManager reports
 * as running.
 */
package app.device

import android.app.ActivityManager
import android.content.Context

object ServiceUtil {

    object ServiceInfoComparator : Comparator<ActivityManager.RunningServiceInfo> {
        override fun compare(lh: ActivityManager.RunningServiceInfo, rh: ActivityManager.RunningServiceInfo): Int = lh.service.className.compareTo(rh.service.className)
    }

    fun isServiceRunning(ctx: Context, serviceName: String): Boolean {
        // An empty name never matches, so false is returned without querying the system.
        if (serviceName.isEmpty()) {
            return false
        }

        val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (manager != null) {
            // Asks for up to Integer.MAX_VALUE entries, sorts them in place by class name and
            // scans them; an exact full-class-name match returns true.
            val services: MutableList<ActivityManager.RunningServiceInfo> = manager.getRunningServices(Integer.MAX_VALUE)
            services.sortWith(ServiceInfoComparator)
            for (service in services) {
                if (serviceName == service.service.className) {
                    return true
                }
            }
        }
        return false
    }

}
