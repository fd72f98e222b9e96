/*
 * Runs Runnables on one of two single-thread executors, one for delayed work and one for immediate
 * work, or on the Android main thread.
 */
package com.garbelia.connect.util

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService

class ThreadWrapper {

    private val scheduledExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val immediateExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    fun startSingleThreadTask(runner: Runnable, withDelay: TimeSpan? = null): Future<*> {
        // With no delay the task is submitted at once, so it never waits behind a long-running
        // delayed task.
        return withDelay?.let { scheduledExecutor.schedule(runner, it.offsetValue, it.timeUnit) } ?:
              immediateExecutor.submit(runner)
    }

    fun startTaskOnMainThread(runner: Runnable) {
        // On the main thread the task runs synchronously before this returns; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val handler = Handler(Looper.getMainLooper())
            handler.post(runner)
        } else {
            runner.run()
        }
    }

    fun shutdown() {
        scheduledExecutor.shutdown()
        immediateExecutor.shutdown()
    }
}
