/*
 * Exposes a news article's fields to expression evaluation by name: get maps fixed names, some
 * with aliases, onto article properties or derived values, and any other name falls through to the
 * article's raw value map. Values such as children, raw and metered_paywall are themselves
 * namespaces, so a path like raw.x keeps resolving through them.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsImageCrop

class EvaluationNamespaceArticleWrapper(val article: NewsArticle) : EvaluationNamespace {
    init {
        if (article.rawValues == null) {
            Log.warn("Article `rawValues` is null")
        }
    }

    /**
     * Built on the first use of "raw" and then reused; it stays null when the article has no raw
     * values, so "raw" resolves to no value.
     */
    private val rawValuesNamespace by lazy {
        article.rawValues?.let {
            MapNamespace(it)
        }
    }

    override fun get(name: String): Any? {
        return when (name) {
            "title" -> article.title
            "kicker" -> article.kicker
            "summary", "lead" -> article.headlineSummary
            "date" -> article.date
            "publisherID" -> article.publisherId
            "byline" -> article.byline
            "status_label" -> article.statusLabel
            "status_label_color" -> article.statusLabelColor()
            "image_metadata" -> article.imageMetadata
            "image_crop" -> when (article.imageCrop) {
                NewsImageCrop.CIRCLE -> "circle"
                null -> "none"
            }
            "image_width" -> article.imageWidth
            "image_height" -> article.imageHeight
            "image_url" -> (article.thumbnailCrop?.let { crop ->
                article.listImageUrl?.let {
                    // With both a thumbnail crop and a list image URL, the URL is re-centred on
                    // the crop point unless useRawListImageUrl is true; without a crop the plain
                    // listImageUrl is returned, which may be null.
                    if (article.useRawListImageUrl == true) it
                    else ScaledImageUrlProvider.centeredImageUrl(it, crop.centerX, crop.centerY)
                }
            } ?: article.listImageUrl)
            "list_group_title" -> article.listGroupTitle
            "list_layout_style" -> article.layoutStyle
            "collection_header_title" -> article.collectionTitle
            "collection_header_subtitle" -> article.collectionSubtitle
            "collection_header_icon_asset" -> article.collectionIconAsset
            "children" -> article.children?.map(::EvaluationNamespaceArticleWrapper) ?: listOf<EvaluationNamespaceArticleWrapper>()
            "raw" -> rawValuesNamespace
            "video_url", "videoURL" -> article.rawValues?.get("video_url")
            "video_width", "videoWidth" -> article.rawValues?.get("video_width")
            "video_height", "videoHeight" -> article.rawValues?.get("video_height")
            "video_aspect_ratio", "videoAspectRatio" -> {
                // Falls back to 16/9 (about 1.78) when either raw dimension is missing; 1280 over
                // 720 gives the same ratio.
                val width = article.rawValues?.get("video_width")
                val height = article.rawValues?.get("video_height")
                width?.let { width ->
                    height?.let { height ->
                        (width as Float) / (height as Float)
                    }
                } ?: (16.0 / 9.0)
            }
            "metered_paywall" -> EvaluationNamespaceMeteredPaywallAccessWrapper(article.meteredPaywallAccess)
            else -> {
                // A raw key that matches a name handled above is never reached here, only through
                // raw.
                article.rawValues?.get(name)
            }
        }
    }
}
