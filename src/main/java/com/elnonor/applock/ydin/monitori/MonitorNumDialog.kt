/*
 * Offers a list of count limits in a dialog and reports the one the user picks. The visible names
 * and the reported values come from two string arrays matched by index. show adds a new dialog
 * with an empty tag and returns it. The caller sets onValueSelected on the returned dialog before
 * a row is tapped. A tap dismisses the dialog and then passes the value at the tapped index to the
 * callback.
 */
package com.elnonor.applock.ydin.monitori

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.R
import org.nortatec.special.base.sipuli.BaseDialog

class MonitorNumDialog : BaseDialog() {

    companion object {
        fun show(manager: FragmentManager): MonitorNumDialog {
            val mc = MonitorNumDialog()
            mc.show(manager, "")
            return mc
        }
    }

    /**
     * The callback may be null, and in that case a selection only dismisses the dialog.
     */
    var onValueSelected: ((value: String?) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_intruder_num, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // This runs here because initList reads requireView, which needs the view to exist.
        initList()
    }

    private fun initList() {
        val vTimes = requireView().findViewById<RecyclerView>(R.id.rvTimeList)
        val layoutManager = LinearLayoutManager(vTimes.context)
        vTimes.layoutManager = layoutManager
        vTimes.adapter = ValueAdapter(vTimes.context)
    }

    /**
     * The index is not used. The dialog is dismissed before the callback runs.
     */
    private fun notifySelected(index: Int, time: String) {
        dismissSafely()
        onValueSelected?.invoke(time)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class ValueAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val context: Context = context
        /**
         * The row count follows names, so values must have at least as many entries.
         */
        private val names: Array<String> = context.resources.getStringArray(R.array.intruder_num_limit_name)
        private val values: Array<String> = context.resources.getStringArray(R.array.intruder_num_limit_value)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.dialog_time_item, parent, false)
            return ValueHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder !is ValueHolder) return
            holder.title.text = names[position]
        }

        override fun getItemCount(): Int = names.size

        private inner class ValueHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val title: TextView = view.findViewById(R.id.tvTitle)

            init {
                // Sets match-parent width and wrap-content height.
                view.layoutParams = RecyclerView.LayoutParams(-1, -2)
                view.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val idx = adapterPosition
                // The position is negative when the holder no longer has a valid adapter position,
                // and that tap is ignored.
                if (idx < 0) return
                notifySelected(idx, values[idx])
            }
        }
    }
}
