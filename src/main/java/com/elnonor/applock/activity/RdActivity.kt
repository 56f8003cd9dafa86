/*
 * Transparent host of the rating dialog AbDig: it shows the dialog once and closes itself when the
 * dialog is dismissed.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.elnonor.applock.pohja.AcActivity
import com.elnonor.applock.vekotin.dialog.AbDig

class RdActivity : AcActivity() {

    companion object {
        fun start(ctx: Context) {
            try {
                val intent = Intent(ctx, RdActivity::class.java)
                if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            AbDig.create(supportFragmentManager).dismissCallback = { finish() }
        }
    }
}
