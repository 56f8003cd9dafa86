package kotlinx.android.synthetic.main.activity_unlock_boot

import android.app.Activity
import com.elnonor.applock.R

/* Views of layout/activity_unlock_boot.xml, looked up on the activity that shows it. */
val Activity.flLock: android.widget.FrameLayout
    get() = findViewById(R.id.flLock)
