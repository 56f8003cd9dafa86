/*
 * Shows four caller-supplied strings for a file (name, size, resolution and date) in a dialog
 * built from the dialog_image_info layout. The strings go from newInstance into the fragment's
 * argument Bundle, are copied into fields in onCreate, and are written to text views in
 * onViewCreated once the view exists. A tap on the confirm view closes the dialog through
 * dismissSafely.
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

class ADig : BaseDialog() {

    /**
     * Each of these four fields starts empty and stays empty if there are no arguments or the key
     * is absent, so the matching text view then shows an empty string.
     */
    private var fileName = ""
    private var fileSize = ""
    private var resolution = ""
    private var formatDate = ""

    companion object {

        /**
         * Builds the dialog, stores every value in its arguments under string keys, and shows it
         * right away on the given manager with an empty tag. The keys must match the ones read
         * back in onCreate exactly.
         */
        fun newInstance(
            manager: FragmentManager,
            formatName: String,
            formatSize: String,
            resolution: String,
            formatDate: String,
            ist: Boolean
        ): ADig {
            val dig = ADig()
            val bundle = Bundle()
            bundle.putString("EXTRA_FORMAT_NAME", formatName)
            bundle.putString("EXTRA_FORMAT_SIZE", formatSize)
            bundle.putString("EXTRA_RESOLUTION", resolution)
            bundle.putString("EXTRA_FORMAT_DATE", formatDate)
            bundle.putBoolean("EXTRA_BOOL_VALUE", ist)
            // The fragment framework keeps arguments, unlike plain fields, when the dialog is
            // recreated, so onCreate can restore the values from here.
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
            resolution = bundle.getString("EXTRA_RESOLUTION", "")
            formatDate = bundle.getString("EXTRA_FORMAT_DATE", "")
            bundle.getBoolean("EXTRA_BOOL_VALUE", false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // image detail dialog layout
        return inflater.inflate(R.layout.dialog_image_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindDetails()
    }

    /**
     * This runs from onViewCreated because requireView throws when no view has been created yet.
     */
    private fun bindDetails() {
        requireView().findViewById<TextView>(ViewIds.tvFileName).text = fileName
        requireView().findViewById<TextView>(ViewIds.tvFileSize).text = fileSize
        requireView().findViewById<TextView>(ViewIds.tvResolution).text = resolution
        requireView().findViewById<TextView>(ViewIds.tvFormatDate).text = formatDate
        requireView().findViewById<ImageView>(ViewIds.tvConfirm).setOnClickListener {
            dismissSafely()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
