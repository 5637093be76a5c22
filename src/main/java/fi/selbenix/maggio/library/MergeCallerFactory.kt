/*
 * Creates a MergeAssetAccess from an asset pack; passing null throws a NullPointerException at the
 * !! check.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.MergeAssetAccess

internal object MergeCallerFactory : (AssetPack?) -> MergeAssetAccess {
    override fun invoke(assetPack: AssetPack?) = MergeAssetAccess.newWithAssetPack(assetPack!!)
}
