/*
 * Keeps string values in memory by key, each stamped with a creation time from the injected clock
 * and a maximum age, and mirrors the whole map to a JSON file. The constructor loads that file
 * synchronously, keeping only entries that parse and have not expired. After that, set, clear and
 * any get that finds an expired entry each serialize the full map and queue the disk write on the
 * executor. Expiry is checked only on get or on load, so stale entries stay in memory until one of
 * those happens.
 */
package fi.selbenix.common;

import fi.selbenix.common.interfaces.Clock;
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyValueStore implements ReadWriteKeyValueStore {
    private final Map<String, Entry> mEntries = new HashMap<>();
    private final File mEntriesFile;
    private final Executor mExecutor;
    private final Clock mClock;

    /**
     * Six months taken as 30-day months: 6*30*24*3600*1000 = 15,552,000,000 ms, which needs the
     * long arithmetic started by 6L because it exceeds the int range.
     */
    private static final long SIX_MONTHS_MILLISECONDS = 6L * 30 * 24 * 60 * 60 * 1000;

    @Override
    public void set(String key, String value) {
        set(key, value, SIX_MONTHS_MILLISECONDS / 1000.0);
    }

    @Override
    public void set(String key, String value, double timeToLiveSeconds) {
        if (value != null) {
            // The cast truncates the TTL to whole milliseconds, so 1.5 s becomes 1500 ms and
            // 0.0009 s becomes 0, which stays valid only within the same millisecond it was
            // created.
            Entry entry = new Entry(
                    value,
                    mClock.getCurrentDate(),
                    (long) (timeToLiveSeconds * 1000.0)
            );
            mEntries.put(key, entry);
        }
        else {
            // A null value deletes the key rather than storing null, and the deletion is still
            // persisted below.
            mEntries.remove(key);
        }

        persistValues();
    }

    public KeyValueStore(File entriesFile, Executor executor, Clock clock) {
        this.mEntriesFile = entriesFile;
        this.mExecutor = executor;
        this.mClock = clock;
        readPersistedValues();
    }

    /**
     * Builds a new map of only the unexpired entries and leaves the input map untouched.
     */
    private Map<String, Entry> getPrunedEntries(Map<String, Entry> entries) {
        HashMap<String, Entry> result = new HashMap<>();

        for (String key : entries.keySet()) {
            Entry entry = entries.get(key);

            if (isEntryValid(entry)) {
                result.put(key, entry);
            }
        }

        return result;
    }

    /**
     * A single malformed record clears the result and returns it empty, so one bad entry makes the
     * store start with no values at all.
     */
    private static Map<String, Entry> getValidatedEntries(JSONObject json) {
        HashMap<String, Entry> result = new HashMap<>();
        Iterator<String> iterator = json.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();

            Entry entry;
            try {
                entry = new Entry(json.getJSONObject(key));
            }
            catch (JSONException e) {
                Log.error(e);
                result.clear();
                return result;
            }

            result.put(key, entry);
        }

        return result;
    }

    private boolean isEntryValid(Entry entry) {
        // Valid while the age is at most the max age: created at 1000 with max age 500, an entry
        // is valid at 1500 and expired at 1501.
        return mClock.getCurrentDate().getTime() - entry.getCreationDate().getTime() <= entry.getMaxAge();
    }

    private void persistValues() {
        JSONObject allValues = new JSONObject();
        for (String key : mEntries.keySet()) {
            Entry entry = mEntries.get(key);
            try {
                allValues.put(key, entry.getJsonObject());
            }
            catch (JSONException e) {
                Log.error(e);
                // If any entry fails to serialize, nothing is queued and the file keeps its
                // previous contents.
                return;
            }
        }

        // The JSON text is built on the calling thread before the task is queued, so the write
        // uses a snapshot that later map changes do not alter.
        mExecutor.execute(() -> Helpers.saveStringToDisk(mEntriesFile, allValues.toString()));
    }

    private void readPersistedValues() {
        JSONObject json = Helpers.loadJsonObject(mEntriesFile);
        // With no loadable file the map stays empty.
        if (json == null) {
            return;
        }

        Map<String, Entry> unprunedEntries = getValidatedEntries(json);
        Map<String, Entry> prunedEntries = getPrunedEntries(unprunedEntries);
        mEntries.clear();
        mEntries.putAll(prunedEntries);
    }

    public void clear() {
        mEntries.clear();
        persistValues();
    }

    @Override
    public String get(String key) {
        Entry entry = mEntries.get(key);
        if (entry == null) {
            return null;
        }

        // An expired entry is removed and the removal persisted here, so a read can cause a disk
        // write.
        if (!isEntryValid(entry)) {
            mEntries.remove(key);
            persistValues();
            return null;
        }
        else {
            return entry.getValue();
        }
    }

    public static class Entry {
        static final String VALUE_KEY = "value";
        static final String CREATION_DATE_KEY = "creation_date";
        static final String MAX_AGE_KEY = "max_age";

        private final String mValue;
        private final Date mCreationDate;
        private final long mMaxAge;

        public Entry(String value, Date creationDate, long maxAge) {
            this.mValue = value;
            this.mCreationDate = creationDate;
            this.mMaxAge = maxAge;
        }

        /**
         * Missing value or timestamp keys throw JSONException, which getValidatedEntries turns
         * into an empty load.
         */
        public Entry(JSONObject json) throws JSONException {
            mValue = json.getString(VALUE_KEY);
            // Older entries store only a "date" and always use the six month maximum age
            if (json.has("date")) {
                mCreationDate = new Date(json.getLong("date"));
                mMaxAge = SIX_MONTHS_MILLISECONDS;
            }
            else {
                mCreationDate = new Date(json.getLong(CREATION_DATE_KEY));
                mMaxAge = json.getLong(MAX_AGE_KEY);
            }
        }

        public Date getCreationDate() {
            return mCreationDate;
        }

        /**
         * Always writes the creation_date and max_age form, so records read from the older
         * date-only form are rewritten in the newer form on the next save.
         */
        public JSONObject getJsonObject() {
            try {
                JSONObject json = new JSONObject();
                json.put(VALUE_KEY, mValue);
                json.put(CREATION_DATE_KEY, mCreationDate.getTime());
                json.put(MAX_AGE_KEY, mMaxAge);
                return json;
            }
            catch (JSONException e) {
                Log.error(e);
                return null;
            }
        }

        public long getMaxAge() {
            return mMaxAge;
        }

        public String getValue() {
            return mValue;
        }
    }
}
