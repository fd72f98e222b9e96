/*
 * Abstract contract for scheduling and cancelling emails for a user, with results reported through
 * success and failure callbacks; the replaceable shared instance defaults to
 * AylaEmailSchedulerService.
 */
package com.garbelia.connect.service

abstract class EmailSchedulerService {

    companion object {
        @JvmField
        var instance: EmailSchedulerService = AylaEmailSchedulerService()
    }

    /**
     * Each email kind carries a fixed string identifier in firebaseName, separate from its Kotlin
     * constant name.
     */
    enum class SchedulableEmail(val firebaseName: String) {
        TakeSurvey("take-survey"),
        SetGoalDrinkingWater("set-goal-drinking-water"),
        SetGoalWorkingWater("set-goal-working-water")
    }

    enum class FunctionName(val forFirebase: String) {
        ScheduleEmailForUser("scheduleEmailForUser"),
        CancelEmailForUser("cancelEmailForUser")
    }

    abstract fun scheduleEmailForUser(schedulableEmail: SchedulableEmail, success: () -> Unit, failure: () -> Unit)

    abstract fun cancelEmailForUser(schedulableEmail: SchedulableEmail, success: () -> Unit, failure: () -> Unit)

    abstract fun scheduleEmailListForUser(schedulableEmailList: List<SchedulableEmail>, success: () -> Unit, failure: () -> Unit)
}
