/*
 * Shows a full-screen layout with translucent navigation and an immersive status bar, and closes
 * without animation on back or, once the block given to msg has run, on touching the frame view.
 */
package org.nortatec.special.make.admob

import android.os.Bundle
import android.view.MotionEvent
import app.android.extensions.ActivityUtils
import com.elnonor.applock.R
import kotlinx.android.synthetic.main.activity_video.*
import org.nortatec.special.base.sipuli.BaseActivity

class VideoAdActivity : BaseActivity() {
    private var shouldFinish: Boolean = false

    override fun finish() {
        super.finish()
        // Passing zero for both animations turns off the exit transition, so the screen disappears
        // at once.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtils.setTranslucentNavigation(this)
        setContentView(R.layout.activity_video)
        ActivityUtils.setImmersiveStatusBar(this)
        shouldFinish = true
        postDelayed(10, 2000L) {
            frameView.setOnTouchListener { _, e ->
                if (e.action == MotionEvent.ACTION_DOWN) finish()
                // Returning true consumes every touch, not only the press that closes the screen.
                true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ActivityUtils.applyEnterFade(this)
        if (shouldFinish) {
            shouldFinish = false
        }
    }

    override fun onBackPressed() {
        finish()
    }
}
