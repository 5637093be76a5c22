package fi.selbenix.maggio.library.assetpacks

import io.reactivex.Observable

/**
 * Read access to the current asset pack for the screens.
 */
class AssetPackProvider(private val assetPackSource: AssetPackSource) {
    val assetPack: AssetPack? get() = assetPackSource.assetPack

    val assetPackObservable: Observable<AssetPack> get() = assetPackSource.assetPackObservable
}
