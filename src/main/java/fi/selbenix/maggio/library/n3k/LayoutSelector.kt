/*
 * Picks the layout for one feed item by testing the specification's conditional expressions in
 * order. layout builds an EvaluationContext from the given namespace through makeContext and
 * dispatches on the ItemInfo kind. Each private conditional overload overlays a "self" map
 * describing the item, with screenLayouter under "root", evaluates one expression, and turns any
 * exception into a logged warning and false. The first matching layout wins, articles can instead
 * be dropped by the ignoreArticles expression, and no match yields NotFound.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

class LayoutSelector(
    private val layoutSpec: LayoutSpecification,
    private val log: StylingLog,
    private val makeContext: (EvaluationNamespace) -> Any?,
    private val screenLayouter: ScreenLayouter
) {
    /**
     * Banner ad info is exposed to expressions under the same "titleInfo" key that titles use.
     */
    @Suppress("SwallowedException")
    private fun conditional(
        conditional: ExpressionTreeNode,
        titleInfo: BannerAdInfo,
        parent: EvaluationContext
    ): Boolean {
        val context = parent.withOverlayNamespace(
            namespace = MapNamespace(
                mapOf(
                    "self" to mapOf<Any?, Any?>(
                        "titleInfo" to titleInfo,
                        "root" to screenLayouter
                    )
                )
            )
        )

        // A failing expression counts as not matching, so the search moves on to the next
        // candidate.
        try {
            if (conditional.evaluateConditional(context)) {
                return true
            }
        } catch (exception: Exception) {
            log.warn("Error evaluating layout conditional for title", exception, mapOf("conditional" to conditional))
        }

        return false
    }

    @Suppress("SwallowedException")
    private fun conditional(
        conditional: ExpressionTreeNode,
        titleInfo: TitleInfo,
        parent: EvaluationContext
    ): Boolean {
        val context = parent.withOverlayNamespace(
            namespace = MapNamespace(
                mapOf(
                    "self" to mapOf<Any?, Any?>(
                        "titleInfo" to titleInfo,
                        "root" to screenLayouter
                    )
                )
            )
        )

        try {
            if (conditional.evaluateConditional(context)) {
                return true
            }
        } catch (exception: Exception) {
            log.warn("Error evaluating layout conditional for title", exception, mapOf("conditional" to conditional))
        }

        return false
    }

    @Suppress("SwallowedException")
    private fun conditional(
        conditional: ExpressionTreeNode,
        articleInfo: ArticleInfo,
        parent: EvaluationContext
    ): Boolean {
        // Articles expose both the wrapped article and the full articleInfo under "self".
        val context = parent.withOverlayNamespace(
            namespace = MapNamespace(
                mapOf(
                    "self" to mapOf<Any?, Any?>(
                        "article" to EvaluationNamespaceArticleWrapper(
                            articleInfo.article
                        ),
                        "articleInfo" to articleInfo,
                        "root" to screenLayouter
                    )
                )
            )
        )

        try {
            if (conditional.evaluateConditional(context)) {
                return true
            }
        } catch (exception: Exception) {
            log.warn("Error evaluating layout conditional for article", exception, mapOf("conditional" to conditional))
        }

        return false
    }

    @Suppress("ReturnCount")
    fun layout(itemInfo: ItemInfo, namespace: EvaluationNamespace): SelectedLayout {
        // makeContext must return an EvaluationContext; any other value makes this cast throw.
        val parent = makeContext(namespace) as EvaluationContext

        return when (itemInfo) {
            is ItemInfo.Title -> {
                // Order in titleLayouts is priority: the first conditional that evaluates true is
                // returned.
                for (titleLayout in layoutSpec.titleLayouts) {
                    if (conditional(titleLayout.conditional, itemInfo.info, parent)) {
                        return SelectedLayout.Layout(titleLayout)
                    }
                }

                SelectedLayout.NotFound
            }
            is ItemInfo.Article -> {
                // The ignore check runs before any article layout is tried, so an ignored article
                // is never matched even if a layout would accept it.
                layoutSpec.ignoreArticles?.let {
                    val shouldIgnore = conditional(it, itemInfo.info, parent)
                    if (shouldIgnore) {
                        return SelectedLayout.Ignore
                    }
                }

                for (articleLayout in layoutSpec.articleLayouts) {
                    if (conditional(articleLayout.conditional, itemInfo.info, parent)) {
                        return SelectedLayout.Layout(articleLayout)
                    }
                }

                // Reached only when no article layout matched and the article was not ignored.
                SelectedLayout.NotFound
            }
            is ItemInfo.BannerAd -> {
                for (bannerAdLayout in layoutSpec.bannerLayouts) {
                    if (conditional(bannerAdLayout.conditional, itemInfo.info, parent)) {
                        return SelectedLayout.Layout(bannerAdLayout)
                    }
                }

                SelectedLayout.NotFound
            }
        }
    }
}
