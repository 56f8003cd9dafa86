package kotlinx.android.synthetic.main.comingsoon_activity_gallery

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.rvGalleryList: RecyclerView
    get() = findViewById(R.id.rvGalleryList)
