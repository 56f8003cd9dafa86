package com.elnonor.applock.ydin.avain

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.elnonor.applock.R
import com.elnonor.applock.activity.MaActivity

/**
 * The main screen's drawer menu. A tap closes the drawer and the chosen entry runs once the
 * drawer has closed ([onClosed]), so the next screen does not open under a sliding drawer.
 * Screens are opened through [MaActivity]; the other actions go to the [Listener].
 */
class AvainDView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface Listener {
        fun showInvadeDialog()
        fun onShareClick()
        fun onLockSwitchAction()
        fun onLockListCleared()
    }

    private var listener: Listener? = null

    private var pendingAction: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_avain_drawer, this, true)
        bind(R.id.tvMenuBoost) { host()?.openAccActivity() }
        bind(R.id.tvMenuTheme) { host()?.openTeemaActivity() }
        bind(R.id.tvMenuVault) { host()?.openVaultActivity() }
        bind(R.id.tvMenuIntruder) { host()?.openMmActivity() }
        bind(R.id.tvMenuScene) { host()?.openMlActivity() }
        bind(R.id.tvMenuSettings) { host()?.openSsActivity() }
        bind(R.id.tvMenuShare) { listener?.onShareClick() }
        bind(R.id.tvMenuRate) { listener?.showInvadeDialog() }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    private fun host(): MaActivity? = context as? MaActivity

    private fun bind(id: Int, action: () -> Unit) {
        findViewById<View>(id).setOnClickListener {
            val drawer = parent as? DrawerLayout
            if (drawer != null && drawer.isDrawerOpen(this)) {
                pendingAction = action
                drawer.closeDrawer(this)
            } else {
                action()
            }
        }
    }

    /** A fresh opening drops any entry left from before. */
    fun onOpened() {
        pendingAction = null
    }

    /** Runs the entry chosen while the drawer was open. */
    fun onClosed() {
        val action = pendingAction
        pendingAction = null
        action?.invoke()
    }
}
