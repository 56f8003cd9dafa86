package kotlinx.android.synthetic.main.activity_skin

import android.app.Activity
import com.elnonor.applock.R

/* Views of layout/activity_skin.xml, looked up on the activity that shows it. */
val Activity.toolbar: androidx.appcompat.widget.Toolbar
    get() = findViewById(R.id.toolbar)
val Activity.viewPager: androidx.viewpager.widget.ViewPager
    get() = findViewById(R.id.viewPager)
val Activity.loadingView: android.widget.LinearLayout
    get() = findViewById(R.id.loadingView)
