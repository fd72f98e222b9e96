/*
 * Keeps one daily periodic reminder per water goal in WorkManager in step with the user's goals.
 * onGoalsStateKnown cancels the reminder for each goal that is null. It enqueues a reminder only
 * when no live unique work exists, so repeated calls keep the existing schedule. The first run is
 * delayed until the next fixed local time that getMillisecondsUntilFirstNotificationTime computes
 * from the injected clock, and each run after that comes one day later. onLogout cancels both
 * reminders.
 */
package com.garbelia.connect.model.goals

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

class CheckGoalsNotificationManager(
    private val workManager: WorkManager,
    private val clock: Clock = Clock.systemDefaultZone()
) {
    /**
     * A null goals object cancels both reminders. Each .get() blocks the calling thread until
     * WorkManager answers the query.
     */
    fun onGoalsStateKnown(goals: Goals?) {

        val dailyConsumptionGoal = goals?.dailyConsumptionGoal
        if (dailyConsumptionGoal == null) {
            workManager.cancelUniqueWork(CHECK_DRINKING_WATER_GOAL_NOTIFICATION_KEY)
        } else {
            val existingWorkInfos =
                workManager.getWorkInfosForUniqueWork(CHECK_DRINKING_WATER_GOAL_NOTIFICATION_KEY).get()
            val oneAndOnly = existingWorkInfos.singleOrNull()
            // singleOrNull yields null for zero entries and also for several, so either case
            // re-enqueues with REPLACE; an ENQUEUED or RUNNING entry is left alone and keeps its
            // current delay.
            if (oneAndOnly == null || oneAndOnly.state == WorkInfo.State.CANCELLED) {
                workManager.enqueueUniquePeriodicWork(
                    CHECK_DRINKING_WATER_GOAL_NOTIFICATION_KEY,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    PeriodicWorkRequest.Builder(CheckDrinkingWaterGoalNotificationWorker::class.java, 1, TimeUnit.DAYS)
                        .setInitialDelay(
                            getMillisecondsUntilFirstNotificationTime(
                                CHECK_DRINKING_WATER_GOAL_NOTIFICATION_KEY
                            ),
                            TimeUnit.MILLISECONDS
                        )
                        .build()
                )
            }
        }

        val workingWaterGoal = goals?.workingWaterBudget
        if (workingWaterGoal == null) {
            workManager.cancelUniqueWork(CHECK_WORKING_WATER_GOAL_NOTIFICATION_KEY)
        } else {
            val existingWorkInfos =
                workManager.getWorkInfosForUniqueWork(CHECK_WORKING_WATER_GOAL_NOTIFICATION_KEY).get()
            val oneAndOnly = existingWorkInfos.singleOrNull()
            if (oneAndOnly == null || oneAndOnly.state == WorkInfo.State.CANCELLED) {
                workManager.enqueueUniquePeriodicWork(
                    CHECK_WORKING_WATER_GOAL_NOTIFICATION_KEY,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    PeriodicWorkRequest.Builder(CheckWorkingWaterGoalNotificationWorker::class.java, 1, TimeUnit.DAYS)
                        .setInitialDelay(
                            getMillisecondsUntilFirstNotificationTime(
                                CHECK_WORKING_WATER_GOAL_NOTIFICATION_KEY
                            ),
                            TimeUnit.MILLISECONDS
                        )
                        .build()
                )
            }
        }
    }

    fun onLogout() {
        workManager.cancelUniqueWork(CHECK_DRINKING_WATER_GOAL_NOTIFICATION_KEY)
        workManager.cancelUniqueWork(CHECK_WORKING_WATER_GOAL_NOTIFICATION_KEY)
    }

    /**
     * The drinking-water key gets 18:00 and any other id gets 20:30.
     */
    private fun getMillisecondsUntilFirstNotificationTime(id: String): Long {
        val hour: Int
        val minute: Int
        if (id == CHECK_DRINKING_WATER_GOAL_NOTIFICATION_KEY) {
            hour = 18
            minute = 0
        } else {
            hour = 20
            minute = 30
        }
        val nextNotificationTime = LocalTime.of(hour, minute)
        val nextNotificationTimestamp = LocalDateTime.of(LocalDate.now(clock), nextNotificationTime)
        val notBeforeTimestamp = nextNotificationTimestamp.plusDays(1)
        // Example: at 17:40, today's 18:00 is 20 minutes away, which is under 30, so tomorrow's
        // 18:00 is chosen; at 10:00 it is 8 hours away and today's time is kept.
        val firstScheduledNotificationTimestamp =
            if (LocalDateTime.now(clock).until(nextNotificationTimestamp, ChronoUnit.MINUTES) < 30) {
                // If today's notification time is less than 30 minutes away (or already past),
                // we schedule tomorrow's instead
                notBeforeTimestamp
            } else {
                nextNotificationTimestamp
            }

        // Continuing the example, 17:40 to tomorrow's 18:00 returns 87,600,000 ms (24 h 20 min),
        // and 10:00 to 18:00 returns 28,800,000 ms.
        return LocalDateTime.now(clock).until(firstScheduledNotificationTimestamp, ChronoUnit.MILLIS)
    }

    /**
     * Generic form of the enqueue-if-absent logic in onGoalsStateKnown, taking the worker class as
     * the reified type argument and the unique work name as id.
     */
    private inline fun <reified T : Worker> scheduleNotification(id: String) {
        val existingWorkInfos = workManager.getWorkInfosForUniqueWork(id).get()
        val oneAndOnly = existingWorkInfos.singleOrNull()
        if (oneAndOnly == null || oneAndOnly.state == WorkInfo.State.CANCELLED) {
            workManager.enqueueUniquePeriodicWork(
                id,
                ExistingPeriodicWorkPolicy.REPLACE,
                PeriodicWorkRequest.Builder(T::class.java, 1, TimeUnit.DAYS)
                    .setInitialDelay(getMillisecondsUntilFirstNotificationTime(id), TimeUnit.MILLISECONDS)
                    .build()
            )
        }
    }
}
