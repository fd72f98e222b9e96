package com.garbelia.connect.fragments.goals

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.garbelia.connect.R
import com.garbelia.connect.model.goals.SetGoalViewModel
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.builtForEuropeanUnion

/**
 * Contains the various configuration values needed to prompt the user
 * for goals, both drinking and non-drinking water.
 */
/**
 * Logo shown on the Welcome Fragment.
 */
@DrawableRes
fun SetGoalViewModel.welcomeLogo(): Int {
    return typed(
        drinkingWater = R.drawable.cullie_6_on_blue,
        nonDrinkingWater = R.drawable.tubbie_2_on_blue
    )
}

/**
 * Title text shown on the Welcome Fragment.
 */
@StringRes
fun SetGoalViewModel.welcomeTitle(): Int {
    return typed(
        drinkingWater = R.string.set_drinking_water_goal_welcome_title,
        nonDrinkingWater = R.string.set_working_water_goal_welcome_title
    )
}

/**
 * Body text shown on the Welcome Fragment.
 */
@StringRes
fun SetGoalViewModel.welcomeBody(): Int {
    return typed(
        drinkingWater = R.string.set_drinking_water_goal_welcome_body,
        nonDrinkingWater = R.string.set_working_water_goal_welcome_body
    )
}

/**
 * Button text shown on the Welcome Fragment.
 */
@StringRes
fun SetGoalViewModel.welcomeButton(): Int {
    return typed(
        drinkingWater = R.string.set_drinking_water_goal_welcome_button,
        nonDrinkingWater = R.string.set_working_water_goal_welcome_button
    )
}

/**
 * Logo shown on the Selection Fragment.
 */
@DrawableRes
fun selectionLogo(model: SetGoalViewModel): Int {
    return model.typed(
        drinkingWater = R.drawable.cullie_round_icon,
        nonDrinkingWater = R.drawable.tubbie_round_icon
    )
}

/**
 * Title text shown in the Selection Fragment.
 */
@StringRes
fun selectionTitle(model: SetGoalViewModel): Int {
    return model.typed(
        drinkingWater = R.string.set_drinking_water_goal_title,
        nonDrinkingWater = R.string.set_working_water_goal_title
    )
}

/**
 * Text for the user drinking/working water usage input field, 
 * depending on the unit of measure they set in their setting.
 */
@StringRes
fun selectionInputLabel(units: UnitOfMeasure): Int {
    // The label follows the unit, not the model's water type. Liters and gallons map to the
    // working-water labels and milliliters and ounces to the drinking-water labels. There is no
    // else branch, so a new UnitOfMeasure constant must get a branch here before this compiles.
    return when (units) {
        UnitOfMeasure.Liters -> R.string.set_working_water_goal_input_label_liters
        UnitOfMeasure.Gallons -> R.string.set_working_water_goal_input_label_gallons
        UnitOfMeasure.Milliliters -> R.string.set_drinking_water_goal_input_label_milliliters
        UnitOfMeasure.Ounces -> R.string.set_drinking_water_goal_input_label_ounces
    }
}

/**
 * Form text for drinking water / working water usage in the 
 * user's selected unit of measure.
 */
@StringRes
fun selectionUsageInUnitsResource(
    units: UnitOfMeasure
): Int =
    when (units) {
        // This must stay exhaustive like the input label mapping. Each unit maps to its own usage
        // resource regardless of water type.
        UnitOfMeasure.Liters -> R.string.water_usage_in_liters
        UnitOfMeasure.Gallons -> R.string.water_usage_in_gallons
        UnitOfMeasure.Milliliters -> R.string.water_usage_in_milliliters
        UnitOfMeasure.Ounces -> R.string.water_usage_in_ounces
    }

/**
 * Range text for drinking water / working water usage in the 
 * user's selected unit of measure.
 */
@StringRes
fun selectionUsageRangeInUnitsResource(
    units: UnitOfMeasure
): Int =
    when (units) {
        // The range resource is chosen by unit only. The same unit gives the same range text for
        // drinking and working water.
        UnitOfMeasure.Liters -> R.string.water_usage_range_in_liters
        UnitOfMeasure.Gallons -> R.string.water_usage_range_in_gallons
        UnitOfMeasure.Milliliters -> R.string.water_usage_range_in_milliliters
        UnitOfMeasure.Ounces -> R.string.water_usage_range_in_ounces
    }

/**
 * Subtitle text shown on the Selection Fragment.
 */
@StringRes
fun selectionSubtitleResource(model: SetGoalViewModel): Int {
    return model.typed(
        drinkingWater = R.string.set_drinking_water_goal_subtitle,
        nonDrinkingWater = R.string.set_working_water_goal_subtitle
    )
}

/**
 * Percentage explanation text shown on the Selection Fragment.
 */
@StringRes
fun selectionPercentExplanationResource(
    model: SetGoalViewModel
): Int {
    return model.typed(
        drinkingWater = R.string.set_drinking_water_goal_percentage_explanation,
        nonDrinkingWater = R.string.set_working_water_goal_percentage_explanation
    )
}

