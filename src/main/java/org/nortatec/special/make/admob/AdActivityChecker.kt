/*
 * Returns true only when a class name exactly equals one of two listed names; any other string
 * gives false.
 */
package org.nortatec.special.make.admob

object AdActivityChecker {
  fun isAdActivity(clz: String): Boolean {
    return when (clz) {
      "com.google.android.gms.ads.AdActivity" -> true
      "com.elnonor.applock.region.ads.VideoAdActivity" -> true
      else -> false
    }
  }
}
