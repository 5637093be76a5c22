/*
 * Turns an issue's presentation info into the reader model: a list of spread models plus a legacy
 * edition built from the same pages. Spreads are walked in order. Each one becomes a two-page
 * spread, an ad, a single back page or a single cover page, or it is dropped. Page numbers come
 * from one counter shared across the loop. The flat page list and the table-of-contents articles
 * for the legacy edition are derived after all spread models exist.
 */
package fi.selbenix.editions.reader.editions

import androidx.compose.ui.unit.IntSize
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Orientation
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.model.PageOrientation
import fi.selbenix.editions.reader.model.view.IssueViewModel
import java.util.UUID

/**
 * Copies identity, naming and ad-slot fields from the issue view model into a LegacyEdition. The
 * zoom limit is read from the nested issue, and the pages and articles come from the caller.
 */
fun issueToEdition(
    issue: IssueViewModel,
    pages: List<Page>,
    articles: List<LegacyArticle>,
): LegacyEdition {
    return LegacyEdition(
        ID = issue.ID,
        title = issue.title,
        productName = issue.productName,
        productTag = issue.productTag,
        pages = pages,
        adSlotName = issue.adSlotName,
        articles = articles,
        maximumZoomFactor = issue.issue.maximumZoomFactor,
    )
}

/**
 * Collects the file locations for one page orientation from its page file reference and the
 * issue's file source. The thumbnail is the first thumbnail's file path. If there is no thumbnail,
 * or it has no path, error() throws IllegalStateException, which aborts the whole model build.
 */
private fun orientationToEditionPageFilePaths(orientation: PageOrientation): EditionPageFilePaths {
    val pageFileRef = orientation.pageFileReference
    val fileSource = orientation.page.issue.issueFileSource
    val thumbnail = orientation.thumbnails.firstOrNull()
        ?.fileReference?.filePath
        ?: error("Thumbnail path not found")

    return EditionPageFilePaths(
        fileSource = fileSource,
        thumbnailPath = thumbnail,
        mdfPath = pageFileRef.mdfPath,
        bitmapStorePath = pageFileRef.bitmapStorePath,
        textStorePath = pageFileRef.textStorePath,
    )
}

/**
 * Builds the spread models in issue order, then derives the legacy pages and articles from them.
 * Any page guid that is not in UUID format makes UUID.fromString throw. All pages use the PORTRAIT
 * orientation.
 */
