/*
 * Turns a JSON array string into a Toc tree. Each object must have a "name", a "target" object
 * with four integer indices and a "targetIdentifier". An optional "children" array is parsed
 * recursively the same way. Any missing or mistyped required field aborts the whole parse; the
 * error is logged and null is returned.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TocParser
{
  private static List<TocEntry> parseTOCEntries(JSONArray entries) throws JSONException
  {
    List<TocEntry> retval = new ArrayList<>();
    // Reached when "children" is absent or not an array, because optJSONArray then yields null, so
    // leaf entries get an empty child list.
    if (null == entries) {
      return retval;
    }

    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);

      String title = entry.getString("name");
      PositionMarker target = parsePositionMarker(entry.getJSONObject("target"));
      String targetIdentifier = entry.getString("targetIdentifier");
      List<TocEntry> subEntries = parseTOCEntries(entry.optJSONArray("children"));
      TocEntry parsedEntry = new TocEntry(title, target, targetIdentifier, subEntries);
      retval.add(parsedEntry);
    }
    return retval;
  }

  private static PositionMarker parsePositionMarker(JSONObject marker) throws JSONException
  {
    int chapter = marker.getInt("chapterIndex");
    int paragrah = marker.getInt("paragraphIndex");
    int word = marker.getInt("spanIndex");
    int offset = marker.getInt("characterIndex");
    // Arguments keep the order chapter, paragraph, span, character, matching the JSON keys read
    // above.
    return new PositionMarker(chapter, paragrah, word, offset);
  }

  public static Toc parseTocFromJSONString(String json)
  {
    try {
      final List<TocEntry> tocEntries = parseTOCEntries(new JSONArray(json));
      return new Toc(tocEntries);
    } catch (JSONException e) {
      Log.error("Parsing TOC failed.", e);
      return null;
    }
  }
}
