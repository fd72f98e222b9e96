/*
 * Shows the last survey page and logs its screen event. Its Next and cancel buttons both leave the
 * survey by passing the activity delegate to the shared view model's exitToMainActivity, so the
 * two buttons behave the same.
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

/**
 * Final page of survey.
 */
class SurveyCompleteFragment: MainActivityDelegateFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("Survey-FinishSuccess")

        val rootView =
            inflater.inflate(R.layout.fragment_survey_complete, container, false)
        val viewModel: OnboardingSurveyViewModel by activityViewModels()
        // Unlike Next on the earlier pages, this one does not navigate inside the survey. It calls
        // the same exit as the cancel button below.
        rootView.findViewById<Button>(R.id.buttonNext).setOnClickListener {
            viewModel.exitToMainActivity(activityDelegate)
        }

        rootView.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            viewModel.exitToMainActivity(activityDelegate)
        }

        return rootView
    }
}
