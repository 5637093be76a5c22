/*
 * Reports which app an article was shared to. Each broadcast extra that is a ComponentName passes
 * its package name, together with the article held in the companion field, to onArticleShared. The
 * field is cleared after the first match, so later matches report null.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.event.onArticleShared
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class ArticleShareIntentReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        val pack = intent?.extras?.keySet()
        pack?.forEach { key ->
            try {
                // Extras of other types become null through the safe cast and are skipped, and an
                // exception only logs a warning before the loop moves on.
                val cn = intent?.extras?.get(key) as? ComponentName
                cn?.let { componentName ->
                    onArticleShared(componentName.packageName, currentArticle)
                    currentArticle = null
                }
            } catch (exception: Exception) {
                Log.warn(exception)
            }
        }
    }

    companion object {
        var currentArticle: NewsArticleFeedArticle? = null
    }
}
