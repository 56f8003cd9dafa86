package kotlinx.android.synthetic.main.comingsoon_activity_gallery_kit

import android.app.Activity
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.rvGalleryList: RecyclerView
    get() = findViewById(R.id.rvGalleryList)

val Activity.fabLock: FloatingActionButton
    get() = findViewById(R.id.fabLock)

val Activity.loadingView: LinearLayout
    get() = findViewById(R.id.loadingView)
