/*
 * Schedules and cancels emails for the signed-in user by calling Firebase callable functions, and
 * reports the outcome through success and failure callbacks. Each public method reads the user id
 * from GarbeliaUserModel and passes it, with the email's Firebase name, to callFunction.
 * callFunction adds the device language and a build domain, and picks the Firebase region from the
 * build. The list variant starts one call per email and waits for all of them before it decides
 * the outcome. When there is no current user, or the user has no userId, no call is made and
 * neither callback runs.
 */
package com.garbelia.connect.service

import com.garbelia.connect.model.GarbeliaUserModel
import com.garbelia.connect.util.builtForEuropeanUnion
import com.garbelia.connect.util.inTestMode
import com.garbelia.connect.util.isDevBuild
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.functions.FirebaseFunctions
import java.util.Locale

class AylaEmailSchedulerService: EmailSchedulerService() {


    /**
     * Trigger the specified api function
     *
     * @return Task(Any) Task with single result
     */
    private fun callFunction(userId: String, functionName: FunctionName, schedulableEmail: SchedulableEmail): Task<Any?> {

        //  Setup params for indicating which language to use
        val language = Locale.getDefault().language.lowercase(Locale.ROOT)   //  Reports iso 639-1 standard
        // Dev and test builds report "dev" even when built for the EU. Otherwise an EU build gives
        // "fieldEU" and any other build gives "fieldUS".
        val domain = if(isDevBuild() || inTestMode()) "dev" else {if (builtForEuropeanUnion()) "fieldEU" else "fieldUS"}

        // These four key names form the callable's payload, so renaming a key changes what the
        // server is sent. The language is a lowercased code, such as "en".
        val data = hashMapOf(
            "userID" to userId,
            "email" to schedulableEmail.firebaseName,
            "language" to language,
            "domain" to domain
        )

        // Call the function
        return FirebaseFunctions.getInstance(if (builtForEuropeanUnion()) "europe-west1" else "us-central1").getHttpsCallable(functionName.forFirebase).call(
            data
        ).continueWith { task ->
            val result = task.result?.data
            // Reading task.result on a failed call rethrows its error, so the returned Task fails
            // too. On success the Task carries the function's data, which the callers here ignore.
            result
        }
    }

    override fun scheduleEmailForUser(
        schedulableEmail: SchedulableEmail,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        GarbeliaUserModel.getCurrentUser()?.userId?.let { userId: String ->
            callFunction(userId, FunctionName.ScheduleEmailForUser, schedulableEmail)
                .addOnCompleteListener { result ->
                    if (result.isSuccessful) {
                        success()
                    } else {
                        failure()
                    }
                }
        }
    }

    override fun scheduleEmailListForUser(
        schedulableEmailList: List<SchedulableEmail>,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        GarbeliaUserModel.getCurrentUser()?.userId?.let { userId: String ->
            //  Build a list of task entries for the list of schedulable emails
            val taskList = mutableListOf<Task<Any?>>()
            // The calls are started together rather than one after another. An empty list starts
            // none, and because whenAllComplete then finishes at once, it still reports success.
            schedulableEmailList.forEach {
                taskList.add(callFunction(userId, FunctionName.ScheduleEmailForUser, it))
            }
            //  Wait for them to all complete
            Tasks.whenAllComplete(taskList)
                .addOnCompleteListener { listOfTasks: Task<List<Task<*>>> ->
                    //  Iterate through the list of tasks looking for any that failed
                    val exceptionList = mutableListOf<Exception>()
                    // whenAllComplete does not fail itself. Its result is the full list of inner
                    // tasks, successful or not, so each one is checked for an exception.
                    listOfTasks.result.forEach{
                        val taskException = it.exception
                        if (taskException != null)
                            exceptionList.add(taskException)
                    }
                    // One failed email is enough to call failure, even when the others were
                    // scheduled. There is no partial-success report.
                    if (exceptionList.isEmpty()) {
                        success()
                    } else {
                        failure()
                    }
                }
        }
    }

    override fun cancelEmailForUser(
        schedulableEmail: SchedulableEmail,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        // Same flow as scheduling, with the same payload, but using the cancel function name.
        GarbeliaUserModel.getCurrentUser()?.userId?.let { userId: String ->
            callFunction(userId, FunctionName.CancelEmailForUser, schedulableEmail)
                .addOnCompleteListener { result ->
                    if (result.isSuccessful) {
                        success()
                    } else {
                        failure()
                    }
                }
        }
    }

}
