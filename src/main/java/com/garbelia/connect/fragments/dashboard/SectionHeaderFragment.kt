/*
 * Shows a single string resource as a dashboard section heading. The resource id comes from the
 * one-argument constructor. It is written to the saved state under the class-name key and read
 * back in onCreate, which covers the case where the fragment is rebuilt through the no-argument
 * constructor.
 */
package com.garbelia.connect.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garbelia.connect.R
import kotlin.properties.Delegates

class SectionHeaderFragment : Fragment {
    /**
     * Delegates.notNull throws if this is read before it is assigned, for example after the
     * no-argument constructor with no saved state.
     */
    private var textResource by Delegates.notNull<Int>()



    constructor() : super()
    constructor(resource: Int) : super() {
        textResource = resource
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key is the string form of the class reference, so the same key is used for writing
        // and reading.
        outState.putInt(SectionHeaderFragment::class.toString(), textResource)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            textResource = savedInstanceState.getInt(SectionHeaderFragment::class.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The cast requires the layout's root to be a TextView; any other root type throws here.
        val view = inflater.inflate(R.layout.fragment_dashboard_section_header, container, false) as TextView

        view.text = getString(textResource)

        return view
    }
}
