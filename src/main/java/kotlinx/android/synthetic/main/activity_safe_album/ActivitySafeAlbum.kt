package kotlinx.android.synthetic.main.activity_safe_album

import android.app.Activity
import com.elnonor.applock.R

/* Views of layout/activity_safe_album.xml, looked up on the activity that shows it. */
val Activity.toolbar: androidx.appcompat.widget.Toolbar
    get() = findViewById(R.id.toolbar)
val Activity.rvPhotoList: androidx.recyclerview.widget.RecyclerView
    get() = findViewById(R.id.rvPhotoList)
val Activity.optsView: com.elnonor.applock.ydin.turva.common.CNakyma
    get() = findViewById(R.id.optsView)
val Activity.loadingView: android.widget.LinearLayout
    get() = findViewById(R.id.loadingView)
