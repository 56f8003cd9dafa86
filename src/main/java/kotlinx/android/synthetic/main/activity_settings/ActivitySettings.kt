package kotlinx.android.synthetic.main.activity_settings

import android.app.Activity
import com.elnonor.applock.R

/* Views of layout/activity_settings.xml, looked up on the activity that shows it. */
val Activity.toolbar: androidx.appcompat.widget.Toolbar
    get() = findViewById(R.id.toolbar)
val Activity.tabLayout: com.google.android.material.tabs.TabLayout
    get() = findViewById(R.id.tabLayout)
val Activity.viewPager: androidx.viewpager.widget.ViewPager
    get() = findViewById(R.id.viewPager)
