package kotlinx.android.synthetic.main.activity_theme

import android.app.Activity
import com.elnonor.applock.R

/* Views of layout/activity_theme.xml, looked up on the activity that shows it. */
val Activity.container: android.widget.FrameLayout
    get() = findViewById(R.id.container)
val Activity.btnBack: android.widget.ImageButton
    get() = findViewById(R.id.btnBack)
val Activity.tvApply: android.widget.TextView
    get() = findViewById(R.id.tvApply)
