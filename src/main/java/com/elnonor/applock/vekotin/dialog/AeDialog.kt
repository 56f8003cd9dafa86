/*
 * Lists exit time limits in a dialog and reports the chosen one. A RecyclerView shows display
 * names from one string array, and a tap maps the row's position to the same index in a parallel
 * value array. The chosen value goes to selectionCallback after the dialog is dismissed.
 */
package com.elnonor.applock.vekotin.dialog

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
import com.elnonor.applock.ViewIds
import org.nortatec.special.base.sipuli.BaseDialog

class AeDialog : BaseDialog() {
    /**
     * This is read only when a row is tapped, and as a plain field it is not restored if the
     * dialog is recreated.
     */
    var selectionCallback: ((time: String) -> Unit)? = null

    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.rvTimeList)
        val safeContext = recyclerView.context

        val adapter = TimeAdapter(safeContext)
        recyclerView.layoutManager = LinearLayoutManager(safeContext)
        recyclerView.adapter = adapter
    }

    private fun onTimeSelected(position: Int, value: String) {
        dismissSafely()
        selectionCallback?.invoke(value)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.dialog_shortcut_exit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Both arrays must line up index by index. The row count comes from names, so if values is
     * shorter than names, tapping a row past its end throws.
     */
    private inner class TimeAdapter(private val ctx: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val names = ctx.resources.getStringArray(R.array.shortcut_exit_time_limit_name)
        private val values = ctx.resources.getStringArray(R.array.shortcut_exit_time_limit_value)

        override fun getItemCount(): Int {
            return names.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TimeViewHolder) {
                holder.titleView.text = names[position]
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_time, parent, false)
            return TimeViewHolder(itemView)
        }

        private inner class TimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val titleView: TextView

            init {
                // Forces each row to full width and content height.
                itemView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )

                titleView = itemView.findViewById(R.id.tvTitle)

                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // adapterPosition is -1 (RecyclerView.NO_POSITION) while the row has no current
                // position, so such taps are ignored rather than used as an index.
                val index = adapterPosition

                if (index < 0) return

                // For example, tapping the third row gives index 2, so values[2] is reported while
                // names[2] was the text shown.
                onTimeSelected(index, values[index])
            }
        }
    }

    companion object {
        fun create(manager: FragmentManager): AeDialog {
            val instance = AeDialog()
            instance.show(manager, "")

            return instance
        }
    }
}
