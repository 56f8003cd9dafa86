/*
 * A rating dialog on dialog_rate whose flow depends on rateMode, which is read once from settings.
 * In mode 1 a star change is final: the stars are disabled, and a low rate fades the dialog out. A
 * higher rate opens the store instead, and when the user comes back onResume schedules the same
 * fade-out through handler messages 10 and 11. In other modes a star change only switches between
 * the feedback and guide links, and tapping either link or the close button dismisses the dialog.
 */
package com.elnonor.applock.vekotin.dialog

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.SettingsDefaults
import com.elnonor.applock.util.getSafeContext
import com.elnonor.applock.util.leaveContextSafety
import com.elnonor.applock.vekotin.RsView
import app.market.MarketLauncher
import app.android.extensions.sendEmptyMessageDelayedX
import org.nortatec.special.base.sipuli.BaseDialog

class AbDig : BaseDialog() {
    private var feedbackPending = false
    /**
     * Evaluated on the first star change and then kept, so later changes to the setting do not
     * affect an open dialog.
     */
    private val rateMode: Int by lazy {
        SettingsDefaults.getDefaultMode(getSafeContext())
    }

    /**
     * For example, rate 4 hides the title and schedules the fade. Rate 5 sets feedbackPending and
     * opens the store, leaving the fade to onResume.
     */
    private fun onRated(rate: Int) {
        requireView().findViewById<RsView>(ViewIds.starView).setDisable(true)
        if (rate <= 4) {
            hideTitle()
            return
        }
        // Set before leaving so that onResume can tell a return from the store apart from any
        // other resume.
        feedbackPending = true
        leaveContextSafety(getSafeContext())
        MarketLauncher.openStore(getSafeContext())
    }

    /**
     * INVISIBLE keeps the title's space in the layout, while the guide link is removed entirely
     * with GONE.
     */
    private fun hideTitle() {
        requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(ViewIds.tvGuide).visibility = View.GONE
        // Message 11 fades the card out and dismisses the dialog
        handler.sendEmptyMessageDelayedX(11, 800)
    }

    /**
     * Every lookup uses requireView, so this must run after the view exists; onViewCreated calls
     * it.
     */
    private fun setupListeners() {
        requireView().findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener {
            dismissSafely()
        }

        requireView().findViewById<TextView>(ViewIds.tvFeedback).setOnClickListener {
            leaveContextSafety(getSafeContext())
            AppLockHelper.getAppLabel(getSafeContext())
            dismissSafely()
        }

        requireView().findViewById<TextView>(ViewIds.tvGuide).setOnClickListener {
            leaveContextSafety(getSafeContext())
            MarketLauncher.openStore(getSafeContext())
            dismissSafely()
        }

        requireView().findViewById<RsView>(ViewIds.starView).setDoOnRateChanged {
            // Mode 1 commits the rate at once; any other value only switches the links.
            if (rateMode == 1) {
                onRated(it)
            } else {
                updateGuideVisibility(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_rate, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Cleared first so that a later resume does not schedule the fade a second time.
        if (feedbackPending) {
            feedbackPending = false
            // Message 10 hides the title once the user is back
            handler.sendEmptyMessageDelayedX(10, 500)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }

    /**
     * Rates up to 4 show the feedback link and higher rates show the store guide; for example, 3
     * shows feedback and 5 shows the guide.
     */
    private fun updateGuideVisibility(rate: Int) {
        if (rate <= 4) {
            requireView().findViewById<TextView>(ViewIds.tvFeedback).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.tvGuide).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.tvFeedback).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.tvGuide).visibility = View.VISIBLE
        }
    }

    override fun onHandlerMessage(msg: Message) {
        super.onHandlerMessage(msg)
        // Codes other than 10 and 11 get only the base class handling.
        when (msg.what) {
            10 -> hideTitle()
            11 -> {
                // Fades the card from opaque to transparent over 400 ms; dismissal waits for the
                // end, so hideTitle leads to a close about 1200 ms later (800 + 400).
                var anim = ObjectAnimator.ofFloat(requireView().findViewById<CardView>(ViewIds.container), "alpha", 1.0f, 0f)
                anim.duration = 400
                anim.addListener(object : Animator.AnimatorListener {
                    // Only the end callback acts; a cancelled Animator also reaches
                    // onAnimationEnd, so a cancelled fade still dismisses.
                    override fun onAnimationEnd(animator: Animator) {
                        dismissSafely()
                    }

                    override fun onAnimationCancel(animator: Animator) {

                    }

                    override fun onAnimationRepeat(animator: Animator) {

                    }

                    override fun onAnimationStart(animator: Animator) {

                    }
                })
                anim.start()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Shown with an empty tag and no arguments; all state comes from settings and from what
         * the user taps.
         */
        fun create(manager: FragmentManager): AbDig {
            val dig = AbDig()
            dig.show(manager, "")
            return dig
        }
    }
}