internal fun presentationInfoToEditionsReaderModel(
    info: EditionsReader.IssuePresentationInfo,
    manager: AdManager?,
): EditionsReaderModel {

    val issue = info.issue

    // Pre-incremented for each real page, so numbering starts at 1. Ad spreads and dropped spreads
    // use no numbers: a cover followed by a two-page spread gives pages 1, 2 and 3.
    var index = 0
    val spreadModels = ArrayList<EditionsSpreadModel>()

    issue.spreads.forEach { spread ->
        val left = spread.leftPage
        val right = spread.rightPage
        // Branch order matters here. A spread with both pages becomes a Spread even if its first
        // page is flagged as an ad. Only spreads missing a page reach the ad check. A lone left
        // page is a Back, and a lone right page is a Cover.
        val spreadModel = when {
            left != null && right != null -> {
                val leftOrientation = left.getPageOrientation(Orientation.PORTRAIT)
                val rightOrientation = right.getPageOrientation(Orientation.PORTRAIT)
                val leftPageSize = leftOrientation.pageSize
                val rightPageSize = rightOrientation.pageSize
                val leftOriginalPageSize = leftOrientation.originalPageSize
                val rightOriginalPageSize = rightOrientation.originalPageSize
                val spreadModel = EditionsSpreadModel.Spread(
                    left = Page(
                        pageNumber = ++index,
                        id = UUID.fromString(left.guid),
                        title = left.title,
                        kicker = left.kicker,
                        analyticsId = left.analyticsID,
                        size = IntSize(leftPageSize.width.toInt(), leftPageSize.height.toInt()),
                        originalSize = IntSize(leftOriginalPageSize?.width?.toInt() ?: 0, leftOriginalPageSize?.height?.toInt() ?: 0),
                        paths = orientationToEditionPageFilePaths(leftOrientation),
                        noAdsAfter = left.page.isNoAdsAfter,
                        crosswordsModel = leftOrientation.crosswords,
                        links = leftOrientation.links?.map {
                            // Each link is tagged with its page's guid. If the orientation has no
                            // link list, links stays null rather than empty.
                            EditionsLink.fromLegacyLink(left.guid, it)
                        }),
                    right = Page(
                        pageNumber = ++index,
                        id = UUID.fromString(right.guid),
                        title = right.title,
                        kicker = right.kicker,
                        analyticsId = right.analyticsID,
                        size = IntSize(rightPageSize.width.toInt(), rightPageSize.height.toInt()),
                        originalSize = IntSize(rightOriginalPageSize?.width?.toInt() ?: 0, rightOriginalPageSize?.height?.toInt() ?: 0),
                        paths = orientationToEditionPageFilePaths(rightOrientation),
                        noAdsAfter = right.page.isNoAdsAfter,
                        crosswordsModel = rightOrientation.crosswords,
                        links = rightOrientation.links?.map {
                            EditionsLink.fromLegacyLink(right.guid, it)
                        },
                    ),
                )
                spreadModel
            }
            spread.firstPage.isAdPage -> {
                val adId = spread.firstPage.adID
                val slotType = spread.firstPage.slotAdFlight
                // The ad is dropped when it has neither an id nor a slot type. It is also dropped
                // when an id exists but the ad isn't confirmed loaded; a null manager counts as
                // not loaded, since null != true. An ad with a null id but a slot type is kept.
                if (adId == null && slotType == null || adId != null && manager?.hasLoadedAd(adId, issue.adsContainerPath) != true) {
                    // No ad or ad unavailable.
                    null
                } else {
                    val spreadModel = EditionsSpreadModel.Ad(
                        EditionsAd.Static(
                            adId,
                            issue.adsContainerPath,
                            slotType,
                        ),
                    )
                    spreadModel
                }
            }
            left != null -> {
                val leftOrientation = left.getPageOrientation(Orientation.PORTRAIT)
                val leftPageSize = leftOrientation.pageSize
                val leftOriginalPageSize = leftOrientation.originalPageSize
                val spreadModel = EditionsSpreadModel.Back(
                    Page(
                        pageNumber = ++index,
                        id = UUID.fromString(left.guid),
                        title = left.title,
                        kicker = left.kicker,
                        analyticsId = left.analyticsID,
                        size = IntSize(leftPageSize.width.toInt(), leftPageSize.height.toInt()),
                        originalSize = IntSize(leftOriginalPageSize?.width?.toInt() ?: 0, leftOriginalPageSize?.height?.toInt() ?: 0),
                        paths = orientationToEditionPageFilePaths(leftOrientation),
                        noAdsAfter = left.page.isNoAdsAfter,
                        crosswordsModel = leftOrientation.crosswords,
                        links = leftOrientation.links?.map {
                            EditionsLink.fromLegacyLink(left.guid, it)
                        },
                    ),
                )
                spreadModel
            }
            right != null -> {
                val rightOrientation = right.getPageOrientation(Orientation.PORTRAIT)
                val rightPageSize = rightOrientation.pageSize
                val rightOriginalPageSize = rightOrientation.originalPageSize
                val spreadModel = EditionsSpreadModel.Cover(
                    Page(
                        pageNumber = ++index,
                        id = UUID.fromString(right.guid),
                        title = right.title,
                        kicker = right.kicker,
                        analyticsId = right.analyticsID,
                        size = IntSize(rightPageSize.width.toInt(), rightPageSize.height.toInt()),
                        originalSize = IntSize(rightOriginalPageSize?.width?.toInt() ?: 0, rightOriginalPageSize?.height?.toInt() ?: 0),
                        paths = orientationToEditionPageFilePaths(rightOrientation),
                        noAdsAfter = right.page.isNoAdsAfter,
                        crosswordsModel = rightOrientation.crosswords,
                        links = rightOrientation.links?.map {
                            EditionsLink.fromLegacyLink(right.guid, it)
                        },
                    ),
                )
                spreadModel
            }
            else -> null
        }
        // Spreads that resolved to null are left out, so spreadModels can be shorter than
        // issue.spreads.
        spreadModel?.let { spreadModels.add(it) }
    }

    // This is only used for legacy features
    val pages = spreadModels.fold(ArrayList<Page>()) { acc, item ->
        when (item) {
            is EditionsSpreadModel.Ad -> {}
            is EditionsSpreadModel.Cover -> acc.add(item.page)
            is EditionsSpreadModel.Back -> acc.add(item.page)
            is EditionsSpreadModel.Spread -> acc += listOf(item.left, item.right)
        }
        acc
    }

    // Legacy issue
    val articles = issue.articlesForToc.map { article ->
        LegacyArticle(
            title = article.title,
            author = article.author,
            kicker = article.kicker,
            shortDescription = article.shortDescription,
            pages = article.pages.map { UUID.fromString(it.guid) },
            toshi = article.firstPage.indexInIssue.plus(1).toString(),
        )
    }

    // Must run after the spread loop, because pages is derived from the finished spreadModels.
    val edition = issueToEdition(issue, pages, articles)

    return EditionsReaderModel(edition, spreadModels)
}
