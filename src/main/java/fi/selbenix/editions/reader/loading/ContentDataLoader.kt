package fi.selbenix.editions.reader.loading

import android.graphics.RectF
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.model.ContentData
import fi.selbenix.editions.reader.model.ContentDataLink
import java.io.InputStream
import java.net.URL
import org.json.JSONObject

/**
 * Reads the content data of a page orientation:
 * {"links": [{"rect": [left, top, right, bottom], "url": "…"}], "crosswords": [ … ]}
 * with the rectangles in the page's pixel coordinates. Returns null when the stream is missing or
 * does not read.
 */
class ContentDataLoader {
    fun loadContentData(inputStream: InputStream?): ContentData? {
        inputStream ?: return null
        return try {
            val text = inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            val json = JSONObject(text)
            val links = json.optJSONArray("links")?.let { array ->
                ArrayList<ContentDataLink>().apply {
                    for (i in 0 until array.length()) {
                        val link = array.getJSONObject(i)
                        val rect = link.getJSONArray("rect")
                        add(
                            ContentDataLink(
                                RectF(rect.getDouble(0).toFloat(), rect.getDouble(1).toFloat(), rect.getDouble(2).toFloat(), rect.getDouble(3).toFloat()),
                                URL(link.getString("url")),
                            ),
                        )
                    }
                }
            }
            val crosswords = if (json.has("crosswords")) Gson().fromJson(text, CrosswordsPageModel::class.java) else null
            ContentData(links, crosswords)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
