/*
 * Parses one issue JSON into linked model objects and writes its mutable state back out. The
 * constructor validates the format version and reads the top-level settings. It then builds every
 * page with its orientations and thumbnails, resolves spreads and articles as indexes into the
 * page list, and collects the ads by identifier. The source JSON is kept, so jsonRepresentation
 * can return a copy that carries the current processing flags, ad-loaded flags and thumbnails and
 * leaves all other fields untouched. The file source and ads container path are set afterwards
 * through setters, not read from JSON.
 */
package fi.selbenix.editions.reader.model;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.view.DisplayEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue's pages, spreads, table of contents and ads, as read from the issue JSON. The server's
 * metadata is this JSON with nothing processed yet; the loading pipeline writes it back with the
 * processing flags as partial_issue-N.json and finally issue-N.json.
 *
 * <pre>
 * {"fileFormatVersion": 1, "id": "uuid", "title": "", "productName": "", "productTag": "",
 *  "variant": "jpeg", "nativeRenderVariant": false, "commonBitmapStorePath": null,
 *  "adSlotName": null, "maximumZoomFactor": 3, "mandatoryPagesProcessed": false,
 *  "supportsPortrait": true, "supportsLandscape": true, "usesSpreadLayout": true,
 *  "pages": [{"guid": "", "title": "", "kicker": "", "analyticsId": "", "noAdsAfter": false,
 *             "adId": null, "adLoaded": false,
 *             "orientations": {"portrait": {"size": [w, h], "originalSize": [w, h],
 *                 "file": {"type": "jpeg", "path": "", "contentData": "", "mdf": "",
 *                          "bitmapStore": "", "textStore": ""},
 *                 "largeImageProcessed": true, "thumbnailsProcessed": true,
 *                 "thumbnails": [{"path": "", "size": [w, h]}]}}}],
 *  "spreads": [[0], [1, 2]],
 *  "articles": [{"title": "", "author": "", "kicker": "", "shortDescription": "", "pages": [1]}],
 *  "ads": [{"id": "", "url": "", "byteSize": 0}]}
 * </pre>
 */
public class Issue {
    public static final int CURRENT_FILE_FORMAT_VERSION = 1;
    public static final int METADATA_VERSION_MINIMUM = 1;
    public static final int ARCHIVE_VERSION_MINIMUM = 1;
    public static final int GRID_PORTRAIT_COLUMNS = 2;
    public static final int GRID_CELL_SPACING = 16;

    /**
     * Shared by every issue; null until configure is called.
     */
    private static DisplayEnvironment sDisplayEnvironment;

    /**
     * Kept unmodified; jsonRepresentation copies it so fields not modelled here survive a rewrite.
     */
    private final JSONObject mSource;
    private final String mID;
    private final String mTitle;
    private final String mProductName;
    private final String mProductTag;
    private final String mVariantName;
    private final boolean mNativeRenderVariant;
    private final String mCommonBitmapStorePath;
    private final String mAdSlotName;
    private final float mMaximumZoomFactor;
    private final boolean mSupportsPortrait;
    private final boolean mSupportsLandscape;
    private final boolean mUsesSpreadLayout;
    private final List<Page> mPages = new ArrayList<>();
    private final List<Spread> mSpreads = new ArrayList<>();
    private final List<Article> mArticles = new ArrayList<>();
    /**
     * Keyed by ad id in JSON order; a repeated id replaces the earlier AdInfo but keeps its first
     * position.
     */
    private final Map<String, AdInfo> mAds = new LinkedHashMap<>();
    /**
     * Not final: it changes through the setter and is written back by jsonRepresentation.
     */
    private boolean mMandatoryPagesProcessed;
    private IssueFileSource mIssueFileSource;
    private File mAdsContainerPath;

    /**
     * Sets the screen the thumbnail grid is laid out for.
     */
    public static void configure(DisplayEnvironment displayEnvironment) {
        sDisplayEnvironment = displayEnvironment;
    }

    public static DisplayEnvironment getDisplayEnvironment() {
        return sDisplayEnvironment;
    }

