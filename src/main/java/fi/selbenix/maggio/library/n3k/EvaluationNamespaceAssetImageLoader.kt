/*
 * Resolves a name to the asset image of that name, wrapped with the scaler, or to no value.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceAssetImageLoader(
    val assetAccess: AssetAccess,
    val valueScaler: ValueScaler
) : EvaluationNamespace {

    override fun get(name: String): Any? = (assetAccess.image(name)?.let { drawable ->
        EvaluationNamespaceDrawableWrapper(drawable, valueScaler)
    })
}
