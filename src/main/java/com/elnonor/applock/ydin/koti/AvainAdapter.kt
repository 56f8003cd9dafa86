package com.elnonor.applock.ydin.koti

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages of the main screen's view pager: the app list ([AvainFragment]). The page shown last is
 * kept as the current fragment, so the screen can forward search and resume calls to it.
 */
class AvainAdapter(private val ctx: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val pages: List<AvainFragment> = listOf(AvainFragment.newInstance())

    private var current: AvainFragment? = null

    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Fragment = pages[position]

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        current = `object` as? AvainFragment
    }

    /** The page on screen, or null before the pager has shown one. */
    fun currentFragment(): AvainFragment? = current
}
