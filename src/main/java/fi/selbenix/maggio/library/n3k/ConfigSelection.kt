package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The spec asset named by the app config ("news_layouts_asset").
 */
internal fun toN3KConfig(appConfig: AppConfig): ConfigSelector.N3KConfig =
    ConfigSelector.N3KConfig(null, appConfig.news3000Asset)

internal fun toAssetLoadResult(input: Pair<ConfigSelector.N3KConfig, AssetAccess>): AssetLoadResult =
    AssetLoadResult(input.first, LayoutSpecProviderKt.loadConfigAsset(input.first.assetName, input.second))

/**
 * A spec given in the config wins over the asset.
 */
internal fun toAssetProcessingResult(result: AssetLoadResult): AssetProcessingResult =
    AssetProcessingResult(result.config, result.config.layoutSpec ?: LayoutSpecProviderKt.processAsset(result.asset))

internal fun toSelection(result: AssetProcessingResult): ConfigSelector.Selection =
    result.spec?.let { ConfigSelector.Selection.Spec(it) } ?: ConfigSelector.Selection.NoSpecFound
