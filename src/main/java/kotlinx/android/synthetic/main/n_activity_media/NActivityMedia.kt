package kotlinx.android.synthetic.main.n_activity_media

import android.app.Activity
import com.elnonor.applock.R

/* Views of layout/n_activity_media.xml, looked up on the activity that shows it. */
val Activity.toolbar: androidx.appcompat.widget.Toolbar
    get() = findViewById(R.id.toolbar)
val Activity.rvVideoList: androidx.recyclerview.widget.RecyclerView
    get() = findViewById(R.id.rvVideoList)
val Activity.fabAdd: com.google.android.material.floatingactionbutton.FloatingActionButton
    get() = findViewById(R.id.fabAdd)
