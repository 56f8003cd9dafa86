package kotlinx.android.synthetic.main.fragment_theme_list

import androidx.fragment.app.Fragment
import com.elnonor.applock.R

/* Views of layout/fragment_theme_list.xml, looked up on the fragment that shows it. */
val Fragment.rvThemeList: androidx.recyclerview.widget.RecyclerView
    get() = requireView().findViewById(R.id.rvThemeList)
