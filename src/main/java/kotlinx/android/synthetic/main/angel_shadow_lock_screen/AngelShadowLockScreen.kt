package kotlinx.android.synthetic.main.angel_shadow_lock_screen.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.kernel.lock.PatternView3

val View.ctRootView: AnimationLayout get() = findViewById(R.id.ctRootView)
val View.flIconBg: FrameLayout get() = findViewById(R.id.flIconBg)
val View.ivAppIcon: ImageView get() = findViewById(R.id.ivAppIcon)
val View.ivBg: ImageView get() = findViewById(R.id.ivBg)
val View.gestureView: PatternView3 get() = findViewById(R.id.gestureView)
val View.fpMain: FkukkoView get() = findViewById(R.id.fpMain)
