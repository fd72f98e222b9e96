package com.garbelia.connect.service

/**
 * No method here ever calls failure, and success runs before the method returns.
 */
class GoogleEmailSchedulerService : EmailSchedulerService() {

//	Scheduling is not performed here; every request reports success right away.

	override fun scheduleEmailForUser(schedulableEmail: SchedulableEmail, success: () -> Unit, failure: () -> Unit) {
		success()
	}

	/**
	 * An empty list also succeeds.
	 */
	override fun scheduleEmailListForUser(schedulableEmailList: List<SchedulableEmail>, success: () -> Unit, failure: () -> Unit) {
		success()
	}

	override fun cancelEmailForUser(schedulableEmail: SchedulableEmail, success: () -> Unit, failure: () -> Unit) {
		success()
	}
}
