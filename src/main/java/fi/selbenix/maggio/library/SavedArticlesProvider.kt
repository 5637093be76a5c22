/*
 * Returns the current saved articles, or an empty set if the service, its articles or their value
 * is null.
 */
package fi.selbenix.maggio.library

internal class SavedArticlesProvider(private val provider: AsyncProvider) : () -> Collection<String> {
    override fun invoke() = provider.savedArticlesService?.articles?.value ?: emptySet()
}
