/*
 * Loads the layout specification from the asset named in the app config. The constructor only sets
 * up asset access, while the suspend init reads the raw asset on the file-system context and then
 * processes it on the CPU context. layoutSpec stays null until init finishes.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.io.model.AppConfig

class LayoutSpecProvider(
    appConfig: AppConfig,
    assetPackProvider: AssetPackProvider
) {
    private val assetName: String? = appConfig.news3000Asset
    private val assetAccess: AssetAccess
    var layoutSpec: LayoutSpecification? = null
        private set

    /**
     * With no asset pack available, access falls back to an empty pack.
     */
    init {
        assetAccess = AssetAccess.newWithAssetPack(
            assetPackProvider.assetPack ?: AssetPack.noAssetPack()
        )
    }

    /**
     * Must complete before layoutSpec is read; the loading step runs before the processing step
     * because processing needs the raw asset.
     */
    suspend fun init() {
        val rawSpec = withOuterScopeContext(CoroutineContexts.fs) { LayoutSpecProviderKt.loadConfigAsset(assetName, assetAccess) }
        layoutSpec = withOuterScopeContext(CoroutineContexts.cpu) { LayoutSpecProviderKt.processAsset(rawSpec) }
    }
}
