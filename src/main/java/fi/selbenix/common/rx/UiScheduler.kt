package fi.selbenix.common.rx

import fi.selbenix.common.ExecutorPool
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

object UiScheduler {
    /** Runs work on the main thread. */
    @JvmStatic
    val scheduler: Scheduler = Schedulers.from(ExecutorPool.uiExecutor)
}
