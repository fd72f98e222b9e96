/*
 * Shows the survey's welcome screen. The get-started button moves into the survey through the
 * accepted action, and cancel leaves through the shared view model. A Survey-GetStarted screen
 * event is logged on every view creation.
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

class WelcomeFragment : MainActivityDelegateFragment() {

    private val viewModel: OnboardingSurveyViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("Survey-GetStarted")
        val view = inflater.inflate(R.layout.fragment_survey_welcome, container, false)

        // The accepted action is the only way forward from this screen. It fires through
        // navigateSafely with this fragment as the source.
        view.findViewById<Button>(R.id.get_started)
                .setOnClickListener { navigateSafely(this, R.id.action_survey_welcome_accepted) }

        // Cancel takes the same exit path as the error screen, passing the activity delegate to
        // the activity-scoped view model.
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            viewModel.exitToMainActivity(activityDelegate)
        }

        return view
    }
}
