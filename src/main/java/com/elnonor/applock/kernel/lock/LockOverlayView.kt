/*
 * Full-screen lock overlay that keeps a portrait and a landscape ConstraintSet for one root layout
 * and applies the set that matches the current orientation. Both sets are built at construction.
 * setTopLayer and setLandscape later edit them and reapply one. Attaching to a window registers
 * the receiver, shows an unlock page for lockPkg and subscribes to AppRuntime; detaching undoes
 * each of these and empties the layers. Hold-button and toolbar callbacks become navigation or
 * OverlayListener calls. lockPkg must be set before the view is attached, because the page reads
 * it at that point.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import app.android.extensions.getPixelSize
import app.device.DisplayUtils
import app.device.IntentUtils
import com.elnonor.applock.AppLauncher
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.activity.AccActivity
import com.elnonor.applock.activity.TtActivity
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.kernel.AppRuntime.StateListener
import com.elnonor.applock.kernel.lo.toiminto.HoldButtonView
import com.elnonor.applock.kernel.lo.toiminto.ILLView
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import org.nortatec.special.base.sipuli.view.base.BaseHandlerView
import java.util.concurrent.atomic.AtomicBoolean

class LockOverlayView : BaseHandlerView, HoldButtonView.HoldListener, ILLView.Listener, StateListener {
    private val mRecv: ActionReceiver = ActionReceiver()
    private var topLayer: Boolean = false
    private var landscape: Boolean = false
    private val attached: AtomicBoolean = AtomicBoolean(false)
    private val constraintPort: ConstraintSet by lazy(ConstraintSetPortSupplier)
    private val constraintLand: ConstraintSet by lazy(ConstraintSetLandSupplier)
    /**
     * Computed on first use in inflateLayout through NavHeightSupplier, then reused for every
     * later spacer size.
     */
    private val inNavHeight: Int by lazy(NavHeightSupplier(this))
    /**
     * Package being locked; when it equals this app's own package, no unlock page is shown.
     */
    var lockPkg: String = ""
    interface OverlayListener {
        fun onShown(view: LockOverlayView)
        fun onHidden(view: LockOverlayView)
        fun onDismissed(view: LockOverlayView)
    }
    var listener: OverlayListener? = null

    constructor(context: Context) : super(context) {
        // Orientation is read once here; updateMargins uses it to pick which set to apply until
        // setLandscape changes it.
        landscape = AppLockHelper.isLandscapeNow(this.getContext())
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.kccdl, this, true)
        // The portrait set is copied from the root that was just inflated, so inflation must come
        // first; the landscape set comes from a separate layout resource.
        this.constraintPort.clone(this.findViewById<ConstraintLayout>(ViewIds.lovRootView))
        this.constraintLand.clone(context, R.layout.kccdlx)
        // The spacer gets the nav-bar size as its height in portrait and as its width in
        // landscape.
        this.constraintPort.constrainHeight(R.id.navSpace, this.inNavHeight)
        this.constraintLand.constrainWidth(R.id.navSpace, this.inNavHeight)
        this.findViewById<ILLView>(ViewIds.toolbar).listener = this
    }

    fun setPanelVisible(visible: Boolean, animate: Boolean = true) {
    }

    private fun showPage(): Boolean {
        var result: Boolean = false
        // Returns true only when a page was created and added; for this app's own package, or when
        // createView returns null, nothing changes.
        if (!this.isOwnPackage()) {
            val page: HoldButtonView? = HoldButtonView.createView(this.getContext())
            if (page != null) {
                // The old page is removed first so the layer holds one page at a time; -1, -1 is
                // MATCH_PARENT in both directions.
                this.findViewById<FrameLayout>(ViewIds.flPageLayer).removeAllViews()
                this.findViewById<FrameLayout>(ViewIds.flPageLayer).addView(page, -1, -1)
                page.listener = this
                page.activeView.setUnlockPkg(this.lockPkg)
                result = true
            }
        }
        return result
    }

    private fun getPageSubview(): View? {
        var result: View? = null
        if (this.findViewById<FrameLayout>(ViewIds.flPageLayer).getChildCount() > 0) {
            result = this.findViewById<FrameLayout>(ViewIds.flPageLayer).getChildAt(0)
        }
        return result
    }

    private fun updateMargins() {
        // The offset is the status-bar height (which depends on topLayer) plus the line height.
        // ivQun sits half a line below the status bar and the app icon a full line below it; for
        // example, a 72 px status bar and a 48 px line give 96 and 120.
        val marginTop2 = DisplayUtils.getStatusBarHeightIfNeeded(this.getContext(), this.topLayer)
        val marginTop1 = this.getContext().getPixelSize(R.dimen.line_height)
        constraintPort.setMargin(R.id.ivQun, ConstraintSet.TOP, marginTop2 + marginTop1 / 2)
        constraintLand.setMargin(R.id.ivQun, ConstraintSet.TOP, marginTop2 + marginTop1 / 2)
        constraintPort.setMargin(ViewIds.ivAppIcon, ConstraintSet.TOP, marginTop2 + marginTop1)
        constraintLand.setMargin(ViewIds.ivAppIcon, ConstraintSet.TOP, marginTop2 + marginTop1)
        // Both sets are updated so a later orientation switch keeps the margins, but only the
        // current orientation's set is applied now.
        if (landscape) {
            constraintLand.applyTo((this.findViewById<ConstraintLayout>(ViewIds.lovRootView)))
        } else {
            constraintPort.applyTo((this.findViewById<ConstraintLayout>(ViewIds.lovRootView)))
        }
    }

    private fun openRelatedApp() {
        AppLauncher.openApp(this.getContext(), "com.senyou.applock")
    }

    private fun isOwnPackage(): Boolean {
        return this.getContext().getPackageName() == this.lockPkg
    }

    override fun onClicked(view: HoldButtonView) {
        // A tap on the hold button sends the user to the home screen.
        IntentUtils.goHome(this.getContext())
    }

    fun clearPage() {
        this.findViewById<FrameLayout>(ViewIds.flPageLayer).removeAllViews()
    }

    fun getToolbar(): ILLView {
        return this.findViewById<ILLView>(ViewIds.toolbar)
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.attached.set(false)
        val filter = IntentFilter()
        BroadcastSender.registerReceiver2(this.mRecv, filter)
        // The page is rebuilt on every attach, so it reflects lockPkg as it is at that moment.
        this.showPage()
        AppRuntime.getInstance2().addListener(this)
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.attached.set(false)
        // Each step mirrors a registration or fill done in onAttachedToWindow; the pop layer and
        // the fingerprint prompt are also cleared.
        BroadcastSender.unregisterReceiver2(this.mRecv)
        this.findViewById<FrameLayout>(ViewIds.flPageLayer).removeAllViews()
        this.findViewById<FrameLayout>(ViewIds.flPopLayer).removeAllViews()
        this.findViewById<ILLView>(ViewIds.toolbar).hideFingerprint()
        AppRuntime.getInstance2().removeListener(this)
    }

    fun setTopLayer(value: Boolean) {
        this.topLayer = value
        // Margins are recomputed at once because the status-bar offset depends on this flag.
        this.updateMargins()
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
    }

    override fun onCancelled(view: HoldButtonView) {
        this.clearState()
    }

    override fun onConfirmed(view: HoldButtonView) {
        // Confirming fades the page out and reports onShown to the listener, if one is set.
        view.startFadeOut()
        if (this.listener != null) {
            this.listener!!.onShown(this)
        }
    }

    override fun onBoostSelected(view: ILLView) {
        AccActivity.start(this.getContext(), true)
    }

    override fun onThemeSelected(view: ILLView) {
        // The theme screen is started before the listener hears onHidden.
        TtActivity.start(this.getContext(), true)
        if (this.listener != null) {
            this.listener!!.onHidden(this)
        }
    }

    override fun onRetry(view: ILLView) {
        if (this.listener != null) {
            this.listener!!.onDismissed(this)
        }
    }

    override fun onEnabled() {
        if (AppRuntime.getInstance2().overlayGranted) {
            this.setPanelVisible(false, false)
        } else {
            this.setPanelVisible(true, false)
        }
    }

    override fun onDisabled() {
    }

    fun bindAlertClick(bindAll: Boolean) {
        val linearView = this.findViewById<LinearLayout>(ViewIds.alertView)
        // A click on the alert view launches a fixed package name through AppLauncher.
        linearView.setOnClickListener { openRelatedApp() }
    }

    fun setLandscape(landscape1: Boolean, animate: Boolean = false) {
        landscape = landscape1
        if (animate) {
            val transitionSet: TransitionSet = AutoTransition()
            transitionSet.setDuration(400L)
            transitionSet.setInterpolator(LinearInterpolator())
            // This must begin before applyTo so the constraint change animates over 400 ms with
            // linear timing.
            TransitionManager.beginDelayedTransition(this.findViewById<ConstraintLayout>(ViewIds.lovRootView), transitionSet)
        }
        if (landscape) {
            // The landscape spacer width is the nav-bar size only when getScreenRotation returns
            // 3, otherwise 1 px; this edit stays in constraintLand, so later updateMargins calls
            // apply it too.
            this.constraintLand.constrainWidth(R.id.navSpace,
              if (AppLockHelper.getScreenRotation(this.getContext()) == 3) this.inNavHeight else 1)
            this.constraintLand.applyTo(this.findViewById<ConstraintLayout>(ViewIds.lovRootView))
        } else {
            this.constraintPort.applyTo((this.findViewById<ConstraintLayout>(ViewIds.lovRootView)))
        }
        val toolbarView = this.findViewById<ILLView>(ViewIds.toolbar)
        // The toolbar gets the same orientation flag so its layout follows the overlay.
        toolbarView.updateLayout(landscape1)
    }

    fun setAppIcon(icon: Drawable?) {
        this.findViewById<ImageView>(ViewIds.ivAppIcon).setImageDrawable(icon)
    }

    private fun clearState() {
    }

    companion object
}
