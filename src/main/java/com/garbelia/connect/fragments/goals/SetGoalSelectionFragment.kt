/*
 * Lets the user pick a water usage goal, for drinking or working water as set in the shared
 * SetGoalViewModel: a preset offset of 0, 5, 10 or 15 percent from the current average, a typed
 * value, or none. Three view model values drive the screen: selectedTabId, newlySetGoal and
 * currentAverage. Device property updates feed currentAverage, whose observer relabels the presets
 * and re-applies the selected tab, and that tab posts a goal which is written into the text field.
 * Typing in the field flips the tab to Other, and every text change recomputes the glasses
 * estimate and how the goal sits against the suggested range. Next stores the typed value as the
 * goal before navigating to the save step.
 */
package com.garbelia.connect.fragments.goals

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.R
import com.garbelia.connect.fragments.DevicePropertyWatcherFragment
import com.garbelia.connect.fragments.InfoDialogFragment
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.goals.SetGoalViewModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.model.water_insights.DrinkingWaterInsightsModel
import com.garbelia.connect.model.water_insights.WaterInsightsModel
import com.garbelia.connect.model.water_insights.WorkingWaterInsightsModel
import com.garbelia.connect.util.LazyLiveData
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.closeSoftKeyboard
import com.garbelia.connect.util.navigateSafely
import com.garbelia.connect.util.showSoftKeyboard
import kotlin.math.roundToInt

class SetGoalSelectionFragment : DevicePropertyWatcherFragment() {

    /**
     * Created anew in each onCreateView from viewModel.drinkingWater, so it is only valid once the
     * view exists; it supplies units, suggested range, previous goal and average usage.
     */
    private lateinit var waterInsightsModel: WaterInsightsModel

