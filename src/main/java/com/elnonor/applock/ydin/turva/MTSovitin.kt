/*
 * Adapter that shows each entry of a VaultRepository's mediaList while a batch job runs over it.
 * setData swaps the repository and rebinds every row. A full bind resets the flag, marks the row
 * from delPaths, movPaths or errPaths, and issues an ImageManager request chosen by data.index. As
 * the job runs, updateItem posts a payload change for one row. The payload bind then only updates
 * the flag and placeholder and starts a rotate animation, without a new image request. The path
 * sets are read on every bind, so they must be updated before updateItem is called for a row.
 */
package com.elnonor.applock.ydin.turva

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.android.extensions.context
import app.android.extensions.isIndexOut
import app.imageloader.ImageManager
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.VaultRepository

/**
 * Progress grid over a VaultRepository; each row shows a file being hidden, restored or deleted,
 * and its flag reflects delPaths, movPaths and errPaths.
 */
class MTSovitin : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Nullable; while it is null, getItemCount is 0 and both bind paths return early.
     */
    private var data: VaultRepository? = null

    fun setData(data: VaultRepository?) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data?.mediaList?.size ?: 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ItemViewHolder) return
        val data = this.data ?: return

        val item = data.mediaList[position]
        holder.apply {
            val itemContext = holder.context
            // Holders are recycled, so the animation and flag icon left from an earlier row are
            // cleared and the placeholder is shown before this row's state is applied.
            flagView.clearAnimation()
            flagView.setImageBitmap(null)
            placeholder.visibility = View.VISIBLE
            // delPaths is checked first, so a path also in movPaths or errPaths shows as
            // deleted.
            if (data.delPaths.contains(item.path)) {
                placeholder.visibility = View.GONE
                // A deleted row shows only the success flag, with both the image and the
                // placeholder removed.
                imageView.setImageDrawable(null)
                flagView.setImageResource(R.drawable.ic_success)
            } else if (data.movPaths.contains(item.path)) {
                flagView.setImageResource(R.drawable.ic_selected)
            } else if (data.errPaths.contains(item.path)) {
                flagView.setImageResource(R.drawable.ic_failure)
            }

            // data.index picks the request. 2 calls hideFile with the description, 1 calls
            // restoreFile with the name, 0 calls deleteFile with true, and any other value calls
            // deleteFile with the path alone. Every branch passes getMediaType(true) and targets
            // imageView.
            if (data.index == 2) {
                ImageManager.createRequest(itemContext)
                    .hideFile(item.path, item.description)
                    .setMimeType(item.getMediaType(true))
                    .into(imageView)
            } else if (data.index == 1) {
                ImageManager.createRequest(itemContext)
                    .restoreFile(item.path, item.name)
                    .setMimeType(item.getMediaType(true))
                    .into(imageView)
            } else if (data.index == 0) {
                ImageManager.createRequest(itemContext)
                    .deleteFile(item.path, true)
                    .setMimeType(item.getMediaType(true))
                    .into(imageView)
            } else {
                ImageManager.createRequest(itemContext)
                    .deleteFile(item.path)
                    .setMimeType(item.getMediaType(true))
                    .into(imageView)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_of_associate_vault, parent, false)
        return ItemViewHolder(itemView)
    }

    fun updateItem(position: Int) {
        val data = this.data ?: return
        // Positions that isIndexOut reports for mediaList are ignored, so no change is posted for
        // a row that does not exist.
        if (data.mediaList.isIndexOut(position)) return
        // The payload value 1 only makes the payload list non-empty so the payload bind runs; its
        // content is never read.
        notifyItemChanged(position, 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // With no payload, the base class forwards to the full bind above.
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        if (holder !is ItemViewHolder) return
        val context = holder.itemView.context
        val data = this.data ?: return
        val item = data.mediaList[position]
        if (data.delPaths.contains(item.path)) {
            holder.apply {
                placeholder.visibility = View.GONE
                flagView.setImageResource(R.drawable.ic_success)
                // The full bind clears the image at once, but here it is cleared in
                // onAnimationEnd, after the flag's rotation finishes.
                val animation = AnimationUtils.loadAnimation(context, R.anim.anim_rotate_center_180)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        imageView.setImageDrawable(null)
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                flagView.startAnimation(animation)
            }
        } else {
            holder.apply {
                // The placeholder is shown again here because a payload bind skips the reset at
                // the top of the full bind. A path in none of the sets keeps whatever flag it had.
                placeholder.visibility = View.VISIBLE
                if (data.movPaths.contains(item.path)) {
                    flagView.setImageResource(R.drawable.ic_selected)
                    // A moved path gets the selected icon together with a rotation animation.
                    val animation = AnimationUtils.loadAnimation(context, R.anim.anim_rotate_center_360)
                    flagView.startAnimation(animation)
                } else if (data.errPaths.contains(item.path)) {
                    // Failed paths get the failure icon here, as a full rebind shows for the
                    // same state.
                    flagView.setImageResource(R.drawable.ic_failure)
                }
            }
        }

    }

    private class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val placeholder: View = itemView.findViewById(R.id.flPlaceholder)
        val imageView: ImageView = itemView.findViewById(R.id.ivImage)
        val flagView: ImageView = itemView.findViewById(R.id.ivFlag)

        init {
            // Overrides the inflated layout params with full width and wrapped height.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
