/*
 * Wraps the Play services app set ID lookup in a Single that delivers its result through
 * UiScheduler, and turns any failure into an empty AppSetInfo instead of an error.
 */
package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.TaskExecutors
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single

/**
 * Fetches the app set ID, emitting an empty [AppSetInfo] when it can't be obtained.
 */
object AppSetIdProvider {
    fun appSetIdentifier(context: Context): Single<AppSetInfo> =
        Single.create<AppSetInfo> { singleEmitter ->
            AppSet.getClient(context)
                .appSetIdInfo
                .addOnSuccessListener(
                    TaskExecutors.MAIN_THREAD,
                    { appSetIdInfo -> singleEmitter.onSuccess(AppSetInfo(appSetIdInfo.id, appSetIdInfo.scope)) },
                )
                .addOnFailureListener(TaskExecutors.MAIN_THREAD) {
                    // A failed task still emits success, and onErrorReturn below also covers
                    // exceptions thrown while the client or task is created, so subscribers never
                    // get an error.
                    singleEmitter.onSuccess(AppSetInfo.empty())
                }
        }.onErrorReturn {
            return@onErrorReturn AppSetInfo.empty()
        }.observeOn(UiScheduler.scheduler)
}
