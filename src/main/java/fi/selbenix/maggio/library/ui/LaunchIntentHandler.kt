@file:JvmName("LaunchIntentHandlerKt")

package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * The intent that starts the library screen for the intent that started the app: the extras (of a
 * push notification) are handed on, and a web link is turned into the extras of its target with
 * the app config's universal link parser.
 */
fun intentWithExtras(activity: Activity, intent: Intent?, appConfig: AppConfig?): Intent {
    val libraryIntent = Intent(activity, LibraryActivity::class.java)
    intent?.extras?.let { libraryIntent.putExtras(it) }

    val uri = intent?.data ?: return libraryIntent
    if (uri.scheme != "http" && uri.scheme != "https") return libraryIntent

    val url = uri.toString()
    val result = appConfig?.newsConfig?.universalLinkParserJs?.let { parserJs ->
        val parser = UniversalLinkParser(parserJs)
        try {
            parser.parse(url)
        } finally {
            parser.invalidate()
        }
    } ?: UniversalLinkParserResult.None

    libraryIntent.putExtra("intent-source", IntentSource.UNIVERSAL_LINK)
    when (result) {
        is UniversalLinkParserResult.Article -> libraryIntent.putExtra("publisher-item-id", result.id)
        is UniversalLinkParserResult.Edition.Id -> {
            libraryIntent.putExtra("issue-guid", result.id)
            libraryIntent.putExtra("issue-page", result.page)
        }
        is UniversalLinkParserResult.Edition.Title -> {
            libraryIntent.putExtra("issue-title", result.title)
            libraryIntent.putExtra("issue-product-tag", result.productTag)
            libraryIntent.putExtra("issue-page", result.page)
        }
        is UniversalLinkParserResult.SectionAsset -> libraryIntent.putExtra("section-asset", result.name)
        is UniversalLinkParserResult.SectionFront -> libraryIntent.putExtra("tab-id", result.tabId)
        is UniversalLinkParserResult.SectionFrontUrl -> libraryIntent.putExtra("section-url-data", result)
        UniversalLinkParserResult.None -> libraryIntent.putExtra("unhandled-universal-link", url)
    }
    return libraryIntent
}
