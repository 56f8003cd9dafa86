package kotlinx.android.synthetic.main.dialog_theme

import androidx.fragment.app.Fragment
import com.elnonor.applock.R

/* Views of layout/dialog_theme.xml, looked up on the fragment that shows it. */
val Fragment.imvImage: android.widget.ImageView
    get() = requireView().findViewById(R.id.imvImage)
val Fragment.btnClose: android.widget.ImageButton
    get() = requireView().findViewById(R.id.btnClose)
val Fragment.bodyView: android.widget.LinearLayout
    get() = requireView().findViewById(R.id.bodyView)
val Fragment.tvName: android.widget.TextView
    get() = requireView().findViewById(R.id.tvName)
val Fragment.tvAuthor: android.widget.TextView
    get() = requireView().findViewById(R.id.tvAuthor)
val Fragment.ovDownload: android.widget.TextView
    get() = requireView().findViewById(R.id.ovDownload)
