package fi.selbenix.common

import java.util.concurrent.Executor

/** Runs work on an executor until cancel(); work not yet started then never runs. */
class CancelableExecutor(private val executor: Executor) : Executor {
    @Volatile
    private var generation = 0

    override fun execute(command: Runnable) {
        val submittedIn = generation
        executor.execute {
            if (submittedIn == generation) {
                command.run()
            }
        }
    }

    fun cancel() {
        generation++
    }
}
