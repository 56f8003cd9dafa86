package kotlinx.android.synthetic.main.svw_page

import android.app.Activity
import com.elnonor.applock.R

/* Views of layout/svw_page.xml, looked up on the activity that shows it. */
val Activity.container: android.widget.FrameLayout
    get() = findViewById(R.id.container)
val Activity.videoView: android.widget.VideoView
    get() = findViewById(R.id.videoView)
val Activity.tvTitle: android.widget.TextView
    get() = findViewById(R.id.tvTitle)
val Activity.btnMore: android.widget.ImageButton
    get() = findViewById(R.id.btnMore)
val Activity.sbVideoProgress: android.widget.SeekBar
    get() = findViewById(R.id.sbVideoProgress)
val Activity.tvVideoTime: android.widget.TextView
    get() = findViewById(R.id.tvVideoTime)
val Activity.tvVideoDuration: android.widget.TextView
    get() = findViewById(R.id.tvVideoDuration)
val Activity.btnPrev: android.widget.ImageButton
    get() = findViewById(R.id.btnPrev)
val Activity.btnRewind: android.widget.ImageButton
    get() = findViewById(R.id.btnRewind)
val Activity.btnPlay: android.widget.ImageButton
    get() = findViewById(R.id.btnPlay)
val Activity.btnForward: android.widget.ImageButton
    get() = findViewById(R.id.btnForward)
val Activity.btnNext: android.widget.ImageButton
    get() = findViewById(R.id.btnNext)
