/*
 * Hosts a tabbed pager built from AdPageAdapter under a toolbar whose navigation button acts as
 * back. The first launch opens the second page and later launches open the first, tracked by a
 * flag in FlagStore.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.elnonor.applock.R
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.ydin.ad.AdPageAdapter
import kotlinx.android.synthetic.main.activity_settings.*

class SSActivity : AiActivity(), ViewPager.OnPageChangeListener {

    /**
     * 当前页
     */
    private var currentPage = 0

    /**
     * 页面
     */
    private val pageAdapter: AdPageAdapter by lazy {
        AdPageAdapter(this, supportFragmentManager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupToolbar()
        setupViewPager()
        onAfterCreate()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setupViewPager() {
        viewPager.adapter = pageAdapter
        // With the offscreen limit equal to the page count, no page is destroyed when switching
        // tabs.
        viewPager.offscreenPageLimit = pageAdapter.count
        viewPager.addOnPageChangeListener(this)
        // 首次进入时显示第二页
        if (!FlagStore.isShowSettings4(this)) {
            FlagStore.setShowSettings4(this, true)
            currentPage = 1
        }
        viewPager.currentItem = currentPage
        // The tab layout is linked after the current item is set, so the tabs open on the chosen
        // page.
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun onAfterCreate() {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {

    }

    companion object {

        /**
         * 启动
         */
        fun start(ctx: Context) {
            if (ctx is AiActivity) {
                // The service is stopped only when the caller is an AiActivity, mirroring
                // SPPActivity.start.
                ctx.stopAppService()
            }
            ctx.startActivity(Intent(ctx, SSActivity::class.java))
        }
    }
}
