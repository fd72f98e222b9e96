/*
 * Holds an editable copy of the onboarding survey answers, then saves them and hands control back
 * to the main activity. initialize must run before any editing, since it replaces data with a copy
 * of the shared model's current value and may move the start point. saveToCloud then chains the
 * save with goal email scheduling, and exitToMainActivity clears the answers.
 */
package com.garbelia.connect.model.onboarding_survey

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garbelia.connect.MainActivityDelegate
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.goals.scheduleSetGoalEmailsForDevicesIfNecessary

class OnboardingSurveyViewModel(application: Application) : AndroidViewModel(application) {
    var data: OnboardingSurveyResults = OnboardingSurveyResults()
    var startPoint: StartPoint = StartPoint.Default

    fun initialize() {
        val model = OnboardingSurveyModel.instance
        // The copy keeps edits local until saveToCloud, and the !! throws if the shared model
        // holds no value yet.
        data = model.data.value!!.copy()

        // A start point chosen by the caller is kept; only Default moves to AtFirstInput once a
        // survey has been taken.
        if (startPoint == StartPoint.Default) {
            if (model.surveyHasBeenTaken()) {
                startPoint = StartPoint.AtFirstInput
            }
        }
    }

    fun saveToCloud(onSuccess: () -> Unit, onError: () -> Unit) {
        OnboardingSurveyModel.instance.saveOnboardingData(data, {

            // Goal email scheduling starts only after the survey save succeeds, and onError serves
            // both steps.
            scheduleSetGoalEmailsForDevicesIfNecessary(
                    GarbeliaDataModel.instance.garbeliaDevices,
                    onSuccess,
                    onError
            )

        }, onError)
    }

    fun exitToMainActivity(activityDelegate: MainActivityDelegate?) {
        data = OnboardingSurveyResults()
        activityDelegate?.onboardingSurveyComplete()
    }

    enum class StartPoint {
        AtHouseholdSize,
        AtFirstInput,
        Default
    }
}
