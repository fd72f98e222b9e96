/*
 * Shows the first step of the goal-setting flow, filling the logo, title, body and button text
 * from resource ids supplied by the activity-scoped SetGoalViewModel. The next button moves on to
 * the following step. An observer on GoalsModel data moves there by itself when a goal is already
 * set, so the user then skips this screen. Cancel finishes the view model and goes back.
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
import com.garbelia.connect.model.goals.GoalsModel
import com.garbelia.connect.model.goals.SetGoalViewModel
import com.garbelia.connect.util.navigateSafely

class SetGoalWelcomeFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    super.onCreateView(inflater, container, savedInstanceState)
    val viewModel: SetGoalViewModel by activityViewModels()
    val root = inflater.inflate(R.layout.fragment_set_goal_welcome, container, false)

    root.findViewById<ImageView>(R.id.logo).setImageResource(viewModel.welcomeLogo())
    root.findViewById<TextView>(R.id.title).text = getString(viewModel.welcomeTitle())
    root.findViewById<TextView>(R.id.body).text = getString(viewModel.welcomeBody())
    root.findViewById<Button>(R.id.buttonNext).text = getString(viewModel.welcomeButton())

    // Bound to viewLifecycleOwner, so callbacks stop once this view is destroyed. The check reads
    // the view model rather than the emitted value.
    GoalsModel.getInstance().data.observe(viewLifecycleOwner) {
      // if a goal is set, move on to the next step
      if (viewModel.currentlySetGoal() != null) {
        navigateSafely(R.id.action_goal_welcome_accepted)
      }
    }

    root.findViewById<Button>(R.id.buttonNext).setOnClickListener {
      // go to the next step
      navigateSafely(R.id.action_goal_welcome_accepted)
    }

    root.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
      viewModel.finish()
      activity?.onBackPressed()
    }
    return root
  }

}
