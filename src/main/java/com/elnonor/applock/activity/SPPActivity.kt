/*
 * Shows a full-screen, swipeable preview of media items, with an overflow menu to restore, hide,
 * open or show details of the item on screen. start() puts the list in the app's temporary store
 * under "EXTRA_MEDIA_LIST" and passes the selected position as an intent extra. onCreate takes
 * both back, builds the pager and syncs currentMedia. onPageSelected and removeCurrentPhoto keep
 * currentPosition and currentMedia in step, and every menu action works on currentMedia. After a
 * successful restore or hide, the item is dropped and the pager is rebuilt, and the screen
 * finishes with RESULT_OK once the list is empty.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.core.view.isGone
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.android.extensions.getColorCompat
import app.android.extensions.isIndexOut
import app.android.extensions.setImmersiveStatusBar
import app.android.extensions.setPaddingFast
import app.android.extensions.showToast
import app.device.DisplayUtils
import app.device.ViewUtil
import app.imageloader.ImageManager
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaItem
import com.elnonor.applock.kernel.album.MediaShare
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.ydin.turva.common.ADig
import kotlinx.android.synthetic.main.activity_photo_preview.*
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView as BigImageView

/**
 * 预览页面
 */
class SPPActivity : AiActivity(), ViewPager.OnPageChangeListener {

    /**
     * 当前显示的位置
     */
    private var currentPosition = 0
    /**
     * The item every menu action works on. It stays null until a valid position is synced, and
     * while it is null the overflow menu does not open.
     */
    private var currentMedia: MediaItem? = null

    /**
     * 菜单
     */
    private var popupMenu: PopupWindow? = null

    /**
     * 照片列表
     */
    private var mediaList = mutableListOf<MediaItem>()

    /**
     * 图片页
     */
    private val pageAdapter: PhotoPageAdapter by lazy {
        PhotoPageAdapter()
    }

    /**
     * 加载照片列表
     */
    private fun loadMediaList() {
        // 获取照片列表
        mediaList = AsuraApp.getInstance().takeTemp<MutableList<MediaItem>>("EXTRA_MEDIA_LIST") ?: mutableListOf()
        // Defaults to 0 when the extra is missing. The position is not checked against the list
        // here; syncCurrentMedia and onPageSelected skip out-of-range values. A null from the
        // store leaves an empty list, so the pager shows nothing.
        currentPosition = intent.getIntExtra("EXTRA_SELECTED_POSITION", 0)
    }

    /**
     * 删除当前页面
     */
    private fun removeCurrentPhoto() {
        // The change broadcast goes out before the list is touched, so it is sent even if the
        // removal below throws.
        BroadcastSender.sendSafeChanged()
        try {
            mediaList.removeAt(currentPosition)
            // Reassigning the adapter makes the pager rebuild all its pages from the shortened
            // list.
            viewPager.adapter = pageAdapter
            if (mediaList.isEmpty()) {
                setResult(Activity.RESULT_OK)
                finishWithTransition()
                return
            }
            // Steps back so the item before the removed one is shown; at position 0 the index
            // stays and now points to the item that followed. Example: removing index 2 of 5 shows
            // old index 1, and removing index 0 of 3 shows old index 1 at new index 0.
            if (currentPosition > 0) {
                currentPosition--
            }
            // currentMedia and the title are set directly here rather than left to onPageSelected.
            currentMedia = mediaList[currentPosition]
            tvTitle.text = mediaList[currentPosition].name
            viewPager.currentItem = currentPosition
        } catch (ignore: Throwable) {
        }
    }

    /**
     * 删除照片
     */
    private fun showHideDialog() {
        // Nothing happens when no item is synced. The list changes only when the callback reports
        // error code 0; any other code becomes a toast and the page stays.
        currentMedia?.let { media ->
            // 删除指定图片
            DialogHelper.showConfirmDeleteDialog(
                    this,
                    supportFragmentManager,
                    getString(R.string.photo)
            ) {
                showLoadingDialog()
                // The loading dialog stays up until this callback runs and is dismissed on both
                // success and failure.
                MediaTransfer.get().deleteMedia(media) { errorCode ->
                    dismissProgressDialog()
                    if (errorCode != 0) {
                        showToast(MediaTransfer.getErrorMessage(this@SPPActivity, errorCode))
                    } else {
                        removeCurrentPhoto()
                    }
                }
            }
        }
    }

