package com.garbelia.connect.fragments.goals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.R
import com.garbelia.connect.model.goals.SetGoalViewModel
import com.garbelia.connect.util.navigateSafely

/**
 * Displays an error to the user when there's a failure to save their goals.
 */
class SetGoalSaveErrorFragment : Fragment() {
    // region - Fragment lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val saveErrorFragment = inflater.inflate(
            R.layout.fragment_set_goal_save_error,
            container,
            false
        )

        // This is the same activity-scoped instance the container fragment set, so the logo
        // matches the chosen water type.
        val setGoalViewModel by activityViewModels<SetGoalViewModel>()

        // Logo image
        val logo = saveErrorFragment.findViewById<ImageView>(R.id.logo)
        logo.setImageResource(saveErrorLogo(setGoalViewModel))

        // Set click listener for the cancel button.
        val cancelButton = saveErrorFragment.findViewById<ImageButton>(R.id.cancel_button)
        // The model is finished before leaving. If the fragment is no longer attached, activity is
        // null and the back press is skipped, but finish has still run.
        cancelButton.setOnClickListener {
            // Finish the goal flow.
            setGoalViewModel.finish()

            // Leave with a back press.
            activity?.onBackPressed()
        }

        // Set click listener for the "backButton".
        val backButton = saveErrorFragment.findViewById<ImageButton>(R.id.backButton)
        backButton.setOnClickListener {
            // This only navigates back a step. It does not finish the model, so the flow stays
            // open.
            navigateSafely(destination = R.id.action_goal_save_error_back)
        }

        // Set click listener for the "next" button, retry saving the user's goal
        val nextButton = saveErrorFragment.findViewById<Button>(R.id.buttonNext)
        nextButton.setOnClickListener {
            // Retrying is a navigation action. This fragment never calls a save itself.
            navigateSafely(destination = R.id.action_goal_save_retry)
        }

        return saveErrorFragment
    }
    // endregion
}
