/*
 * Shows a progress screen while the goal is saved. Creating the view starts saveToCloud on the
 * activity-scoped view model. The success and failure callbacks navigate to the success step or
 * the error step. Cancel finishes the view model and goes back.
 */
package com.garbelia.connect.fragments.goals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.garbelia.connect.R
import com.garbelia.connect.model.goals.SetGoalViewModel
import com.garbelia.connect.util.navigateSafely

class SetGoalSavingFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    super.onCreateView(inflater, container, savedInstanceState)
    val root = inflater.inflate(R.layout.fragment_set_goal_saving, container, false)

    val viewModel: SetGoalViewModel by activityViewModels()
    root.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
      viewModel.finish()
      activity?.onBackPressed()
    }

    // This runs on every onCreateView, so a recreated view starts the save again.
    viewModel.saveToCloud({
      // go to the next step
      navigateSafely(R.id.action_goal_save_succeeded)
    }, {
      // go to the error fragment
      navigateSafely(R.id.action_goal_save_failed)
    })

    return root
  }

}
