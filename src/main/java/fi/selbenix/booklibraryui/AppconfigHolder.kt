/*
 * Read-only access to the appconfig store held by Provider. Each property reads the store again on
 * every access and yields null while Provider.appconfigStore.get() gives null.
 * getAppconfigListener waits for the store through its Single instead.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Single

object AppconfigHolder {
    private val appconfigStore: AppconfigStore<BooksConfig>?
        get() = Provider.appconfigStore.get()

    val appconfig: BooksConfig?
        get() = appconfigStore?.appconfig

    val appconfigJsonString: String?
        get() = appconfigStore?.appconfigJsonString

    fun getAppconfigListener(): Single<CurrentValueObservable<BooksConfig?>> =
        Provider.appconfigStore.single.map { it.appconfigListener }
}
