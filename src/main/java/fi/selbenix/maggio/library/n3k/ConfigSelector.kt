/*
 * Combines the latest app config with the latest asset access and turns each pair into a
 * Selection, doing asset loading on the io scheduler and processing on the computation scheduler.
 * Each result is delivered on the UI executor into a BehaviorSubject that caches the latest
 * Selection. Subscribers get that cached value and every later one. getLayoutSpec reads the cached
 * value synchronously.
 */
package fi.selbenix.maggio.library.n3k

import androidx.startup.StartupException

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class ConfigSelector(
    appConfigObservable: Observable<N3KConfig>,
    assetAccessObservable: Observable<AssetAccess>
) : Observable<ConfigSelector.Selection>() {
    private val specSubject = BehaviorSubject.create<Selection>()

    init {
        // combineLatest emits nothing until both sources have emitted, then reruns the whole
        // pipeline whenever either one emits.
        combineLatest(appConfigObservable, assetAccessObservable, ::Pair)
            .observeOn(Schedulers.io())
            .map(::toAssetLoadResult)
            .observeOn(Schedulers.computation())
            .map(::toAssetProcessingResult)
            .map(::toSelection)
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribe(specSubject)
    }

    fun getLayoutSpec(): LayoutSpecification? {
        // The value stays null until the first result reaches the UI executor, so early callers
        // get null as they would for NoSpecFound.
        return when (val selection = specSubject.value) {
            null -> null
            is Selection.Spec -> selection.specification
            Selection.NoSpecFound -> null
            else -> throw StartupException("Unknown selection $selection")
        }
    }

    override fun subscribeActual(observer: Observer<in Selection>?) {
        // A null observer is ignored and never subscribed.
        observer ?: return
        // Keeps this selector alive for as long as the observer is subscribed
        specSubject.subscribe(KeepAliveDisposable.WrappingObserver(observer, this))
    }

    companion object {
        fun makeLive(appConfig: AppConfig): ConfigSelector {
            // The app config stream emits once; asset packs that share an assetsDir with the
            // previous pack do not rerun selection.
            return ConfigSelector(
                Single.just(appConfig)
                    .map(::toN3KConfig)
                    .toObservable(),
                Provider.static.assetPackProvider.assetPackObservable
                    .distinctUntilChanged { pack: AssetPack -> pack.assetsDir }
                    .map(AssetAccess.Companion::assetAccessFunction)
            )
        }
    }

    sealed class Selection {
        abstract val specification: LayoutSpecification?

        data class Spec(override val specification: LayoutSpecification) : Selection()

        object NoSpecFound : Selection() {
            override val specification: LayoutSpecification?
                get() = null
        }
    }

    data class N3KConfig(val layoutSpec: LayoutSpecification?, val assetName: String?)
}