    /**
     * Scoped to the activity, so tab, goal and average are shared with other fragments of the same
     * activity rather than owned by this one.
     */
    private val viewModel: SetGoalViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_set_goal_selection, container, false)
        // The choice here matches the sign used in percentOffsetFromAverage: presets add a
        // percentage for drinking water and subtract it for working water.
        waterInsightsModel = if (viewModel.drinkingWater) {
            DrinkingWaterInsightsModel()
        } else {
            WorkingWaterInsightsModel()
        }

        // Set up view based on drinking or working water
        view.findViewById<View>(R.id.logo)
            .setBackgroundResource(selectionLogo(viewModel))
        view.findViewById<TextView>(R.id.title)
            .text = getString(selectionTitle(viewModel))
        view.findViewById<TextView>(R.id.goalInputLabel).apply {
            text = getString(selectionInputLabel(waterInsightsModel.units))
        }

        // Listen for info updates
        viewModel.selectedTabId.observe(viewLifecycleOwner, this::onSelectedButtonUpdated)
        // newlySetGoal updates rewrite the text field; currentAverage updates relabel the presets
        // and then re-run the tab handler, so a selected preset's goal follows the average.
        viewModel.newlySetGoal.observe(viewLifecycleOwner, this::onGoalUpdated)
        viewModel.currentAverage.observe(viewLifecycleOwner, this::onAverageUpdated)

        // Set up text field
        view.findViewById<EditText>(R.id.goalInputText).apply {
            // Stays attached even during the programmatic setText in onGoalUpdated, so the glasses
            // count and range relation refresh for preset goals as well as typed ones.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    updateCalculationsFromGoal()
                }

                override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            })
            // Registered separately so onGoalUpdated can detach just this one; only edits not made
            // by that method switch the tab to Other.
            addTextChangedListener(selectButtonCallback)
            setOnEditorActionListener { _, _, _ ->
                onEditTextDone()
                // Returning false leaves the IME action unconsumed, so the default handling for
                // the action still runs after the goal is stored.
                false
            }
        }

        // Set up buttons
        for (buttonId in GoalInputButtonIds) {
            // Each of the six ids posts itself as the selected tab; None is included, so clicking
            // it clears the goal through onSelectedButtonUpdated.
            view.findViewById<View>(buttonId).setOnClickListener {
                onGoalButtonClicked(buttonId)
            }
        }

        // Filled once here, since the range depends only on the model and resources, not on the
        // average.
        view.findViewById<TextView>(R.id.suggestedRange).apply {
            text = getString(
                selectionUsageRangeInUnitsResource(waterInsightsModel.units),
                waterInsightsModel.suggestedMinimum(resources),
                waterInsightsModel.suggestedMaximum(resources)
            )
        }

        view.findViewById<View>(R.id.suggestedRangeLayout).setOnClickListener {
            openSuggestedRangeLinkDialog()
        }
        view.findViewById<View>(R.id.suggestedRangeRelationshipLayout).setOnClickListener {
            openSuggestedRangeExplanationDialog()
        }

        // The sign shown on preset labels mirrors percentOffsetFromAverage: 10 renders as +10% for
        // drinking water and -10% for working water.
        val percentFormatString: String = if (viewModel.drinkingWater) {
            "+%d%%"
        } else {
            "-%d%%"
        }
        view.findViewById<TextView>(R.id.goalInput5Percent).apply {
            text = String.format(percentFormatString, 5)
        }
        view.findViewById<TextView>(R.id.goalInput10Percent).apply {
            text = String.format(percentFormatString, 10)
        }
        view.findViewById<TextView>(R.id.goalInput15Percent).apply {
            text = String.format(percentFormatString, 15)
        }

        val previousGoalText = view.findViewById<TextView>(R.id.previous_goal)
        // A null previous goal hides the row; the 0 substituted below only keeps the format call
        // valid while the row is hidden.
        val previousGoal = waterInsightsModel.goal()
        previousGoalText.apply {
            text = getString(R.string.previous_goal,
                getString(selectionUsageInUnitsResource(waterInsightsModel.units), previousGoal ?: 0))
            visibility = if (previousGoal == null) View.GONE else View.VISIBLE
        }

        // Null survey data or a household size of 0 both fall back to 1, so the subtitle is never
        // formatted with 0.
        OnboardingSurveyModel.instance.data.observe(viewLifecycleOwner) { data ->
            view.findViewById<TextView>(R.id.subtitle)
                .text = getString(selectionSubtitleResource(viewModel), data?.householdSize.takeIf { it != 0 } ?: 1)
        }

        // Cancel and next buttons
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            // Ends the view model's flow before going back; nothing typed is stored on this path,
            // unlike Next.
            viewModel.finish()
            activity?.onBackPressed()
        }
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // Stores the parsed text first, so the typed value is in newlySetGoal even if the IME
            // action was never used; an empty field stores 0 and selects None.
            setGoalFromInput()
            navigateSafely(this, R.id.action_goal_save)
        }
        return view
    }

    override fun onPropertyUpdated() {
        // Feeds the currentAverage observer, which relabels the presets and recomputes the
        // selected preset's goal.
        viewModel.currentAverage.postValue(waterInsightsModel.averageWaterUsage)
    }


    // ************************************************************************
    // * View state updaters
    // ************************************************************************

    private fun onGoalButtonClicked(buttonId: Int) {
        viewModel.selectedTabId.postValue(buttonId)
        val editTextView = view?.findViewById<EditText>(R.id.goalInputText) ?: return
        // Only Other takes focus and the keyboard; any preset or None drops focus and hides the
        // keyboard, since its goal comes from the tab rather than from typing.
        if (buttonId == R.id.goalInputOther) {
            editTextView.requestFocus()
            showSoftKeyboard(editTextView)
        } else {
            editTextView.clearFocus()
            closeSoftKeyboard(this)
        }
    }

    /**
     * Called when the average value has been updated. Update all of the buttons with the
     * calculated values.
     */
    private fun onAverageUpdated(newAverage: Int) {
        // Preset values come from percentOffsetFromAverage, which reads viewModel.currentAverage;
        // newAverage itself is only used for the explanation text.
        val rootView = view ?: return
        rootView.findViewById<TextView>(R.id.goalInput0Value)
            .text = getString(selectionUsageInUnitsResource(waterInsightsModel.units), percentOffsetFromAverage(0))
        rootView.findViewById<TextView>(R.id.goalInput5Value)
            .text = getString(selectionUsageInUnitsResource(waterInsightsModel.units), percentOffsetFromAverage(5))
        rootView.findViewById<TextView>(R.id.goalInput10Value)
            .text = getString(selectionUsageInUnitsResource(waterInsightsModel.units), percentOffsetFromAverage(10))
        rootView.findViewById<TextView>(R.id.goalInput15Value)
            .text = getString(selectionUsageInUnitsResource(waterInsightsModel.units), percentOffsetFromAverage(15))

        rootView.findViewById<TextView>(R.id.percentageExplanation)
            .text = getString(selectionPercentExplanationResource(viewModel),
            getString(selectionUsageInUnitsResource(waterInsightsModel.units), newAverage))
        // Re-applying the current tab recomputes the goal for a selected preset from the new
        // average; for Other the typed goal is left as it is.
        onSelectedButtonUpdated(viewModel.selectedTabId.value!!)
    }

    /**
     * Marks only the matching button as selected, hides the range relation row for None, shows the
     * glasses row only for drinking water with a tab other than None, and posts a goal for presets
     * or None.
     */
    private fun onSelectedButtonUpdated(buttonId: Int) {
        val viewModel = viewModel
        // Update which input section is selected
        for (id in GoalInputButtonIds) {
            view?.findViewById<View?>(id)?.let { button ->
                button.setSelected(button.id == buttonId)
            }
        }

        // Update relationship calculations
        view?.findViewById<View>(R.id.suggestedRangeRelationshipLayout)
            ?.visibility = if (buttonId != R.id.goalInputNone) View.VISIBLE else View.GONE

        // Update glasses of water calculations
        view?.findViewById<TextView?>(R.id.goalInputCalculatedGlasses)
            ?.visibility = if (buttonId != R.id.goalInputNone && viewModel.drinkingWater) View.VISIBLE else View.GONE

        // Update the value of the newly set goal
        if (buttonId != R.id.goalInputOther) {
            // Other keeps whatever goal the user typed; each preset posts its offset from the
            // average, e.g. average 80 with 15 percent gives 92 for drinking water and 68 for
            // working water.
            val newlySetGoal: LazyLiveData<Int> = viewModel.newlySetGoal
            when (buttonId) {
                R.id.goalInput0 -> {
                    newlySetGoal.postValue(percentOffsetFromAverage(0))
                }

                R.id.goalInput5 -> {
                    newlySetGoal.postValue(percentOffsetFromAverage(5))
                }

                R.id.goalInput10 -> {
                    newlySetGoal.postValue(percentOffsetFromAverage(10))
                }

                R.id.goalInput15 -> {
                    newlySetGoal.postValue(percentOffsetFromAverage(15))
                }

                else -> {
                    // Reached for None and any id not listed; 0 makes onGoalUpdated show the empty
                    // placeholder.
                    newlySetGoal.postValue(0)
                }
            }
        }
    }

    /**
     * Called when the goal value has updated. Update the goal text field.
     */
    private fun onGoalUpdated(goal: Int) {
        view?.findViewById<EditText>(R.id.goalInputText)
            ?.apply {
                // Detaching selectButtonCallback around setText keeps a preset or None choice from
                // being overwritten by Other, while the calculation watcher still fires.
                removeTextChangedListener(selectButtonCallback)
                // A goal of 0 means no goal, so the placeholder string is shown instead of the
                // digit.
                setText(if (goal == 0) getString(R.string.empty_placeholder) else goal.toString())
                addTextChangedListener(selectButtonCallback)
            }
    }

    /**
     * While attached, any text change sets the tab to Other, or to None if newlySetGoal holds no
     * value; onGoalUpdated detaches it so its own writes do not count.
     */
    private val selectButtonCallback: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            viewModel.selectedTabId.postValue(
                if (viewModel.newlySetGoal.value == null) R.id.goalInputNone
                else R.id.goalInputOther
            )
        }
    }


    // ************************************************************************
    // * Specific calculated values
    // ************************************************************************

    /**
     * Updates the glasses of water calculation and the suggested range relationship text.
     */
    private fun updateCalculationsFromGoal() {
        val viewModel = viewModel
        // Empty or unparsable text counts as 0, which falls below any positive suggested minimum.
        val goal = currentValueOfGoalInput()
        val units = waterInsightsModel.units

        // Update glasses of water calculation
        if (viewModel.drinkingWater) {
            val numGlasses: Int
            if (units === UnitOfMeasure.Ounces) {
                // One glass is taken as 8 ounces and rounded half up: 64 oz gives 8 and 100 oz
                // gives 12.5, shown as 13.
                numGlasses = (goal.toFloat() / 8.0f).roundToInt()
                view?.findViewById<TextView?>(R.id.goalInputCalculatedGlasses)
                    ?.text = getString(R.string.set_drinking_water_goal_calculated_glasses_ounces, numGlasses)
            } else if (units === UnitOfMeasure.Milliliters) {
                // One glass is taken as 200 ml: 1500 ml gives 7.5, shown as 8; units other than
                // these two leave the previous glasses text unchanged.
                numGlasses = (goal.toFloat() / 200.0f).roundToInt()
                view?.findViewById<TextView?>(R.id.goalInputCalculatedGlasses)
                    ?.text = getString(R.string.set_drinking_water_goal_calculated_glasses_milliliters, numGlasses)
            }
        }

        // Update suggested range relationship text
        val relationshipTextValues: Triple<Int, String, Int>
        // Bounds are inclusive, so a goal equal to the minimum or maximum counts as within; with a
        // range of 40 to 100, goal 130 shows 30 above and goal 25 shows 15 below.
        if (goal > waterInsightsModel.suggestedMaximum(resources)) {
            relationshipTextValues = Triple(
                R.string.set_water_goal_above_suggested_with_info,
                getString(
                    selectionUsageInUnitsResource(waterInsightsModel.units),
                    goal - waterInsightsModel.suggestedMaximum(resources)
                ),
                R.drawable.arrow_up_dark
            )
        } else if (goal < waterInsightsModel.suggestedMinimum(resources)) {
            relationshipTextValues = Triple(
                R.string.set_water_goal_below_suggested_with_info,
                getString(
                    selectionUsageInUnitsResource(waterInsightsModel.units),
                    waterInsightsModel.suggestedMinimum(resources) - goal
                ),
                R.drawable.arrow_down_dark
            )
        } else {
            relationshipTextValues = Triple(
                R.string.set_water_goal_within_suggested_with_info,
                getString(R.string.water_insights_difference_in_range),
                R.drawable.in_range_drinking_water
            )
        }
        view?.findViewById<TextView?>(R.id.suggestedRangeRelationshipSubtext)
            ?.text = getString(relationshipTextValues.first)
        view?.findViewById<TextView?>(R.id.suggestedRangeRelationship)
            ?.apply {
                text = relationshipTextValues.second
                // Only the start drawable is set; the other three positions are cleared by passing
                // 0.
                setCompoundDrawablesRelativeWithIntrinsicBounds(relationshipTextValues.third, 0, 0, 0)
            }
    }

    /**
     * Commits the typed value as the new goal; a result of 0, from empty or non-numeric text, also
     * switches the tab to None, and the None branch of onSelectedButtonUpdated then posts 0 again.
     */
    private fun setGoalFromInput() {
        val viewModel = viewModel
        val goal = currentValueOfGoalInput()
        viewModel.newlySetGoal.postValue(goal)
        if (goal == 0) {
            viewModel.selectedTabId.postValue(R.id.goalInputNone)
        }
    }

    /**
     * Parses the whole field as an integer; empty text, a decimal point, a value overflowing Int
     * or a missing view all yield 0.
     */
    private fun currentValueOfGoalInput(): Int {
        return view?.findViewById<EditText>(R.id.goalInputText)
            ?.text
            ?.toString()
            ?.toIntOrNull()
            ?: 0
    }

    private fun onEditTextDone() {
        // The goal is committed before focus moves, so leaving the field never drops the typed
        // value; moving focus to Next takes the cursor out of the field.
        setGoalFromInput()
        view?.findViewById<EditText>(R.id.goalInputText)?.clearFocus()
        view?.findViewById<Button>(R.id.buttonNext)?.requestFocus()
    }


    /**
     * Shows an info dialog about the suggested usage range.
     */
    private fun openSuggestedRangeLinkDialog() {
        // Logs the event chosen for drinking or working water before showing the dialog; the link
        // pair is built from the two string ids selected for the same water type.
        FirebaseFunctions.getInstance().logScreenEvent(selectionSuggestedRangeInfoEvent(viewModel))
        val resources: InfoDialogFragment.Resources =
            InfoDialogFragment.Resources(
                titleText = getString(R.string.water_insights_chart_suggested_range_label),
                bodyText = getString(selectionSuggestedRangeDialogBodyResource(viewModel)),
                linkText = Pair(
                    getString(selectionSuggestedRangeDialogLinkResources(viewModel).first),
                    getString(selectionSuggestedRangeDialogLinkResources(viewModel).second),
                )
            )
        InfoDialogFragment(resources).show(childFragmentManager, "info")
    }

    /**
     * Shows a dialog explaining how the current goal relates to the suggested range.
     */
    private fun openSuggestedRangeExplanationDialog() {
        // Uses the same inclusive range comparison as updateCalculationsFromGoal, but builds
        // dialog text instead of the inline relationship row.
        val goal = currentValueOfGoalInput()
        val relationshipTextValues: Pair<Int,String?>
        val currentValue = getString(selectionUsageInUnitsResource(waterInsightsModel.units), goal)
        val suggestedMax = waterInsightsModel.suggestedMaximum(resources)
        val suggestedMin = waterInsightsModel.suggestedMinimum(resources)
        if (goal > suggestedMax) {
            val difference = goal - suggestedMax
            val differenceUnits = getString(
                selectionUsageInUnitsResource(waterInsightsModel.units), difference
            )
            // The over string takes goal, maximum, then difference in units, so the larger value
            // comes first.
            relationshipTextValues = Pair(
                R.string.set_water_goal_above_suggested,
                getString(
                    R.string.suggested_range_explanation_over, goal, suggestedMax, differenceUnits
                )
            )
        } else if (goal < suggestedMin) {
            val difference = suggestedMin - goal
            val differenceUnits =
                getString(selectionUsageInUnitsResource(waterInsightsModel.units), difference)
            // The under string takes minimum, goal, then difference in units, the reverse of the
            // over case, so the larger value still comes first.
            relationshipTextValues = Pair(
                R.string.set_water_goal_below_suggested,
                getString(
                    R.string.suggested_range_explanation_under,
                    suggestedMin,
                    goal,
                    differenceUnits
                )
            )
        } else {
            // Within range there is no extra explanation, so null is passed as the dialog's last
            // argument.
            relationshipTextValues = Pair(R.string.set_water_goal_within_suggested, null)
        }

        // Logged only when the dialog is opened, after the text has been built for the goal in the
        // field at that moment.
        FirebaseFunctions.getInstance().logScreenEvent(selectionSuggestedRangeDifferenceEvent(viewModel))
        val resources: InfoDialogFragment.Resources =
            InfoDialogFragment.Resources(
                titleText = getString(relationshipTextValues.first),
                bodyText = getString(
                    R.string.suggested_range_explanation_body,
                    currentValue,
                    getString(selectionUsageRangeInUnitsResource(waterInsightsModel.units), suggestedMin, suggestedMax),
                ),
                relationshipTextValues.second,
            )
        // Both dialogs are shown in the child fragment manager under the tag "info".
        InfoDialogFragment(resources).show(childFragmentManager, "info")
    }


    // ************************************************************************
    // * Internal helpers
    // ************************************************************************

    /**
     * Calculates the percentage value from the average water usage value.
     *
     * @param percentOffsetFromAverage is the percent offset from the current average
     */
    private fun percentOffsetFromAverage(percentOffsetFromAverage: Int): Int {
        val currentAverage = viewModel.currentAverage.value!!
        val percentageIncrement = if (viewModel.drinkingWater) 1 else -1
        // Computed as a Double then rounded half up: average 64 with 10 percent gives 70.4, shown
        // as 70, for drinking water, and 57.6, shown as 58, for working water.
        return (currentAverage * (1 + percentOffsetFromAverage * percentageIncrement * 0.01)).roundToInt()
    }

    companion object {
        /**
         * Holds six tab ids: four presets, Other and None; they drive click wiring and the
         * selected state, and their order has no effect.
         */
        @Deprecated("")
        private val GoalInputButtonIds = arrayOf(
            R.id.goalInput0,
            R.id.goalInput5,
            R.id.goalInput10,
            R.id.goalInput15,
            R.id.goalInputOther,
            R.id.goalInputNone
        )
    }
}
