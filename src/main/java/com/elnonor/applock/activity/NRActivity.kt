/*
 * Lists stored notices and lets the user open one by tapping, remove one by swiping, or clear all
 * with a menu item that first slides the visible rows off screen. loadNotices fills the adapter
 * from NoticeSource, and removals go through NoticeManager, whose onNoticeUpdated callback reloads
 * the list. The animating flag is shared by the menu handler, the clear animation and that
 * callback. The activity registers as a NoticeManager listener in setupRecyclerView and
 * unregisters in onDestroy.
 */
package com.elnonor.applock.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemSwipeListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.notice.NoticeManager
import com.elnonor.applock.kernel.notice.NoticeSource
import com.elnonor.applock.kernel.notice.NotificationInfo
import com.elnonor.applock.kernel.notice.UsageAccessChecker
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.service.LdService
import com.elnonor.applock.ydin.notice.NcAdapter
import org.nortatec.special.base.sipuli.view.vr.NpaLinearLayoutManager

class NRActivity : AiActivity(), NoticeManager.NoticeListener {

    /**
     * stopAppService runs only when the caller is an AiActivity. Any other Context skips it
     * through the safe cast and just starts the activity.
     */
    companion object Launcher {
        fun start(ctx: Context) {
            (ctx as? AiActivity)?.stopAppService()
            val intent = Intent(ctx, NRActivity::class.java)
            ctx.startActivity(intent)
        }

    }

