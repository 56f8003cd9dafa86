package com.elnonor.applock.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.elnonor.applock.pohja.AcActivity
import com.elnonor.applock.ydin.acc.BoostResultView

/**
 * The boost screen: hosts [BoostResultView], which runs the boost (or shows the cooldown message)
 * and records its time. Its back button and the back key close the screen; a finished boost sets
 * RESULT_OK for a caller that asked for a result.
 */
class AccActivity : AcActivity() {

    companion object {
        fun launch(act: Activity, requestCode: Int = 0) {
            act.startActivityForResult(Intent(act, AccActivity::class.java), requestCode)
        }

        /** newTask is for callers outside an activity, such as the lock overlay. */
        fun start(ctx: Context, newTask: Boolean = false) {
            val intent = Intent(ctx, AccActivity::class.java)
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val boostView = BoostResultView(this)
        boostView.doOnClickBack = { finish() }
        boostView.doOnBoostFinish = { setResult(Activity.RESULT_OK) }
        setContentView(boostView)
    }
}
