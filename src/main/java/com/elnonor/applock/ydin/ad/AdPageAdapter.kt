/*
 * Supplies a two-page pager whose titles and fragments are built once in init at matching indices:
 * page 0 is LSFragment and page 1 is ASFragment. getCount uses the number of titles, so both lists
 * must stay the same length, or getItem fails for an index it does not have.
 */
package com.elnonor.applock.ydin.ad

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.elnonor.applock.R
import org.nortatec.special.base.sipuli.BaseFragment

class AdPageAdapter(private val ctx: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val titles: ArrayList<String> by lazy { ArrayList<String>() }
    private val fragments: MutableList<BaseFragment> = ArrayList<BaseFragment>()

    init {
        titles.add(ctx.getString(R.string.page_title_sys))
        titles.add(ctx.getString(R.string.title_mission))
        fragments.add(LSFragment())
        fragments.add(ASFragment())
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles.get(position)
    }

    override fun getItem(position: Int): Fragment {
        return fragments.get(position)
    }

    override fun getCount(): Int {
        return titles.size
    }

    /**
     * POSITION_NONE marks every page as changed whenever notifyDataSetChanged runs, so the pager
     * removes and re-adds each page.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
