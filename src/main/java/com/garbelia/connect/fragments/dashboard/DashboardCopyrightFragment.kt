package com.garbelia.connect.fragments.dashboard

import androidx.fragment.app.Fragment
import com.garbelia.connect.R

/**
 * Last item of the dashboard: the copyright line.
 */
class DashboardCopyrightFragment : Fragment(R.layout.fragment_dashboard_copyright)
