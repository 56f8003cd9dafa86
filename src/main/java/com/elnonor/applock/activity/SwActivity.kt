/*
 * Shows a titled text page whose body the DMalli view model loads from a path passed in the launch
 * intent. onCreate reads the title and path in setupToolbar, then registers the observer before
 * loadContent runs. The loading view that loadContent shows is therefore hidden once textBody
 * delivers the text.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.ydin.turva.common.DMalli

class SwActivity : AiActivity() {

    companion object SwLauncher {
        fun launch(ctx: Context, title: String, path: String) {
            if (ctx is AiActivity) ctx.stopAppService()
            val intent = Intent(ctx, SwActivity::class.java)
            intent.putExtra("EXTRA_TITLE", title)
            intent.putExtra("EXTRA_PATH", path)
            ctx.startActivity(intent)
        }
    }

    /**
     * Created lazily through ViewModelProvider on first use, which is in observeContent after the
     * layout is set, so it is scoped to this activity.
     */
    private val viewModel: DMalli by lazy { ViewModelProvider(this).get(DMalli::class.java) }

    /**
     * Filled by setupToolbar from EXTRA_PATH before loadContent reads it; a missing extra leaves
     * it empty, and that value is still passed to loadTextBody.
     */
    private var contentPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setupToolbar()
        observeContent()
        loadContent()
        refreshUi()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        val bar = findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.toolbar)
        bar.setNavigationOnClickListener { onBackPressed() }
        // Read here rather than in loadContent, so the path must be set before onCreate calls
        // loadContent.
        contentPath = intent.getStringExtra("EXTRA_PATH") ?: ""
        val pageTitle = intent.getStringExtra("EXTRA_TITLE") ?: ""
        findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.toolbar).title = pageTitle
    }

    private fun observeContent() {
        viewModel.textBody.observe(this, Observer { text ->
            findViewById<LinearLayout>(ViewIds.loadingView).visibility = View.GONE
            // A null body is shown as empty text, and the loading view is hidden in either case.
            findViewById<TextView>(ViewIds.tvContent).text = text ?: ""
        })
    }

    private fun loadContent() {
        findViewById<LinearLayout>(ViewIds.loadingView).visibility = View.VISIBLE
        viewModel.loadTextBody(contentPath)
    }

    private fun refreshUi() {}
}
