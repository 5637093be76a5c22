/*
 * Persists a book's guid, optional source URL and archive version as a UTF-8 JSON object in a
 * DataStore. save writes the current fields and loadFromFile reads them back. loadFromFile returns
 * null instead of throwing when the store gives no data or the content can't be parsed.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;
import fi.selbenix.common.files.DataStore;

import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

/*package*/ class Metadata {

    private final Guid mGuid;
    private int mArchiveVersion;
    private URL mUrl;

    private final DataStore mDataStore;

    public Metadata(Guid guid, DataStore dataStore) {
        mGuid = guid;
        mDataStore = dataStore;
        mArchiveVersion = 0;
        mUrl = null;
    }

    /**
     * A missing or empty url leaves the URL null, and a missing archiveVersion reads as 0. A
     * missing guid key or a malformed URL throws inside the try and ends as a logged error and a
     * null result.
     */
    public static Metadata loadFromFile(DataStore dataStore) {
        byte[] data = dataStore.read();
        if (data == null) {
            return null;
        }

        String input = new String(data, Charset.forName("UTF-8"));

        try {
            JSONObject jsonObject = new JSONObject(input);
            Guid guid = Guid.newGuid(jsonObject.getString("guid"));
            if (guid == null) {
                return null;
            }
            String urlString = jsonObject.optString("url");
            URL url = null;
            if (urlString != null && urlString.length() > 0) {
                url = new URL(urlString);
            }

            Metadata metadata = new Metadata(guid, dataStore);
            if (url != null) {
                metadata.setUrl(url);
            }
            metadata.setArchiveVersion(jsonObject.optInt("archiveVersion"));
            return metadata;
        } catch (Exception e) {
            Log.error("Reading book metadata failed.", e);
        }
        return null;
    }

    public int getArchiveVersion() {
        return mArchiveVersion;
    }

    public Guid getGuid() {
        return mGuid;
    }

    public URL getUrl() {
        return mUrl;
    }

    /**
     * Zero, the value a new Metadata starts with, and any negative value both count as having no
     * version.
     */
    public boolean hasArchiveVersion() {
        return mArchiveVersion > 0;
    }

    /**
     * The url key is left out when no URL is set, and loadFromFile reads that back as null.
     */
    public void save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("guid", mGuid.toString());
        if (mUrl != null) {
            jsonObject.put("url", mUrl.toString());
        }
        jsonObject.put("archiveVersion", mArchiveVersion);
        String output = jsonObject.toString();
        byte[] outputBytes = output.getBytes(Charset.forName("UTF-8"));
        mDataStore.write(outputBytes);
    }

    public void setArchiveVersion(int archiveVersion) {
        mArchiveVersion = archiveVersion;
    }

    public void setUrl(URL url) {
        mUrl = url;
    }
}