    /**
     * Reads the whole file as UTF-8; malformed content surfaces as JSONException.
     */
    public static Issue loadIssue(File file) throws IOException, JSONException {
        return new Issue(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    public Issue(JSONObject json) throws JSONException {
        mSource = json;
        // A missing version is taken as current; any other value, such as 2, is rejected.
        if (json.optInt("fileFormatVersion", CURRENT_FILE_FORMAT_VERSION) != CURRENT_FILE_FORMAT_VERSION) {
            throw new JSONException("Unsupported issue file format " + json.opt("fileFormatVersion"));
        }
        // The id is required, and getString throws when it is absent; most other fields have
        // defaults.
        mID = json.getString("id");
        mTitle = json.optString("title", "");
        mProductName = json.optString("productName", "");
        mProductTag = json.optString("productTag", "");
        // The optString helper yields null for absent or JSON-null keys, whereas the title fields
        // above default to an empty string.
        mVariantName = optString(json, "variant");
        mNativeRenderVariant = json.optBoolean("nativeRenderVariant", false);
        mCommonBitmapStorePath = optString(json, "commonBitmapStorePath");
        mAdSlotName = optString(json, "adSlotName");
        // Stored as float; defaults to 3 when absent or not numeric.
        mMaximumZoomFactor = (float) json.optDouble("maximumZoomFactor", 3.0);
        mSupportsPortrait = json.optBoolean("supportsPortrait", true);
        mSupportsLandscape = json.optBoolean("supportsLandscape", true);
        mUsesSpreadLayout = json.optBoolean("usesSpreadLayout", true);
        mMandatoryPagesProcessed = json.optBoolean("mandatoryPagesProcessed", false);

        JSONArray pages = json.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            // A page's index is its position in the array, which spreads, articles and
            // jsonRepresentation all rely on.
            mPages.add(readPage(pages.getJSONObject(i), i));
        }
        if (mPages.isEmpty()) {
            throw new JSONException("Issue has no pages");
        }

        JSONArray spreads = json.optJSONArray("spreads");
        if (spreads != null) {
            for (int i = 0; i < spreads.length(); i++) {
                JSONArray indexes = spreads.getJSONArray(i);
                List<Page> spreadPages = new ArrayList<>();
                for (int j = 0; j < indexes.length(); j++) {
                    // Entries are page indexes; an index outside the page list throws
                    // IndexOutOfBoundsException from List.get rather than JSONException.
                    spreadPages.add(mPages.get(indexes.getInt(j)));
                }
                mSpreads.add(new Spread(spreadPages, i));
            }
        } else {
            // Cover alone, then pairs, and an odd last page alone.
            mSpreads.add(new Spread(Collections.singletonList(mPages.get(0)), 0));
            // Example: 4 pages give [0], [1, 2], [3]; 5 pages give [0], [1, 2], [3, 4]. Each
            // spread's index is the count of spreads already added.
            for (int i = 1; i < mPages.size(); i += 2) {
                List<Page> spreadPages = new ArrayList<>();
                spreadPages.add(mPages.get(i));
                if (i + 1 < mPages.size()) {
                    spreadPages.add(mPages.get(i + 1));
                }
                mSpreads.add(new Spread(spreadPages, mSpreads.size()));
            }
        }

        JSONArray articles = json.optJSONArray("articles");
        // Articles are optional; the null check in the loop condition covers a missing array.
        for (int i = 0; articles != null && i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            JSONArray indexes = article.getJSONArray("pages");
            List<Page> articlePages = new ArrayList<>();
            for (int j = 0; j < indexes.length(); j++) {
                articlePages.add(mPages.get(indexes.getInt(j)));
            }
            // An article listing no pages is dropped, so every stored article has a first page.
            if (!articlePages.isEmpty()) {
                mArticles.add(new Article(article.optString("title", ""), optString(article, "author"), optString(article, "kicker"), optString(article, "shortDescription"), articlePages));
            }
        }

        JSONArray ads = json.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            try {
                // byteSize defaults to -1 when absent; a bad URL is rethrown as JSONException, so
                // the constructor throws only that checked type.
                AdInfo adInfo = new AdInfo(ad.getString("id"), new URL(ad.getString("url")), ad.optLong("byteSize", -1));
                mAds.put(adInfo.getIdentifier(), adInfo);
            } catch (MalformedURLException e) {
                throw new JSONException("Bad ad URL " + ad.opt("url"));
            }
        }
    }

