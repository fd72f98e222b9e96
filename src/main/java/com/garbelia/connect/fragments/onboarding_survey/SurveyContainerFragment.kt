/*
 * Hosts the onboarding survey. It picks one of three container layouts based on the start point
 * stored in the activity-scoped survey view model. A start point passed to the constructor
 * replaces the stored value in onCreate. onCreateView then initialises the model and inflates the
 * layout for that start point.
 */
package com.garbelia.connect.fragments.onboarding_survey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.R
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel

class SurveyContainerFragment(private var startPoint: OnboardingSurveyViewModel.StartPoint? = null) : MainActivityDelegateFragment() {

    private val viewModel: OnboardingSurveyViewModel by activityViewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a non-null argument overwrites the shared value. When the framework recreates the
        // fragment through its no-argument constructor, the start point already in the view model
        // is kept.
        startPoint?.let {
            viewModel.startPoint = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        showContentInFullScreen()
        // Called on each view creation, before the layout is chosen from the start point.
        viewModel.initialize()
        return inflater.inflate(getLayoutFromStartPoint(viewModel.startPoint), container, false)
    }

    private fun getLayoutFromStartPoint(startPoint: OnboardingSurveyViewModel.StartPoint): Int {
        // The when covers all three start points with no else branch, so a new StartPoint value
        // will not compile until it is given a layout here.
        return when (startPoint){
            OnboardingSurveyViewModel.StartPoint.Default -> R.layout.fragment_survey_container_with_welcome
            OnboardingSurveyViewModel.StartPoint.AtFirstInput -> R.layout.fragment_survey_container_without_welcome
            OnboardingSurveyViewModel.StartPoint.AtHouseholdSize -> R.layout.fragment_survey_container_start_at_household
        }
    }
}