    /**
     * 打开照片
     */
    private fun openMedia() {
        // stopAppService is called before handing the item to another app, the same step start()
        // takes before launching this screen.
        currentMedia?.let { media ->
            stopAppService()
            MediaShare.shareMedia(this, media)
        }
    }

    /**
     * 复原照片
     */
    private fun showRestoreDialog() {
        // Same flow as showHideDialog but through restoreMedia; on success the item is likewise
        // removed from the preview.
        currentMedia?.let { media ->
            // 复原照片
            DialogHelper.showMoveOutSafeDialog(this, supportFragmentManager) {
                showLoadingDialog()
                MediaTransfer.get().restoreMedia(media) { errorCode ->
                    dismissProgressDialog()
                    if (errorCode != 0) {
                        showToast(MediaTransfer.getErrorMessage(this@SPPActivity, errorCode))
                    } else {
                        removeCurrentPhoto()
                    }
                }
            }
        }
    }

    /**
     * 关闭菜单
     */
    private fun dismissMenu() {
        popupMenu?.dismiss()
        // Clearing the field marks that no menu is open; the popup's dismiss listener does the
        // same when the user closes it.
        popupMenu = null
    }

    /**
     * 同步当前显示的照片
     */
    private fun syncCurrentMedia() {
        // Guards against an empty list or out-of-range position, so currentMedia stays as it was
        // instead of throwing.
        if (mediaList.isIndexOut(currentPosition)) {
            return
        }
        currentMedia = mediaList[currentPosition]
    }

    /**
     * 设置视图
     */
    private fun setupViews() {
        navView.setPaddingFast(bottom = DisplayUtils.getNavBarHeightOrDefault(this))
        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = pageAdapter
        viewPager.currentItem = currentPosition
        if (0 == currentPosition) {
            // 当前显示的是0，这个时候不会触发onPageSelected，同步相册信息
            onPageSelected(0)
        }
        // 打开菜单
        btnMore.setOnClickListener {
            showOverflowMenu()
        }
        // 按当前屏幕方向设置底部导航条
        updateNavVisibility(AppLockHelper.isLandscapeNow(this))
    }

    /**
     * 显示更多
     */
    private fun showOverflowMenu() {
        if (currentMedia != null) {
            // Any open popup is closed first, so two menus never stack.
            dismissMenu()
            val menuView = View.inflate(this, R.layout.pop_more_option, null)
            // 复原
            menuView.findViewById<View>(R.id.btnMoveOut).setOnClickListener {
                dismissMenu()
                showRestoreDialog()
            }
            // 删除
            menuView.findViewById<View>(R.id.btnDeleteItem).setOnClickListener {
                dismissMenu()
                showHideDialog()
            }
            // 显示
            menuView.findViewById<View>(R.id.btnOpenItem).setOnClickListener {
                dismissMenu()
                openMedia()
            }
            // 详情
            menuView.findViewById<View>(R.id.btnAlbumInfo).setOnClickListener {
                dismissMenu()
                showInfo()
            }
            // The view is measured before the PopupWindow is built, because the window takes its
            // size from measuredWidth and measuredHeight.
            ViewUtil.measureLayout(menuView)
            // The offset is twice btnMore's measured width and counts in from the end edge because
            // of Gravity.END; a 48 px button gives 96 px.
            val offX = (btnMore.measuredWidth * 2)
            popupMenu = PopupWindow(menuView, menuView.measuredWidth, menuView.measuredHeight)
            popupMenu?.setOnDismissListener {
                popupMenu = null
            }
            popupMenu?.setBackgroundDrawable(ColorDrawable(getColorCompat(R.color.transparent)))
            popupMenu?.animationStyle = R.style.PopWindowAnimStyle
            // Focusable plus outside-touchable lets a tap outside the popup or the back key
            // dismiss it, and the dismiss listener then clears popupMenu.
            popupMenu?.isFocusable = true
            popupMenu?.isOutsideTouchable = true
            popupMenu?.update()
            popupMenu?.showAtLocation(btnMore, Gravity.END or Gravity.TOP, offX, 0)
        }
    }

