/*
 * Supplies a pager with a single page: one SkinListFragment titled with the device theme string
 * and created once in init with the lock flag. The page count comes from titles, so titles and
 * fragments must be added together.
 */
package com.elnonor.applock.ydin.skin

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.elnonor.applock.R
import org.nortatec.special.base.sipuli.BaseFragment

class SkinPageAdapter(
    private val ctx: Context,
    fm: FragmentManager,
    hasActiveLock: Boolean
) : FragmentPagerAdapter(fm) {

    private val titles: ArrayList<String> by lazy {
        ArrayList<String>()
    }
    private val fragments: MutableList<BaseFragment> = mutableListOf()

    /**
     * Only the first page is checked, and null is returned when it is some other fragment type.
     */
    val listFragment: SkinListFragment?
        get() = if (fragments[0] is SkinListFragment) {
            fragments[0] as SkinListFragment
        } else {
            null
        }

    init {
        titles.add(ctx.getString(R.string.theme_device))
        fragments.also {
            it.add(SkinListFragment.newInstance(hasActiveLock))
        }
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

    /**
     * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so the
     * pages are rebuilt.
     */
    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
