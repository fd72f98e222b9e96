package com.garbelia.connect.model.onboarding_survey

/** The datum key that holds the serialized [OnboardingSurveyResults] object. */
const val ONBOARDING_SURVEY_DATUM_KEY = "CWS-onboarding-survey"
