/*
 * Shows the survey error screen and wires its three buttons. Cancel leaves the survey through the
 * shared view model. Back and retry each fire their own navigation action through navigateSafely.
 * A Survey-Error screen event is logged each time the view is created.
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

class SurveyErrorFragment : MainActivityDelegateFragment() {
    private val viewModel: OnboardingSurveyViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("Survey-Error")
        val view = inflater.inflate(R.layout.fragment_survey_error, container, false)

        // Unlike back and retry, cancel uses no navigation action. It hands the activity delegate
        // to the activity-scoped view model, which performs the exit.
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            viewModel.exitToMainActivity(activityDelegate)
        }

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener { navigateSafely(this, R.id.action_survey_error_back) }

        // Retry and back are separate actions, so each can lead to a different destination.
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener {
            navigateSafely(this, R.id.action_survey_error_retry)
        }

        return view
    }
}
