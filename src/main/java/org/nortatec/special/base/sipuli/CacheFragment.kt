/*
 * Fragment that builds its view once through createView and then initView, and returns that same
 * View from every later onCreateView.
 */
package org.nortatec.special.base.sipuli

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class CacheFragment : BaseFragment() {
    @Transient private var viewCache: HashMap<*, *>? = null

    private var view: View? = null

    protected abstract fun createView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View

    protected abstract fun initView(view: View)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (view == null) {
            // On first creation the container must be non-null, or this throws.
            view = createView(inflater, container!!, savedInstanceState)
            initView(view!!)
        }
        val parent = view!!.parent
        // The cached View may still sit in its old parent; detaching it lets the framework add it
        // again without a parent conflict.
        if (parent != null && parent is ViewGroup) {
            parent.removeView(view)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun clearViews() {
        viewCache?.clear()
    }
}
