package com.garbelia.connect.fragments.goals

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.R
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.goals.SetGoalViewModel

/**
 * Container fragment for the drinking and non-drinking water goal setting
 * step flow.
 */
@SuppressLint("ValidFragment")
class SetGoalContainerFragment(
    private var drinkingWater: Boolean? = null
) : MainActivityDelegateFragment() {
    // region - Fragment lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        showContentInFullScreen()

        // Set the view model's water type if the fragment was initialized with a value.
        val setGoalViewModel by activityViewModels<SetGoalViewModel>()
        // The model is scoped to the activity, so the step fragments share this flag. A null
        // argument keeps whatever value the model already holds.
        drinkingWater?.let { setGoalViewModel.drinkingWater = it }

        return inflater.inflate(
            R.layout.fragment_set_goal_container,
            container,
            false
        )
    }
    // endregion
}