    /**
     * Adds the portrait and then the landscape orientation; a missing one is skipped, but a page
     * with neither throws. Each orientation requires size, while originalSize is optional and null
     * when absent.
     */
    private Page readPage(JSONObject json, int index) throws JSONException {
        Page page = new Page(json.getString("guid"), index, optString(json, "title"), optString(json, "kicker"),
                optString(json, "analyticsId"), json.optBoolean("noAdsAfter", false), optString(json, "adId"), json.optBoolean("adLoaded", false));
        page.setIssue(this);
        JSONObject orientations = json.optJSONObject("orientations");
        for (Orientation orientation : new Orientation[]{Orientation.PORTRAIT, Orientation.LANDSCAPE}) {
            JSONObject item = orientations == null ? null : orientations.optJSONObject(orientationKey(orientation));
            if (item == null) {
                continue;
            }
            PageFileReference reference = new PageFileReference();
            JSONObject file = item.optJSONObject("file");
            if (file != null) {
                reference.setType(PageFileReference.PageFileReferenceType.fromName(file.optString("type")));
                reference.setFilePath(optString(file, "path"));
                reference.setContentDataPath(optString(file, "contentData"));
                reference.setMdfPath(optString(file, "mdf"));
                reference.setBitmapStorePath(optString(file, "bitmapStore"));
                reference.setTextStorePath(optString(file, "textStore"));
            }
            PageOrientation pageOrientation = new PageOrientation(page, orientation, readSize(item.getJSONArray("size")),
                    item.has("originalSize") ? readSize(item.getJSONArray("originalSize")) : null, reference);
            // Both processing flags default to false, so an orientation without them is treated as
            // unprocessed.
            pageOrientation.setLargeImageProcessed(item.optBoolean("largeImageProcessed", false));
            pageOrientation.setThumbnailsProcessed(item.optBoolean("thumbnailsProcessed", false));
            JSONArray thumbnails = item.optJSONArray("thumbnails");
            if (thumbnails != null) {
                ArrayList<Thumbnail> list = new ArrayList<>();
                for (int i = 0; i < thumbnails.length(); i++) {
                    JSONObject thumbnailJSON = thumbnails.getJSONObject(i);
                    PageFileReference thumbnailReference = new PageFileReference();
                    thumbnailReference.setFilePath(thumbnailJSON.getString("path"));
                    // Thumbnails are always typed JPEG; the JSON gives only their path and size.
                    thumbnailReference.setType(PageFileReference.PageFileReferenceType.JPEG);
                    Thumbnail thumbnail = new Thumbnail();
                    thumbnail.setFileReference(thumbnailReference);
                    thumbnail.setSize(readSize(thumbnailJSON.getJSONArray("size")));
                    list.add(thumbnail);
                }
                pageOrientation.setThumbnails(list);
            }
            page.getPageOrientations().add(pageOrientation);
        }
        if (page.getPageOrientations().isEmpty()) {
            throw new JSONException("Page " + index + " has no orientations");
        }
        return page;
    }

    /**
     * The source JSON with the current processing flags and thumbnails.
     */
    public JSONObject jsonRepresentation() throws JSONException {
        // Round-trips through a string to get a deep copy, so the edits below leave mSource
        // unchanged.
        JSONObject json = new JSONObject(mSource.toString());
        json.put("fileFormatVersion", CURRENT_FILE_FORMAT_VERSION);
        json.put("mandatoryPagesProcessed", mMandatoryPagesProcessed);
        JSONArray pages = json.getJSONArray("pages");
        for (Page page : mPages) {
            // Finds the page's JSON by its index, which equals its position in the source array.
            JSONObject pageJSON = pages.getJSONObject(page.getIndexInIssue());
            pageJSON.put("adLoaded", page.isAdLoaded());
            JSONObject orientations = pageJSON.getJSONObject("orientations");
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                // Each orientation was read from this key, so the key is present in the copy.
                JSONObject item = orientations.getJSONObject(orientationKey(pageOrientation.getOrientation()));
                item.put("largeImageProcessed", pageOrientation.isLargeImageProcessed());
                item.put("thumbnailsProcessed", pageOrientation.areThumbnailsProcessed());
                // Without a thumbnail list, the source's thumbnails entry, if any, is kept as is.
                if (pageOrientation.getThumbnails() != null) {
                    JSONArray thumbnails = new JSONArray();
                    for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                        thumbnails.put(new JSONObject()
                                .put("path", thumbnail.getFileReference().getFilePath())
                                .put("size", new JSONArray().put(thumbnail.getSize().width).put(thumbnail.getSize().height)));
                    }
                    item.put("thumbnails", thumbnails);
                }
            }
        }
        return json;
    }

    private static String orientationKey(Orientation orientation) {
        // Anything other than LANDSCAPE maps to portrait.
        return orientation == Orientation.LANDSCAPE ? "landscape" : "portrait";
    }

    private static Size readSize(JSONArray array) throws JSONException {
        // Reads [w, h] as floats; extra elements are ignored, and fewer than two throw.
        return new Size((float) array.getDouble(0), (float) array.getDouble(1));
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for a missing key or JSON null, giving null; any other value is converted
        // to its string, so 5 becomes "5".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getID() {
        return mID;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductTag() {
        return mProductTag;
    }

    public String getVariantName() {
        return mVariantName;
    }

    public boolean isNativeRenderVariant() {
        return mNativeRenderVariant;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public List<Page> getPages() {
        return mPages;
    }

    public List<Spread> getSpreads() {
        return mSpreads;
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public ArrayList<String> getAdIdentifiers() {
        // A fresh copy, so callers may change it without touching the ads map.
        return new ArrayList<>(mAds.keySet());
    }

    public AdInfo getAdInfo(String identifier) {
        // Null for an identifier not in the ads list.
        return mAds.get(identifier);
    }

    public boolean areMandatoryPagesProcessed() {
        return mMandatoryPagesProcessed;
    }

    public void setMandatoryPagesProcessed(boolean mandatoryPagesProcessed) {
        mMandatoryPagesProcessed = mandatoryPagesProcessed;
    }

    public IssueFileSource getIssueFileSource() {
        return mIssueFileSource;
    }

    public void setIssueFileSource(IssueFileSource issueFileSource) {
        mIssueFileSource = issueFileSource;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    @Override public String toString() {
        return "Issue{" + mID + ", " + mTitle + ", " + mPages.size() + " pages}";
    }
}
