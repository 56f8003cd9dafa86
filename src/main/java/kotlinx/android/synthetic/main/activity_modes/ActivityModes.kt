package kotlinx.android.synthetic.main.activity_modes

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.rvSceneList: RecyclerView
    get() = findViewById(R.id.rvSceneList)
