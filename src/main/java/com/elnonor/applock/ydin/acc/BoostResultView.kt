/*
 * Shows the result screen of a memory boost and, when the last boost is older than the cooldown,
 * runs the boost after its animation. initView inflates the layout, wires a HexagonAnimLayout
 * listener and picks one of two paths based on the stored last boost time. On the boost path a
 * spinner turns for 2000 ms while a counter drops from releasedSize to zero, then the layout fades
 * out and later reports onFinish. onFinish kills processes, records the time, broadcasts and calls
 * doOnBoostFinish. The detached flag stops that work once the view has been left or closed.
 */
package com.elnonor.applock.ydin.acc

import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.elnonor.applock.R
import com.elnonor.applock.kernel.widget.base.BackKeyView
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.MemoryUtils
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe
import app.device.DisplayUtils
import app.device.IntentUtils
import kotlin.math.abs

class BoostResultView(context: Context) : BackKeyView(context) {

	override val eventName: String
		get() = ""

	var type: Int = 0

	private val constraints = ConstraintSet()

	/**
	 * Memory threshold converted to megabytes. It is shown as the amount freed, used as the
	 * countdown's start value and put into the success message, e.g. 300 gives "300M".
	 */
	private var releasedSize = MemoryUtils.toMegabytes(MemoryUtils.getMemoryThreshold(context))

	/**
	 * Caller's callback. It runs when a boost completes in onFinish, or, on the cooldown path, is
	 * posted once after construction without any boost.
	 */
	var doOnBoostFinish: (() -> Unit)? = null

	/**
	 * True once back was pressed or the view left the window; onFinish then returns before
	 * touching the text or killing processes. Attaching again resets it to false.
	 */
	private var detached = false
	/**
	 * Chosen once in initView by the cooldown check; onFinish does its work only when this is
	 * true.
	 */
	private var boostNeeded: Boolean = false

	companion object {
		/**
		 * Two minutes in milliseconds; a boost within this span of the last one is skipped.
		 */
		private const val BOOSTER_COOLDOWN_TIME: Long = 120000
	}

	init {
		initView(context)
	}

	/**
	 * Runs off the main thread through SafeAsyncTask, handing ProcessKiller a list of the home
	 * launcher packages plus this app's own package name.
	 */
	private fun killApps() {
		val asyncTask = SafeAsyncTask<Any, Any, Boolean>()
		asyncTask.setBackgroundTask {
			val startTime = System.currentTimeMillis()
			val processesToKill = mutableListOf<String>()
			processesToKill.addAll(IntentUtils.getHomeLauncherPackages(context))
			processesToKill.add("com.elnonor.applock")
			ProcessKiller.killProcesses(context, processesToKill)
			val endTime = System.currentTimeMillis()
			true
		}
		asyncTask.executeSafe()
	}

	/**
	 * Marks the view as left so a pending onFinish does nothing.
	 */
	override fun performBackClick() {
		super.performBackClick()
		detached = true
	}

	/**
	 * Moves the particle view's top down by the status bar height when DisplayUtils returns one.
	 * It reuses the set cloned in initView, so the other constraints stay as inflated.
	 */
	override fun setTopLayer(isTopLayer: Boolean) {
		constraints.connect(R.id.particleView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, DisplayUtils.getStatusBarHeightIfNeeded(context, isTopLayer))
		constraints.applyTo(getViewById(R.id.contentView) as ConstraintLayout)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		detached = false
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		detached = true
	}

	// Created lazily: this is first used from initView(), before later property initializers run
	private var viewCache: HashMap<Int, View?>? = null

	/**
	 * Looks up each id once with findViewById and keeps the result. A null result is not
	 * remembered, so a missing view is searched again on the next call.
	 */
	override fun getViewById(viewId: Int): View? {
		if (viewCache == null) {
			viewCache = HashMap()
		}
		var view = viewCache!![viewId]
		if (view == null) {
			view = findViewById(viewId)
			viewCache!![viewId] = view
		}
		return view
	}