    /**
     * True from the start of a clear-all animation until clearNotices finishes. It blocks a second
     * clear and delays list reloads.
     */
    private var animating: Boolean = false
    private val layoutManager: NpaLinearLayoutManager by lazy { NpaLinearLayoutManager(this) }
    private val listAdapter: NcAdapter by lazy { NcAdapter() }
    /**
     * Snapshot of the adapter's data list, filled in onItemSwipeStart so that onItemSwiped can find the swiped notice by
     * position. It is emptied again after each removal.
     */
    private val notices = ArrayList<NotificationInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_list)
        setupToolbar()
        setupRecyclerView()
        loadNotices()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notice, menu)
        return true
    }

    /**
     * Disables and dims the clear item while the adapter's data list is empty. An alpha of 85 out
     * of 255 leaves the icon at about one third opacity. This runs again each time
     * refreshOptionsMenu invalidates the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemClear = menu.findItem(R.id.item_clear)

        if (listAdapter.data.isEmpty()) {
            itemClear.isEnabled = false
            itemClear.icon.alpha = 85
        } else {
            itemClear.isEnabled = true
            itemClear.icon.alpha = 255
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.item_clear -> {
                // A second press during the animation is ignored, so no new animators start on
                // rows that are already moving.
                if (animating) {
                    return true
                }

                animating = true

                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                val visibleCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem + 1
                val animDurationTotal = 600L

                val animDelayTotal = animDurationTotal
                // Each later row gets a shorter duration. With 4 visible rows animDelay is 150, so
                // the durations are 600, 450, 300 and 150 ms. All rows start together, so lower
                // rows leave sooner and the set ends after 600 ms.
                val animDelay = animDelayTotal / visibleCount

                var currentDelay = 0L
                val animatorList = ArrayList<Animator>()

                for (position in firstVisibleItem until firstVisibleItem + visibleCount) {
                    val itemViewHolder = findViewById<RecyclerView>(ViewIds.rvNoticeList).findViewHolderForAdapterPosition(position) ?: continue
                    // Stops the holder from being recycled and bound to another notice while its
                    // view slides out to the list's measured width.
                    itemViewHolder.setIsRecyclable(false)
                    val itemView = itemViewHolder.itemView
                    val animator = ObjectAnimator
                            .ofFloat(itemView, "x", ViewCompat.getX(itemView), findViewById<RecyclerView>(ViewIds.rvNoticeList).measuredWidth.toFloat())
                            .setDuration(animDurationTotal - currentDelay)
                    animatorList.add(animator)
                    currentDelay += animDelay
                }

                val animatorSet = AnimatorSet()
                animatorSet.playTogether(animatorList)
                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) {}
                    // Data is cleared only after the slide-out ends, so the rows leave the screen
                    // before the list empties.
                    override fun onAnimationEnd(animator: Animator) { clearNotices() }
                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationStart(animator: Animator) {}
                })

                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) {}
                    override fun onAnimationEnd(animator: Animator) {}
                    // A cancelled animation still clears the notices, so the clear is not lost and
                    // animating is reset.
                    override fun onAnimationCancel(animator: Animator) {
                        clearNotices()
                    }
                    override fun onAnimationStart(animator: Animator) {}
                })

                animatorSet.start()
            }
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        NoticeManager.getInstance().removeListener(this)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(ViewIds.rvNoticeList).layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.rvNoticeList).adapter = listAdapter
        listAdapter.setEmptyView(R.layout.notice_empty_view)

        val dragAndSwipeCallback = object : OnItemSwipeListener {

            override fun onItemSwipeMoving(c: Canvas, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, isCurrentlyActive: Boolean) {
                val color = ContextCompat.getColor(this@NRActivity, R.color.accent)
                c.drawColor(color)
            }

            override fun onItemSwipeStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                // Copies the adapter's current data list so that onItemSwiped can look up a notice by
                // position.
                notices.clear()
                notices.addAll(listAdapter.data)
            }

            override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                // onItemSwiped reads the snapshot that onItemSwipeStart fills. If that has not run, the list is empty and the
                // check returns. Positions outside the snapshot are ignored the same way.
                if (pos < 0 || pos >= notices.size) {
                    return
                }
                val noticeInfo = notices[pos]
                // The notice is removed only through NoticeManager. The snapshot is then emptied
                // so a stale copy is never used again.
                NoticeManager.getInstance().removeNotice(noticeInfo)
                notices.clear()
            }

            override fun clearView(viewHolder: RecyclerView.ViewHolder, pos: Int) {}
        }

        listAdapter.draggableModule.isSwipeEnabled = true
        listAdapter.draggableModule.setOnItemSwipeListener(dragAndSwipeCallback)
        listAdapter.draggableModule.itemTouchHelperCallback.setSwipeMoveFlags(ItemTouchHelper.START or ItemTouchHelper.END)
        listAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, pos: Int) {
                dismissNotice(pos)
            }
        })

        NoticeManager.getInstance().addListener(this)
    }

    private fun loadNotices() {
        // Replaces the adapter data with everything NoticeSource returns, then refreshes the menu
        // so the clear item's state matches.
        listAdapter.setList(NoticeSource.getAll())
        refreshOptionsMenu()
    }

    fun dismissNotice(pos: Int) {
        stopAppService()
        // The item is read first, and that same object is then passed to the adapter,
        // UsageAccessChecker and NoticeManager, so all three act on the tapped notice.
        val noticeInfo = listAdapter.getItem(pos)
        listAdapter.remove(noticeInfo)
        UsageAccessChecker.openNotice(this, noticeInfo)
        NoticeManager.getInstance().removeNotice(noticeInfo)
        refreshOptionsMenu()
    }

    private fun clearNotices() {
        NoticeManager.getInstance().clearAll()
        listAdapter.setList(null)
        listAdapter.notifyDataSetChanged()
        refreshOptionsMenu()
        animating = false
        LdService.update(this)
    }

    private fun refreshOptionsMenu() {
        invalidateOptionsMenu()
    }

    override fun onNoticeUpdated(notificationInfo: NotificationInfo) {
        if (animating) {
            // 900 ms is longer than the 600 ms slide-out, so the reload runs after clearNotices
            // instead of refilling rows in the middle of the animation.
            Handler(Looper.getMainLooper()).postDelayed({ loadNotices() }, 900L)
        } else {
            loadNotices()
        }
    }

    override fun onNoticeDismissed(notificationInfo: NotificationInfo) {
    }

    override fun onNoticesRefreshed() {
    }
}
