package com.garbelia.connect.model.onboarding_survey

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garbelia.connect.service.UserMetadataService
import kotlinx.serialization.json.Json

/**
 * The user's onboarding survey answers and the slideshows seen, kept in the user data under
 * [ONBOARDING_SURVEY_DATUM_KEY]. Once known, data holds a value: empty results when none were saved.
 */
class OnboardingSurveyModel {
    @Volatile
    private var dataKnown = false
    @Volatile
    private var latestData: OnboardingSurveyResults? = null
    private val mutableData: MutableLiveData<OnboardingSurveyResults?> = MutableLiveData(null)
    val data: LiveData<OnboardingSurveyResults?> get() = mutableData

    fun isSurveyTakenKnown() = dataKnown

    /** The survey ends with the household size, so a saved size means it was taken. */
    fun surveyHasBeenTaken() = latestData?.householdSize != null

    fun saveOnboardingData(data: OnboardingSurveyResults, onSuccess: () -> Unit, onError: () -> Unit) {
        UserMetadataService.instance.save(
            ONBOARDING_SURVEY_DATUM_KEY,
            Json.encodeToString(OnboardingSurveyResults.serializer(), data),
            {
                // Set at once: onSuccess reads surveyHasBeenTaken() to schedule the goal e-mails.
                latestData = data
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
                    latestData = data
                    dataKnown = true
                    // Set at once on the main thread, so a reader that sees the survey known also
                    // sees its results.
                    if (Looper.myLooper() == Looper.getMainLooper()) mutableData.value = data else mutableData.postValue(data)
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
        latestData = null
        mutableData.postValue(null)
    }

    companion object {
        @JvmField
        val instance = OnboardingSurveyModel()
    }
}
