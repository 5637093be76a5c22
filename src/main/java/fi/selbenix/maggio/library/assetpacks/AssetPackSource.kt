package fi.selbenix.maggio.library.assetpacks

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the current asset pack; a new subscriber gets the current pack at once.
 */
class AssetPackSource {
    private val subject = BehaviorSubject.create<AssetPack>()

    val assetPackObservable: Observable<AssetPack> get() = subject

    var assetPack: AssetPack?
        get() = subject.value
        set(value) {
            if (value != null) subject.onNext(value)
        }
}