/**
 * Body text for the suggested range dialog, depending on the
 * region the app was built for.
 */
@StringRes
fun selectionSuggestedRangeDialogBodyResource(
    model: SetGoalViewModel
): Int {
    // The region is fixed by the build, so an EU build always shows the EU text whatever units the
    // user chose. The water type only picks between the drinking and working variants.
    return if (builtForEuropeanUnion())
        model.typed(
            drinkingWater = R.string.drinking_water_use_recommendation_text_eu,
            nonDrinkingWater = R.string.working_water_use_recommendation_text_eu
        )
    else
        model.typed(
            drinkingWater = R.string.drinking_water_use_recommendation_text_na,
            nonDrinkingWater = R.string.working_water_use_recommendation_text_na
        )
}

/**
 * Link description and URL resources for the suggested range dialog,
 * depending on the region the app was built for.
 */
fun selectionSuggestedRangeDialogLinkResources(
    model: SetGoalViewModel
): Pair<Int, Int> {
    // The region comes from the build, not from the user's unit setting. The water type then picks
    // the pair. In each pair the first entry is the link description and the second is the URL,
    // both string resource ids.
    return if (builtForEuropeanUnion())
        model.typed(
            drinkingWater = Pair(
                R.string.drinking_water_use_recommendation_url_description_eu,
                R.string.drinking_water_insights_suggestion_url_eu
            ),

            nonDrinkingWater = Pair(
                R.string.working_water_use_recommendation_url_description_eu,
                R.string.working_water_insights_suggestion_url_eu
            )
        )
    else
        model.typed(
            drinkingWater = Pair(
                R.string.drinking_water_use_recommendation_url_description_na,
                R.string.drinking_water_insights_suggestion_url_na
            ),

            nonDrinkingWater = Pair(
                R.string.working_water_use_recommendation_url_description_na,
                R.string.working_water_insights_suggestion_url_na
            )
        )
}

/**
 * Event name for the drinking/working water suggested range event.
 */
fun selectionSuggestedRangeInfoEvent(
    model: SetGoalViewModel
): String {
    // These are plain strings rather than resource ids, so they are never localized. Editing one
    // changes the event name callers receive.
    return model.typed(
        drinkingWater = "DrinkingWaterSuggestedRange",
        nonDrinkingWater = "WorkingWaterSuggestedRange"
    )
}

/**
 * Event name for the drinking/working water suggested range
 * difference event.
 */
fun selectionSuggestedRangeDifferenceEvent(
    model: SetGoalViewModel
): String {
    // This must stay distinct from the suggested-range info event names so the two events can be
    // told apart.
    return model.typed(
        drinkingWater = "DrinkingWaterSuggestedRangeDifference",
        nonDrinkingWater = "WorkingWaterSuggestedRangeDifference"
    )
}


/**
 * Logo shown on the Save Error Fragment.
 */
@DrawableRes
fun saveErrorLogo(model: SetGoalViewModel): Int {
    return model.typed(
        drinkingWater = R.drawable.cullie_0_on_blue,
        nonDrinkingWater = R.drawable.tubbie_4_on_blue
    )
}

/**
 * Success logo shown on the Save Success Fragment including the goal.
 */
@DrawableRes
fun SetGoalViewModel.saveSuccessLogoWithGoal(): Int {
    // The drinking-water image uses the no-glasses variant, unlike the other cullie images in this
    // file.
    return typed(
        drinkingWater = R.drawable.cullie_7_no_glasses_on_blue,
        nonDrinkingWater = R.drawable.tubbie_1_on_blue
    )
}

/**
 * Success logo shown on the Save Success Fragment not including the goal.
 */
@DrawableRes
fun SetGoalViewModel.saveSuccessLogoNoGoal(): Int {
    // This reuses the welcome logos (cullie_6 and tubbie_2), so changing one screen's art here
    // does not change the other.
    return typed(
        drinkingWater = R.drawable.cullie_6_on_blue,
        nonDrinkingWater = R.drawable.tubbie_2_on_blue
    )
}

/**
 * Body text shown on the Save Success Fragment including the goal.
 */
@StringRes
fun SetGoalViewModel.saveSuccessBodyWithGoal(): Int {
    return typed(
        drinkingWater = R.string.set_drinking_water_goal_save_success_body,
        nonDrinkingWater = R.string.set_working_water_goal_save_success_body
    )
}

/**
 * Body text shown on the Save Success Fragment not including the goal.
 */
@StringRes
fun SetGoalViewModel.saveSuccessBodyNoGoal(): Int {
    return typed(
        drinkingWater = R.string.set_drinking_water_no_goal_body,
        nonDrinkingWater = R.string.set_working_water_no_goal_body
    )
}

/**
 * Picks the drinking or working water value, depending on the
 * view model's water type.
 */
private fun <T> SetGoalViewModel.typed(
    drinkingWater: T,
    nonDrinkingWater: T
): T {
    // This.drinkingWater is read on every call and nothing is cached, so each helper reflects the
    // model's current water type. True picks the drinking-water value and false picks the
    // working-water value.
    return if (this.drinkingWater) drinkingWater else nonDrinkingWater
}
