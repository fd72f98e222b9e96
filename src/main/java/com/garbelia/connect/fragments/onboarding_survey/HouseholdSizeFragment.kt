/*
 * Survey step that asks for household size, where eight buttons stand for sizes 1 to 8. Each tap
 * highlights only that button, writes the size into an OnboardingSurveyViewModel scoped to the
 * activity, and enables Next. The back, Next and cancel buttons leave the screen. A size already
 * stored in the view model is replayed through the same click handler when the view is created
 * again.
 */
package com.garbelia.connect.fragments.onboarding_survey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.fragment.app.activityViewModels

import com.garbelia.connect.R
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel
import com.garbelia.connect.util.navigateSafely

class HouseholdSizeFragment : MainActivityDelegateFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("Survey-HouseholdSize")

        val view = inflater.inflate(R.layout.fragment_survey_household_size, container, false)
        val viewModel: OnboardingSurveyViewModel by activityViewModels()
        // List order sets the stored size, so people1 at index 0 means 1 and people8 at index 7
        // means 8.
        val buttons: List<View> = listOf(
            R.id.people1,
            R.id.people2,
            R.id.people3,
            R.id.people4,
            R.id.people5,
            R.id.people6,
            R.id.people7,
            R.id.people8,
        ).map { view.findViewById(it) };
        val nextButton = view.findViewById<Button>(R.id.buttonNext)

        buttons.forEachIndexed { i, b ->
            b.setOnClickListener {
                buttons.forEach {
                    // Every other button is deselected, so exactly one stays highlighted.
                    it.isSelected = it == b
                }
                // Tapping the third button (i = 2) stores householdSize 3.
                viewModel.data.householdSize = i + 1

                nextButton.isEnabled = true
            }
        }

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            navigateSafely(R.id.action_survey_household_back)
        }
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener {
            navigateSafely(R.id.action_survey_household_set)
        }
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            viewModel.exitToMainActivity(activityDelegate)
        }

        // Populate initial value based on viewModel data
        viewModel.data.householdSize?.let {
            // Stored values outside 1 to 8, such as 0 or 9, are ignored and leave no button
            // selected.
            if (it > 0 && it <= buttons.size) {
                // callOnClick runs the listener above, so the highlight, the stored value and the
                // enabled Next button come back together.
                buttons[it - 1].callOnClick()
            }
        }

        return view
    }
}
