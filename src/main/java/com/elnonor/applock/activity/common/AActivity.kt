/*
 * Has no layout or state: onCreate passes itself and the entry string to TActivity.createIntent,
 * then finishes at once.
 */
package com.elnonor.applock.activity.common

import android.os.Bundle
import com.elnonor.applock.activity.TActivity
import com.elnonor.applock.pohja.AcActivity

/**
 * Opens [TActivity] with the "into_s_app" entry, then closes.
 */
class AActivity : AcActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(TActivity.createIntent(this, "into_s_app", false))
        finish()
    }
}
