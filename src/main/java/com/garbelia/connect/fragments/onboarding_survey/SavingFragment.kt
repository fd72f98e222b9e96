/*
 * Shows a saving screen that starts the view model's cloud save as soon as its view is created. It
 * then navigates to the succeeded or failed destination, depending on which callback saveToCloud
 * invokes. The cancel button leaves the survey through exitToMainActivity.
 */
package com.garbelia.connect.fragments.onboarding_survey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.activityViewModels

import com.garbelia.connect.R
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel
import com.garbelia.connect.util.navigateSafely

class SavingFragment : MainActivityDelegateFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val viewModel: OnboardingSurveyViewModel by activityViewModels()
        FirebaseFunctions.getInstance().logScreenEvent("Survey-Saving")
        val rootView = inflater.inflate(R.layout.fragment_survey_saving, container, false)

        rootView.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            viewModel.exitToMainActivity(activityDelegate)
        }

        // This is called on every onCreateView, so each time the view is recreated another save
        // starts. The first lambda handles success and the second handles failure.
        viewModel.saveToCloud(
            { // success
                navigateSafely(R.id.action_survey_save_succeeded)
            },
            {// failure
                navigateSafely(R.id.action_survey_save_failed)
            }
        )

        return rootView
    }
}
