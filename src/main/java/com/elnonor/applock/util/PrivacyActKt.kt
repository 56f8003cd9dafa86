/*
 * Reports whether an activity is an AiActivity with isMainPage set.
 */
package com.elnonor.applock.util

import android.app.Activity
import com.elnonor.applock.pohja.AiActivity

fun Activity.isPrivacyAct(): Boolean {
    if (this is AiActivity){
        return this.isMainPage()
    }
    return false
}
