/*
 * Shows the last screen of the goal-setting flow after a save. Its logo, title and body depend on
 * whether the activity-scoped SetGoalViewModel currently holds a goal. The close and next buttons
 * both call finish on the view model and then go back in the host activity. The review prompt
 * timer starts only when a goal exists.
 */
package com.garbelia.connect.fragments.goals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.garbelia.connect.R
import com.garbelia.connect.fragments.startTimerToShowReviewPrompt
import com.garbelia.connect.model.goals.SetGoalViewModel

class SetGoalSaveSuccessFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View{
    super.onCreateView(inflater, container, savedInstanceState)
    // activityViewModels gives the instance scoped to the host activity, so this screen reads the
    // goal state set in earlier steps.
    val viewModel: SetGoalViewModel by activityViewModels()
    val root = inflater.inflate(R.layout.fragment_set_goal_save_success, container, false)
    val currentGoal = viewModel.currentlySetGoal()
    val hasGoal = currentGoal != null

    root.findViewById<ImageView>(R.id.logo).setImageResource(
      if (hasGoal) viewModel.saveSuccessLogoWithGoal()
      else viewModel.saveSuccessLogoNoGoal()
    )
    // With a goal, the title takes the saveSuccessBodyWithGoal text and the body is cleared, so
    // the whole message sits in the title.
    root.findViewById<TextView>(R.id.title).text =
      if (hasGoal) getString(viewModel.saveSuccessBodyWithGoal())
      else getString(R.string.set_water_insights_no_goal_title)
    root.findViewById<TextView>(R.id.body).text =
      if (hasGoal) ""
      else getString(viewModel.saveSuccessBodyNoGoal())

    root.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
      viewModel.finish()
      activity?.onBackPressed()
    }
    root.findViewById<Button>(R.id.buttonNext).setOnClickListener {
      viewModel.finish()
      activity?.onBackPressed()
    }

    // Show the review prompt only when a goal is set.
    if (hasGoal) {
      // The child fragment manager ties the prompt's fragments to this screen.
      startTimerToShowReviewPrompt(childFragmentManager)
    }

    return root
  }

}
