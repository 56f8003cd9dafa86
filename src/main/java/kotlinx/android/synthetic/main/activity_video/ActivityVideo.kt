package kotlinx.android.synthetic.main.activity_video

import android.app.Activity
import android.widget.FrameLayout
import com.elnonor.applock.ViewIds

val Activity.frameView: FrameLayout get() = findViewById(ViewIds.frameView)
