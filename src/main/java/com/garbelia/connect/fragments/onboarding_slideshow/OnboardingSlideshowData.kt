/*
 * Builds the fixed page lists that OnboardingSlideshowContainerFragment displays, with one
 * function per audience, and each call returns a fresh list. Every page combines three string
 * resources with one drawable resource. The four multi-page lists open with a welcome page and
 * close with the survey-link page, whose button resource is the take-survey label. This matches
 * the container's rule that Next on the last page of a multi-page slideshow starts the survey. The
 * two single-page lists use the finish label instead, because there Next only returns home.
 */
package com.garbelia.connect.fragments.onboarding_slideshow

import com.garbelia.connect.R

/**
 * Four pages for a new user. It shares the softener dashboard-widget page with the existing-user
 * lists but uses the new-user welcome, capabilities and survey-link bodies.
 */
fun welcomeNewUserSlideshow(): List<OnboardingSlideshowPageData> = listOf(
    OnboardingSlideshowPageData(
        R.string.slideshow_welcome_new_user_title,
        R.string.slideshow_welcome_new_user_body,
        R.drawable.slideshow_welcome_mascots,
        R.string.slideshow_welcome_button
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_example_unit_dashboard_widget_title,
        R.string.slideshow_example_unit_dashboard_widget_body_softeners,
        R.drawable.slideshow_softener_dashboard_widget,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
            R.string.slideshow_capabilities_title,
            R.string.slideshow_capabilities_new_user_body,
            R.drawable.slideshow_capabilities_both,
            R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_survey_link_title,
        R.string.slideshow_survey_link_new_user_body,
        R.drawable.slideshow_take_survey_link,
        R.string.slideshow_take_survey_button
    )
)

/**
 * Six pages, the longest list here and exactly the number of dots the container has, so every page
 * gets a dot. It holds both the cullie and tubbie pages and uses the combined capabilities image.
 */
fun welcomeExistingUserSlideshowWithBothDeviceTypes(): List<OnboardingSlideshowPageData> = listOf(
    OnboardingSlideshowPageData(
        R.string.slideshow_welcome_legacy_user_title,
        R.string.slideshow_welcome_legacy_user_body,
        R.drawable.slideshow_welcome_mascots,
        R.string.slideshow_welcome_button
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_example_unit_dashboard_widget_title,
        R.string.slideshow_example_unit_dashboard_widget_body_softeners,
        R.drawable.slideshow_softener_dashboard_widget,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_capabilities_title,
        R.string.slideshow_capabilities_legacy_user_body,
        R.drawable.slideshow_capabilities_both,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_cullie_title,
        R.string.slideshow_cullie_body,
        R.drawable.slideshow_cullie,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_tubbie_title,
        R.string.slideshow_tubbie_body,
        R.drawable.slideshow_tubbie,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_survey_link_title,
        R.string.slideshow_survey_link_legacy_user_body,
        R.drawable.slideshow_take_survey_link,
        R.string.slideshow_take_survey_button
    )
)

/**
 * Five pages using the purifier dashboard-widget body and image and the purifier capabilities
 * image. It includes the cullie page and leaves out the tubbie page.
 */
fun welcomeExistingUserSlideshowWithOnlyPurifiers(): List<OnboardingSlideshowPageData> = listOf(
    OnboardingSlideshowPageData(
        R.string.slideshow_welcome_legacy_user_title,
        R.string.slideshow_welcome_legacy_user_body,
        R.drawable.slideshow_welcome_mascots,
        R.string.slideshow_welcome_button
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_example_unit_dashboard_widget_title,
        R.string.slideshow_example_unit_dashboard_widget_body_purifiers,
        R.drawable.slideshow_purifier_dashboard_widget,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_capabilities_title,
        R.string.slideshow_capabilities_legacy_user_body,
        R.drawable.slideshow_capabilities_purifier,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_cullie_title,
        R.string.slideshow_cullie_body,
        R.drawable.slideshow_cullie,
        R.string.button_next_label
    ),
    OnboardingSlideshowPageData(
        R.string.slideshow_survey_link_title,
        R.string.slideshow_survey_link_legacy_user_body,
        R.drawable.slideshow_take_survey_link,
        R.string.slideshow_take_survey_button
    )
)

/**
 * Five pages that mirror the purifier list. The softener widget body and image, the softener
 * capabilities image and the tubbie page take the place of their purifier and cullie counterparts.
 */
fun welcomeExistingUserSlideshowWithOnlySofteners(): List<OnboardingSlideshowPageData> = listOf(
    OnboardingSlideshowPageData(
        R.string.slideshow_welcome_legacy_user_title,
        R.string.slideshow_welcome_legacy_user_body,
        R.drawable.slideshow_welcome_mascots,
        R.string.slideshow_welcome_button
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_example_unit_dashboard_widget_title,
        R.string.slideshow_example_unit_dashboard_widget_body_softeners,
        R.drawable.slideshow_softener_dashboard_widget,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_capabilities_title,
        R.string.slideshow_capabilities_legacy_user_body,
        R.drawable.slideshow_capabilities_softener,
        R.string.button_next_label
    ),

    OnboardingSlideshowPageData(
        R.string.slideshow_tubbie_title,
        R.string.slideshow_tubbie_body,
        R.drawable.slideshow_tubbie,
        R.string.button_next_label
    ),
    OnboardingSlideshowPageData(
        R.string.slideshow_survey_link_title,
        R.string.slideshow_survey_link_legacy_user_body,
        R.drawable.slideshow_take_survey_link,
        R.string.slideshow_take_survey_button
    )
)

/**
 * A single page, so the container hides the dots and Skip, and Next goes straight home. It repeats
 * the cullie page from the longer lists but with the finish label instead of the next label.
 */
fun firstPurifierPairedSlideshow(): List<OnboardingSlideshowPageData> {
    return listOf(
        OnboardingSlideshowPageData(
            R.string.slideshow_cullie_title,
            R.string.slideshow_cullie_body,
            R.drawable.slideshow_cullie,
            R.string.finish_button
        )
    )
}

/**
 * The single-page tubbie counterpart of the list above. It also ends on the finish label, so Next
 * on it returns home without starting the survey.
 */
fun firstSoftenerPairedSlideshow(): List<OnboardingSlideshowPageData> {
    return listOf(
        OnboardingSlideshowPageData(
            R.string.slideshow_tubbie_title,
            R.string.slideshow_tubbie_body,
            R.drawable.slideshow_tubbie,
            R.string.finish_button
        )
    )
}
