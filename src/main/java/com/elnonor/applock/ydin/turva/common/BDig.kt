/*
 * Shows four caller-supplied strings for a video file (name, size, duration and date) in a dialog
 * built from the dialog_video_info layout. newInstance puts the strings into the argument Bundle,
 * onCreate copies them into fields, and onViewCreated writes them to text views. A tap on the
 * confirm view closes the dialog through dismissSafely.
 */
package com.elnonor.applock.ydin.turva.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.elnonor.applock.R
import com.elnonor.applock.ViewIds

import org.nortatec.special.base.sipuli.BaseDialog

class BDig : BaseDialog() {

    /**
     * These fields default to empty strings and stay empty if the arguments or a key are missing,
     * so the matching text view then shows nothing.
     */
    private var fileName = ""
    private var fileSize = ""
    private var duration = ""
    private var formatDate = ""

    companion object {

        /**
         * Creates the dialog, puts every value into its arguments, and shows it immediately on the
         * given manager with an empty tag. Each key here must match the one onCreate reads, or
         * that field stays empty.
         */
        fun newInstance(
            manager: FragmentManager,
            formatName: String,
            formatSize: String,
            formatDuration: String,
            formatDate: String,
            ist: Boolean
        ): BDig {
            val dig = BDig()
            val bundle = Bundle()
            bundle.putString("EXTRA_FORMAT_NAME", formatName)
            bundle.putString("EXTRA_FORMAT_SIZE", formatSize)
            bundle.putString("EXTRA_FORMAT_DURATION", formatDuration)
            bundle.putString("EXTRA_FORMAT_DATE", formatDate)
            bundle.putBoolean("EXTRA_BOOL_VALUE", ist)
            // Values kept in arguments survive dialog recreation, which plain fields do not, so
            // onCreate can read them back.
            dig.arguments = bundle
            dig.show(manager, "")
            return dig
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            fileName = bundle.getString("EXTRA_FORMAT_NAME", "")
            fileSize = bundle.getString("EXTRA_FORMAT_SIZE", "")
            duration = bundle.getString("EXTRA_FORMAT_DURATION", "")
            formatDate = bundle.getString("EXTRA_FORMAT_DATE", "")
            bundle.getBoolean("EXTRA_BOOL_VALUE", false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // video detail dialog layout
        return inflater.inflate(R.layout.dialog_video_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindDetails()
    }

    /**
     * This is called only from onViewCreated, because requireView throws before the view is
     * created.
     */
    private fun bindDetails() {
        requireView().findViewById<TextView>(ViewIds.tvFileName).text = fileName
        requireView().findViewById<TextView>(ViewIds.tvFileSize).text = fileSize
        requireView().findViewById<TextView>(ViewIds.tvDuration).text = duration
        requireView().findViewById<TextView>(ViewIds.tvFormatDate).text = formatDate
        requireView().findViewById<ImageView>(ViewIds.tvConfirm).setOnClickListener {
            dismissSafely()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