	private fun initView(context: Context) {
		LayoutInflater.from(context).inflate(R.layout.booster_result_layout, this)
		// Copies the inflated constraints so setTopLayer can change only the particle view's top
		// margin.
		constraints.clone(getViewById(R.id.contentView) as ConstraintLayout)

		(getViewById(R.id.btnBack) as ImageButton).setOnClickListener {
			// Set before the callback so an animation end after the back press is ignored.
			detached = true
			doOnClickBack?.invoke(this@BoostResultView)
		}

		(getViewById(R.id.hexAnimLayout) as HexagonAnimLayout).setAnimListener(object : HexagonAnimLayout.AnimListener {
			override fun onFinish() {
				// The view was closed while animating, so the message, process killing, saved time
				// and broadcast are all skipped.
				if (detached) {
					return
				}
				if (boostNeeded) {
					val freemed = context.getString(R.string.acc_success_msg)
					(getViewById(R.id.tvSize) as TextView).text = String.format(freemed, "${releasedSize}M")
				}
				if (!boostNeeded) {
					return
				}
				// Kills first, then stores the time that starts the next cooldown, then notifies
				// the broadcast receivers and the caller.
				killApps()
				LockPrefs.setLastBoostTime(context, System.currentTimeMillis())
				BroadcastSender.sendAction("com.elnonor.applock.ACTION_TURVA_SUCCESS")
				doOnBoostFinish?.invoke()
			}

			override fun onFadeStart() {
				(getViewById(R.id.particleView) as ParticleView?)?.playBurst(true)
			}

			override fun onSpinStart() {
				(getViewById(R.id.particleView) as ParticleView?)?.playBurst(false)
			}

			override fun onInnerAnimProgress(percent: Float) {

			}

			override fun onFadeCancelled(loopIndex: Int) {

			}

			override fun onInnerAnimEnd() {

			}

			override fun onProgress(progress: Float) {

			}

			override fun onRepeat(loopIndex: Int) {

			}
		})

		val lastBoostTime = LockPrefs.getLastBoostTime(context)
		// abs also catches a stored time ahead of the clock. E.g. a boost 60000 ms ago gives 60000
		// <= 120000, so this branch shows killer_opt_message and fades out without spinning. A
		// stored 0 gives a large difference and goes to the else branch.
		if (abs(System.currentTimeMillis() - lastBoostTime) <= BOOSTER_COOLDOWN_TIME) {
			boostNeeded = false
			(getViewById(R.id.tvSize) as TextView).text = context.getString(R.string.killer_opt_message)
			(getViewById(R.id.hexAnimLayout) as HexagonAnimLayout).fadeOut()
			// Posted, so it runs after the caller has set doOnBoostFinish on the new view.
			post { doOnBoostFinish?.invoke() }
		} else {
			// Boost path: spin for 2000 ms, then fade out, while the countdown below runs over the
			// same 2000 ms.
			boostNeeded = true
			(getViewById(R.id.tvSize) as TextView).text = "${releasedSize}M"
			(getViewById(R.id.hexAnimLayout) as HexagonAnimLayout).startSpinner()
			(getViewById(R.id.hexAnimLayout) as HexagonAnimLayout).postDelayed({
				(getViewById(R.id.hexAnimLayout) as HexagonAnimLayout).fadeOut()
			}, 2000)

			// Counts the shown figure down from releasedSize to 0, e.g. from 300M to 0M with
			// easing. onFinish then replaces it with the success text carrying the full 300M.
			val objectAnimator = ValueAnimator.ofFloat(releasedSize.toFloat(), 0f)
			objectAnimator.duration = 2000
			objectAnimator.interpolator = AccelerateDecelerateInterpolator()
			objectAnimator.addUpdateListener {
				(getViewById(R.id.tvSize) as TextView).text = "${(it.animatedValue as Float).toInt()}M"
			}
			objectAnimator.start()
		}
	}


}
