package com.garbelia.connect.model.onboarding_survey

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garbelia.connect.service.UserMetadataService
import kotlinx.serialization.json.Json

/**
 * The user's onboarding survey answers and the slideshows seen, kept in the user data under
 * [ONBOARDING_SURVEY_DATUM_KEY]. Once known, data holds a value: empty results when none were saved.
 */
class OnboardingSurveyModel {
    private var dataKnown = false
    private val mutableData: MutableLiveData<OnboardingSurveyResults?> = MutableLiveData(null)
    val data: LiveData<OnboardingSurveyResults?> get() = mutableData

    fun isSurveyTakenKnown() = dataKnown

    /** The survey ends with the household size, so a saved size means it was taken. */
    fun surveyHasBeenTaken() = data.value?.householdSize != null

    fun saveOnboardingData(data: OnboardingSurveyResults, onSuccess: () -> Unit, onError: () -> Unit) {
        UserMetadataService.instance.save(
            ONBOARDING_SURVEY_DATUM_KEY,
            Json.encodeToString(OnboardingSurveyResults.serializer(), data),
            {
                // Set at once: onSuccess reads surveyHasBeenTaken() to schedule the goal e-mails.
                mutableData.value = data
                onSuccess()
            },
            onError
        )
    }

    fun reloadInstance() {
        if (!dataKnown) {
            fun setData(data: OnboardingSurveyResults) {
                if (!dataKnown) {
                    dataKnown = true
                    mutableData.postValue(data)
                }
            }
            UserMetadataService.instance.read(
                ONBOARDING_SURVEY_DATUM_KEY,
                { saved ->
                    try {
                        setData(Json.decodeFromString(OnboardingSurveyResults.serializer(), saved))
                    } catch (exception: Exception) {
                        setData(OnboardingSurveyResults())
                    }
                },
                { setData(OnboardingSurveyResults()) },
                {}
            )
        }
    }

    fun clearInstance() {
        dataKnown = false
        mutableData.postValue(null)
    }

    companion object {
        @JvmField
        val instance = OnboardingSurveyModel()
    }
}
