/*
 * Renders one onboarding slide by inflating the page layout and filling its title, body and image
 * from the resource IDs carried in the supplied OnboardingSlideshowPageData.
 */
package com.garbelia.connect.fragments.onboarding_slideshow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.garbelia.connect.R

class OnboardingSlideshowPageFragment(
    private val slide: OnboardingSlideshowPageData? = null
) : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Without slide data the fragment builds no view at all, so the page stays empty.
        if (slide == null) return null

        val view = inflater.inflate(R.layout.fragment_slideshow_page, container, false)
        // Title and body hold string resource IDs resolved through getString, while image holds a
        // drawable resource ID.
        view.findViewById<TextView>(R.id.title).text = getString(slide.title)
        view.findViewById<TextView>(R.id.body).text = getString(slide.body)
        view.findViewById<ImageView>(R.id.image).setImageResource(slide.image)
        return view
    }
}
