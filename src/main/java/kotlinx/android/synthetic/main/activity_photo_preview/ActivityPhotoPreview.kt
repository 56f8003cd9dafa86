package kotlinx.android.synthetic.main.activity_photo_preview

import android.app.Activity
import com.elnonor.applock.R

/* Views of layout/activity_photo_preview.xml, looked up on the activity that shows it. */
val Activity.viewPager: androidx.viewpager.widget.ViewPager
    get() = findViewById(R.id.viewPager)
val Activity.tvTitle: android.widget.TextView
    get() = findViewById(R.id.tvTitle)
val Activity.btnMore: android.widget.ImageButton
    get() = findViewById(R.id.btnMore)
val Activity.navView: android.view.View
    get() = findViewById(R.id.navView)
