package com.garbelia.connect.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.garbelia.connect.R

class InfoDialogFragment() : GarbeliaDialogFragment() {
    /**
     * The resources passed to the constructor for the contents of the dialog. It is null when the
     * existing resources should be taken from the [ViewModel].
     */
    private var initialResources: Resources? = null
    constructor(initialResources: Resources): this(){
        this.initialResources = initialResources
    }
    data class Resources(
        val titleText: String? = null,
        val bodyText: String? = null,
        val subtext: String? = null,
        val linkText: Pair<String, String>? = null
    )


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_info_dialog, container, false)
        /**
         * Scoped to this fragment, so the stored resources outlive recreation, while the
         * constructor field does not.
         */
        val model: ViewModel by viewModels()

        // When created with initial values, switch the resources to them, otherwise resources are
        // already cached in the ViewModel.
        val resources = if (initialResources != null) {
            model.resources = initialResources
            // Cleared so later views of this fragment read the ViewModel, which holds the latest
            // value.
            initialResources = null
            model.resources!!
        } else {
            // Requires resources to have been stored earlier; otherwise this throws.
            model.resources!!
        }
        view.findViewById<TextView>(R.id.title).let {
            it.text = resources.titleText
            // Hidden only when null, so an empty string still shows an empty view.
            it.visibility = if (resources.titleText != null) View.VISIBLE else View.GONE
        }
        view.findViewById<TextView>(R.id.body).let {
            it.text = resources.bodyText
            it.visibility = if (resources.bodyText != null) View.VISIBLE else View.GONE
        }
        view.findViewById<TextView>(R.id.subtext).let {
            it.text = resources.subtext
            it.visibility = if (resources.subtext != null) View.VISIBLE else View.GONE
        }
        view.findViewById<TextView>(R.id.link).let {
            it.text = resources.linkText?.first
            it.visibility = if (resources.linkText != null) View.VISIBLE else View.GONE
            it.setOnClickListener {
                // The second element of linkText is the URL and the first is its label. This is
                // only reached when linkText is set, because the view is hidden otherwise.
                val webpage: Uri = Uri.parse(model.resources!!.linkText!!.second)
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            }
        }
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            // requireDialog throws when this fragment is not shown as a dialog.
            requireDialog().dismiss()
        }
        return view
    }

    class ViewModel() : androidx.lifecycle.ViewModel() {
        var resources: Resources? = null
    }
}
