/*
 * Shows the onboarding survey's checklist of eight interest rows and reads and writes the chosen
 * interests through the activity-scoped OnboardingSurveyViewModel. Tapping anywhere on a row
 * toggles that row's checkbox. Each checkbox listener highlights the row's heading and details
 * text, and enables Next only while at least one box is checked. Next writes the checked interests
 * into the view model as a set and navigates on, while cancel leaves through exitToMainActivity.
 */
package com.garbelia.connect.fragments.onboarding_survey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels

import com.garbelia.connect.R
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.onboarding_survey.Interests
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel
import com.garbelia.connect.util.navigateSafely

/**
 * Allows the user to choose what they're interested in
 */
class InterestChecklistFragment: MainActivityDelegateFragment() {
    companion object {
        /**
         * Maps each checkbox view id to its interest. The key order sets the order of
         * allCheckboxes, and both restoring and saving look interests up here.
         */
        val checkboxToInterest = mapOf(
            R.id.healthCheckbox to Interests.Health,
            R.id.safetyCheckbox to Interests.Safety,
            R.id.environmentalCheckbox to Interests.Environment,
            R.id.economicsCheckbox to Interests.Economics,
            R.id.convenienceCheckbox to Interests.Convenience,
            R.id.comfortCheckbox to Interests.Comfort,
            R.id.technologyCheckbox to Interests.Technology,
            R.id.aestheticsCheckbox to Interests.Aesthetics,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("Survey-Interests")

        val rootView = inflater.inflate(R.layout.fragment_survey_interest_checklist, container, false)
        // The view model is scoped to the activity, so every survey page shares one instance and
        // selections survive moving between pages.
        val viewModel: OnboardingSurveyViewModel by activityViewModels()

        val buttonNext = rootView.findViewById<Button>(R.id.buttonNext)
        val allCheckboxes = checkboxToInterest.keys.map { rootView.findViewById<CheckBox>(it) }

        // Support making the whole ConstraintLayout clickable which toggles checkbox
        listOf(
            R.id.healthLayout,
            R.id.safetyLayout,
            R.id.environmentalLayout,
            R.id.economicsLayout,
            R.id.convenienceLayout,
            R.id.comfortLayout,
            R.id.technologyLayout,
            R.id.aestheticsLayout
        ).forEach { layoutId ->
            val layout = rootView.findViewById<ConstraintLayout>(layoutId)
            // Each row layout must hold the checkbox, heading and details as its first three
            // children in that order, or these casts throw.
            val checkbox = layout.getChildAt(0) as CheckBox
            val heading = layout.getChildAt(1) as TextView
            val details = layout.getChildAt(2) as TextView

            layout.setOnClickListener {
                checkbox.toggle()
            }

            // Support highlight state of heading/details when checked
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                heading.isSelected = isChecked
                details.isSelected = isChecked
                // allCheckboxes is gathered before this loop, so the check covers every row,
                // including rows whose restored state is set later in the loop.
                buttonNext.isEnabled = allCheckboxes.any { it.isChecked }
            }

            // This runs after the listener is attached, so restoring a saved interest as checked
            // fires the listener and also highlights the text and enables Next.
            checkbox.isChecked = (checkboxToInterest[checkbox.id] in viewModel.data.interests)
        }

        buttonNext.setOnClickListener {
            // Replaces the stored interests entirely. getValue cannot miss here, because every
            // checkbox in allCheckboxes came from the map's keys.
            viewModel.data.interests = allCheckboxes
                .filter { it.isChecked }
                .map { checkboxToInterest.getValue(it.id) }
                .toSet()

            navigateSafely(R.id.action_survey_interests_done)
        }

        rootView.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            viewModel.exitToMainActivity(activityDelegate)
        }

        return rootView
    }
}
