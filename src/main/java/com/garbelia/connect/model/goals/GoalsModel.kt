/*
 * Keeps the user's goals in one shared instance, stores them as JSON under a single metadata key
 * through UserMetadataService, and exposes them as nullable LiveData. A private flag tells "not
 * loaded yet" apart from "loaded but no goals saved", because the LiveData holds null in both
 * cases. reloadInstance reads from storage only while the flag is false, and clearInstance resets
 * it so that the next reload reads again. saveNewGoals sets the flag and publishes the new goals
 * only after the save succeeds.
 */
package com.garbelia.connect.model.goals

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garbelia.connect.service.UserMetadataService
import kotlinx.serialization.json.Json

class GoalsModel {
    /**
     * Callers must check this flag through areGoalsKnown before treating a null value as meaning
     * that no goals are set.
     */
    private var dataKnown = false
    private val mutableData: MutableLiveData<Goals?> = MutableLiveData(null)
    val data: LiveData<Goals?> get() = mutableData

    fun areGoalsKnown() = dataKnown
    fun saveNewGoals(newGoals: Goals, onError: () -> Unit, onSuccess: () -> Unit) {
        val goalsString = Json.encodeToString(Goals.serializer(), newGoals)
        // The LiveData and the flag change only in the success handler, so a failed save leaves
        // the previous goals in place; postValue can be called from any thread.
        UserMetadataService.instance.save(
            "CWS-goals",
            goalsString,
            successHandler = {
                dataKnown = true
                mutableData.postValue(newGoals)
                onSuccess()
            },
            errorHandler = onError
        )
    }

    companion object {
        @JvmField
        val instance = GoalsModel()

        fun getInstance() = instance
    }

    /**
     * Does nothing once goals are known. If it is called again before a read returns, another read
     * starts, and the nested setData keeps only the first result that arrives.
     */
    fun reloadInstance() {
        if (!dataKnown) {
            fun setData(data: Goals?) {
                // only the first loaded result is kept
                if (!dataKnown) {
                    dataKnown = true
                    mutableData.postValue(data)
                }
            }
            // The error handler is empty, so a failed read leaves dataKnown false and a later
            // reloadInstance call will try again.
            UserMetadataService.instance.read(
                "CWS-goals",
                successHandler = { savedDataString -> 
                    try {
                        val data = Json.decodeFromString(Goals.serializer(), savedDataString)
                        setData(data)
                    } catch (exception: Exception) {
                        // Stored JSON that cannot be parsed is handled the same way as having no
                        // goals, and the goals are still marked as known.
                        setData(null)
                    }
                },
                notFoundHandler = { setData(null) },
                errorHandler = {}
            )
        }
    }

    /**
     * Resets the model to "unknown" with null data, so observers that check areGoalsKnown ignore
     * it until the next load.
     */
    fun clearInstance() {
        dataKnown = false
        mutableData.postValue(null)
    }
}
