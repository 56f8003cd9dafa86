package org.nortatec.special.base.sipuli.view.bannerview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

/**
 * Banner pager: pages from a [BaseBannerAdapter] in a ViewPager2, advancing by themselves every
 * interval while auto play is on, with a margin between pages and the neighbours revealed at the
 * sides.
 */
class BannerViewPager<T, VH : BaseViewHolder<T>> : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun interface OnPageClickListener {
        fun onPageClick(position: Int)
    }

    private val pager = ViewPager2(context).also { addView(it, LayoutParams(-1, -1)) }
    private val loopHandler = Handler(Looper.getMainLooper())
    private var adapter: BaseBannerAdapter<T, VH>? = null
    private var clickListener: OnPageClickListener? = null
    private var autoPlay = false
    private var interval = 3000L
    private var pageMargin = 0
    private var revealWidth = 0
    private var pageStyle = 0

    private val loop = object : Runnable {
        override fun run() {
            val count = adapter?.itemCount ?: 0
            if (count > 1) {
                pager.currentItem = (pager.currentItem + 1) % count
                loopHandler.postDelayed(this, interval)
            }
        }
    }

    fun setOnPageClickListener(listener: OnPageClickListener) {
        clickListener = listener
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setAdapter(adapter: BaseBannerAdapter<T, VH>) {
        this.adapter = adapter
        adapter.pageClickListener = { position -> clickListener?.onPageClick(position) }
    }

    fun setInterval(interval: Int) {
        this.interval = interval.toLong()
    }

    fun setPageMargin(margin: Int) {
        pageMargin = margin
    }

    fun setRevealWidth(width: Int) {
        revealWidth = width
    }

    fun setPageStyle(style: Int) {
        pageStyle = style
    }

    /** Shows the pages of [data] and starts the loop when auto play is on. */
    fun create(data: List<T>) {
        val adapter = adapter ?: return
        adapter.data.clear()
        adapter.data.addAll(data)
        val inner = pager.getChildAt(0) as RecyclerView
        val side = pageMargin + revealWidth
        inner.setPadding(side, 0, side, 0)
        inner.clipToPadding = false
        pager.offscreenPageLimit = 1
        pager.setPageTransformer(MarginPageTransformer(pageMargin))
        pager.adapter = adapter
        adapter.notifyDataSetChanged()
        startLoop()
    }

    fun startLoop() {
        stopLoop()
        if (autoPlay) loopHandler.postDelayed(loop, interval)
    }

    fun stopLoop() {
        loopHandler.removeCallbacks(loop)
    }

    override fun onDetachedFromWindow() {
        stopLoop()
        super.onDetachedFromWindow()
    }
}