    /**
     * 显示信息
     */
    private fun showInfo() {
        currentMedia?.let { media ->
            val size = media.getFormattedSize(this)
            // Height comes first, so an item 1080 wide and 1920 high reads "1920 * 1080".
            val resolution = "${media.getHeight()} * ${media.getWidth()}"
            val date = media.getFormattedDate()
            ADig.newInstance(supportFragmentManager, media.name, size, resolution, date, false)
        }
    }

    /**
     * 配置改变
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Closes the popup so one placed against the old layout is not left on screen.
        dismissMenu()
        // Any orientation other than portrait is treated as landscape and hides the navigation
        // bar.
        updateNavVisibility(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        // Order matters: the list and position must exist before setupViews attaches the adapter
        // and selects the page. syncCurrentMedia then sets currentMedia for a valid start
        // position.
        loadMediaList()
        setupViews()
        syncCurrentMedia()
        setImmersiveStatusBar()
    }

    /**
     * 图片位置切换触发
     */
    override fun onPageSelected(position: Int) {
        // Positions outside the list are ignored, so the previous state is kept.
        if (mediaList.isIndexOut(position)) {
            return
        }
        currentPosition = position
        currentMedia = mediaList[position]
        // 设置标题
        tvTitle.text = mediaList[position].name
        // 遍历清理，没有显示的部分清理掉内存
        for (index in 0 until viewPager.childCount) {
            val childView = viewPager.getChildAt(index)
            if (childView is BigImageView) {
                // Every BigImageView whose tag differs from the selected position is recycled.
                // Tags hold the adapter position set in instantiateItem, and document pages use a
                // plain ImageView, so they are never recycled here.
                if (childView.tag as Int != position) {
                    // 回收内存
                    childView.recycle()
                } else if (!childView.hasImage()) {
                    mediaList[position].getUri()?.let { uri ->
                        childView.setImage(ImageSource.uri(uri))
                    }
                    childView.setOrientation(mediaList[position].index)
                }
            }
        }
    }

    /**
     * When the argument is true the navigation bar is hidden, so landscape hides it and portrait
     * shows it.
     */
    private fun updateNavVisibility(visible: Boolean) {
        navView.isGone = visible
        // 通知重绘
        currentMedia?.let {
            // Only a document item triggers notifyDataSetChanged, which rebuilds every page
            // because getItemPosition always returns POSITION_NONE.
            if (it.isGif()) {
                pageAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * 图片页
     */
    private inner class PhotoPageAdapter : PagerAdapter() {
        /**
         * Always returning POSITION_NONE makes notifyDataSetChanged recreate every page instead of
         * reusing existing ones.
         */
        override fun getItemPosition(obj: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        /**
         * Each page object is the view itself, so identity comparison is enough.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            return mediaList.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            if (obj is View) {
                container.removeView(obj)
            }
        }

        /**
         * Document items load through ImageManager as a GIF with disk caching off. Other items use
         * a BigImageView fed from the item's uri and turned by media.index. Tapping either kind of
         * page closes the screen.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val media = mediaList[position]
            if (media.isGif()) {
                val imageView = ImageView(container.context)
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                imageView.setOnClickListener {
                    finishWithTransition()
                }
                ImageManager.createRequest(container.context).run {
                    loadFile(media.path)
                    asGif()
                    setDiskCache(false)
                    into(imageView)
                }
                return imageView
            } else {
                // The tag stores the adapter position, which onPageSelected compares to decide
                // which views to recycle.
                val imageView = BigImageView(container.context)
                // 设置标签，为了回收内存
                imageView.tag = position
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // A null uri leaves the view empty, but the page is still added and returned.
                media.getUri()?.let { uri ->
                    imageView.setImage(ImageSource.uri(uri))
                }
                imageView.setOrientation(media.index)
                imageView.setOnClickListener {
                    finishWithTransition()
                }
                return imageView
            }
        }
    }

    companion object {

        /**
         * 启动
         */
        fun start(ctx: Context, hideMediaList: List<MediaItem>, selectedPosition: Int) {
            // The service is stopped only when the caller is an AiActivity; any other context
            // launches directly.
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            // The list travels through the app-level store, not the intent, and loadMediaList
            // takes it back with the same key.
            AsuraApp.getInstance().putTemp("EXTRA_MEDIA_LIST", hideMediaList)
            val intent = Intent(ctx, SPPActivity::class.java)
            intent.putExtra("EXTRA_SELECTED_POSITION", selectedPosition)
            ctx.startActivity(intent)
        }
    }
}
