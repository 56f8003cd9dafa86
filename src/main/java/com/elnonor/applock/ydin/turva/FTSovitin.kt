/*
 * Lists the files of a VaultRepository with a status flag per row. A full bind draws the flag that
 * matches delPaths, movPaths or errPaths, without animation. refreshItem asks for a partial bind
 * with a payload, which sets the flag and plays the delete or move animation. Until setState
 * passes a non-null repository, the list has no rows. The sets are read at bind time, so the
 * repository must be updated before refreshItem is called.
 */
package com.elnonor.applock.ydin.turva

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.android.extensions.context
import app.android.extensions.isIndexOut
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.VaultRepository
import com.elnonor.applock.kernel.hidden.HideFile
import com.elnonor.applock.kernel.hidden.HideItem

class FTSovitin : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var repository: VaultRepository? = null

    fun setState(repository: VaultRepository?) {
        this.repository = repository
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // A null repository or file list gives zero rows.
        return repository?.fileList?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is FlagViewHolder) return

        val state = repository ?: return

        val item = state.fileList[position]
        holder.bind(item)

        holder.getDivider().visibility = if (
            position != itemCount - 1
        ) View.VISIBLE else View.GONE

        // 清除当前文件正在播放的动画
        val flag = holder.getFlag()
        // A recycled holder may still be animating or showing the previous file's flag. Clearing
        // both means a file in none of the sets shows an empty flag.
        flag.clearAnimation()
        flag.setImageBitmap(null)

        // The checks run in order, so a path found in several sets shows the first match: delete,
        // then move, then error.
        if (state.delPaths.contains(item.path))
            flag.setImageResource(R.drawable.ic_flag_done)
        else if (state.movPaths.contains(item.path))
            flag.setImageResource(R.drawable.ic_flag_done)
        else if (state.errPaths.contains(item.path))
            flag.setImageResource(R.drawable.ic_flag_error)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_file_transfer, parent, false)
        return FlagViewHolder(view)
    }

    fun refreshItem(pos: Int) {
        val state = repository ?: return
        // Positions that isIndexOut reports outside fileList are ignored, so no change is posted
        // for them.
        if (state.fileList.isIndexOut(pos)) return

        // A non-empty payload sends the bind through the three-argument onBindViewHolder, which
        // animates the flag. The value 1 itself is never read.
        notifyItemChanged(pos, 1)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payload, super forwards to the two-argument onBindViewHolder for a full,
        // unanimated rebind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        if (holder !is FlagViewHolder) return

        val state = repository ?: return

        val item: HideItem = state.fileList[position]
        if (state.delPaths.contains(item.path)) {
            holder.getFlag().setImageResource(R.drawable.ic_flag_done)
            // 删除动画
            val deleteAnim =
                AnimationUtils.loadAnimation(holder.context, R.anim.vault_delete_flag)
            deleteAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            holder.getFlag().startAnimation(deleteAnim)
        } else if (state.movPaths.contains(item.path)) {
            holder.getFlag().setImageResource(R.drawable.ic_flag_done)
            // A move shows the same done flag as a delete but plays a different animation.
            val deleteAnim = AnimationUtils.loadAnimation(
                holder.context,
                R.anim.vault_move_flag
            )
            holder.getFlag().startAnimation(deleteAnim)
        } else if (state.errPaths.contains(item.path)) {
            // Errors only change the image and play no animation.
            holder.getFlag().setImageResource(R.drawable.ic_flag_error)
        }

    }

    private inner class FlagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView
        private val flag: ImageView
        private val title: TextView
        private val desc: TextView
        private val divider: View

        init {
            itemView.setLayoutParams(RecyclerView.LayoutParams(-1, -2))
            icon = itemView.findViewById(R.id.ivIcon)
            flag = itemView.findViewById(R.id.ivFlag)
            title = itemView.findViewById(R.id.tvTitle)
            desc = itemView.findViewById(R.id.tvDesc)
            divider = itemView.findViewById(R.id.divBottom)
        }

        fun getDivider(): View {
            return this.divider
        }

        fun getFlag(): ImageView {
            return flag
        }

        fun bind(data: HideFile) {
            this.icon.setImageResource(data.getTypeIconResource())
            this.title.text = data.title
            this.desc.text = data.getDisplayPath(this.context)
        }
    }
}
