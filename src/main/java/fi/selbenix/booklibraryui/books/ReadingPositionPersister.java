package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class responsible of storing & restoring book reading positions in persistent format under given {@link File}.
 * Reads and writes are done on the file system executor given in the constructor.
 */
class ReadingPositionPersister {
    /**
     * Two entry formats share the file, keyed by the book guid string. One is the migrated
     * {"local": {"positionIndex": n}} form; the other is the flat marker form with the keys below.
     */
    private static final String POSITION_INDEX_KEY = "positionIndex";
    private static final String POSITION_CHAPTER_INDEX = "chapterIndex";
    private static final String POSITION_PARAGRAPH_INDEX = "paragraphIndex";
    private static final String POSITION_SPAN_INDEX = "spanIndex";
    private static final String POSITION_CHARACTER_INDEX = "characterIndex";
    private static final String POSITION_PROGRESS = "progress";
    /**
     * Marks a missing or unparsable positionIndex entry.
     */
    private static final int NOT_FOUND = -1;

    private final File mFile;

    private final Executor mMainThreadExecutor;

    private final Executor mFileSystemExecutor;

    private JSONObject mPositions;

    /**
     * Creates a new position persister which stores its content to given file.
     */
    public ReadingPositionPersister(final File file, Executor mainThreadExecutor, Executor fileSystemExecutor) {
        mFile = file;
        mMainThreadExecutor = mainThreadExecutor;
        mFileSystemExecutor = fileSystemExecutor;
    }

    private static JSONObject jsonFromPositionIndex(final int positionIndex) {
        try {
            JSONObject result = new JSONObject();
            JSONObject local = new JSONObject();
            result.put("local", local);
            local.put(POSITION_INDEX_KEY, positionIndex);
            return result;
        } catch (Exception ignored) {
        }
        return null;
    }

    private static JSONObject jsonFromPositionMarker(final PositionMarker positionMarker, final PositionMarker previousPositionMarker) {
        if (positionMarker == null) {
            return null;
        }
        try {
            final JSONObject result = new JSONObject();
            result.put(POSITION_CHAPTER_INDEX, positionMarker.getChapterIndex());
            result.put(POSITION_PARAGRAPH_INDEX, positionMarker.getParagraphIndex());
            result.put(POSITION_SPAN_INDEX, positionMarker.getSpanIndex());
            result.put(POSITION_CHARACTER_INDEX, positionMarker.getCharacterIndex());
            result.put(POSITION_PROGRESS, positionMarker.getProgress());
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    private static int positionIndexFromJson(JSONObject json) {
        if (json == null) {
            return NOT_FOUND;
        }
        try {
            JSONObject local = json.getJSONObject("local");
            return local.getInt(POSITION_INDEX_KEY);
        } catch (JSONException e) {
            return NOT_FOUND;
        }
    }

    private static PositionMarker positionMarkerFromJson(final JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return new PositionMarker(
                    json.getLong(POSITION_CHAPTER_INDEX),
                    json.getLong(POSITION_PARAGRAPH_INDEX),
                    json.getLong(POSITION_SPAN_INDEX),
                    json.getLong(POSITION_CHARACTER_INDEX),
                    json.optDouble(POSITION_PROGRESS, 0));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Loads up the positions file from disk if it exists. Otherwise it creates a new file and persists it in disk right away.
     * If loading the from disk fails for what ever reason, this method will continue on to create and store a new one.
     * Must be called before storing or reading any positions.
     * Must not be called on the main thread.
     */
    public void loadPositions() {
        Assertions.assertNotMainThread();

        // A missing or unreadable file is replaced on disk by an empty object, so content that
        // failed to parse is overwritten.
        JSONObject storedPositions = Helpers.loadJsonObject(mFile);
        if (storedPositions == null) {
            mPositions = new JSONObject();
            Helpers.saveStringToDisk(mFile, mPositions.toString());
        } else {
            mPositions = storedPositions;
        }
    }

    /**
     * If the combined position storage file doesn't exist yet, builds it from the per-book position files
     * and deletes those afterwards.
     */
    public void migrateReadingPositionsIfNeeded(final List<BookInfo> bookInfos) {
        Assertions.assertNotMainThread();

        // Runs only while the combined file is absent. loadPositions saves a new file when nothing
        // loads, so migration has to run before it to take effect.
        if (!mFile.exists()) {
            JSONObject newStoredPositions = new JSONObject();
            try {
                for (BookInfo bookInfo : bookInfos) {
                    JSONObject bookJson = Helpers.loadJsonObject(bookInfo.file);
                    // Books with no readable file or no stored index are skipped, but their files
                    // are still deleted below.
                    if (bookJson == null) {
                        continue;
                    }
                    int positionIndex = positionIndexFromJson(bookJson);
                    if (positionIndex == NOT_FOUND) {
                        continue;
                    }
                    JSONObject positionJson = jsonFromPositionIndex(positionIndex);
                    if (positionJson != null) {
                        newStoredPositions.put(bookInfo.guid.toString(), positionJson);
                    }
                }
                Helpers.saveStringToDisk(mFile, newStoredPositions.toString());
            } catch (Exception e) {
                Log.error(e);
                // On any failure nothing is deleted.
                return;
            }
            for (BookInfo bookInfo : bookInfos) {
                //noinspection ResultOfMethodCallIgnored -- Can't do anything with the result
                bookInfo.file.delete();
            }
        }
    }

    /**
     * Reads a stored position for the given book. Asynchronously.
     * You **must** call {@link ReadingPositionPersister#loadPositions()} before calling this
     */
    public void readStoredPosition(final Guid bookGuid, final PositionConverter positionConverter, final ReadStoredPositionCallback callback) {
        Log.verbose("Read position from path '" + mFile.getAbsolutePath() + "'.");
        // Without loaded positions the callback runs at once with null, on the caller's thread.
        if (mPositions == null) {
            /**
             {@link fi.selbenix.booklibraryui.books.ReadingPositionPersister#loadPositions()} must be called before accessing positions.
             */
            callback.onReadStoredPosition(null);
            return;
        }

        mFileSystemExecutor.execute(() -> {
            JSONObject json = mPositions.optJSONObject(bookGuid.toString());
            int positionIndex = positionIndexFromJson(json);
            // A migrated index takes precedence; the marker form is parsed only when no index is
            // found.
            final PositionMarker positionFromJson = (positionIndex == NOT_FOUND) ? positionMarkerFromJson(json) : null;
            // Results are delivered through the main thread executor.
            mMainThreadExecutor.execute(() -> {
                if (positionFromJson != null) {
                    callback.onReadStoredPosition(positionFromJson);
                } else if (positionConverter != null) {
                    // Index-only entries need conversion against the book. positionIndex here is
                    // NOT_FOUND when the entry is missing or holds neither form.
                    positionConverter.positionMarkerForPositionIndex(positionIndex, callback::onReadStoredPosition);
                } else {
                    callback.onReadStoredPosition(null);
                }
            });
        });
    }

    /**
     * Reads stored positions for multiple books. Asynchronously.
     * You **must** call {@link ReadingPositionPersister#loadPositions()} before calling this
     *
     * @param bookGuids       A list of Bookguids, for which we want positions.
     * @param positionsResult A callback which returns a map of found positions with Guids as keys.
     */
    public void readStoredPositions(final List<Guid> bookGuids, final ReadStoredPositionsCallback positionsResult) {
        Log.verbose("Reading positions for multiple guids, count: " + bookGuids.size());
        final Map<Guid, PositionMarker> positionMarkers = new HashMap<>();
        if (mPositions == null) {
            /**
             {@link fi.selbenix.booklibraryui.books.ReadingPositionPersister#loadPositions()} must be called before accessing positions.
             */
            positionsResult.onReadStoredPositions(positionMarkers);
            return;
        }

        mFileSystemExecutor.execute(() -> {
            for (Guid guid : bookGuids) {
                JSONObject json = mPositions.optJSONObject(guid.toString());
                // Only marker-form entries are returned; books with just a migrated index are left
                // out of the map.
                PositionMarker marker = positionMarkerFromJson(json);
                if (marker != null) {
                    positionMarkers.put(guid, marker);
                }
            }
            mMainThreadExecutor.execute(() -> positionsResult.onReadStoredPositions(positionMarkers));
        });
    }

    /**
     * Stores given position mark for given book to given position storage.
     * You **must** call {@link ReadingPositionPersister#loadPositions()} before calling this
     */
    public void storePosition(final Guid bookGuid, final PositionMarker positionMarker) {
        Log.verbose("Store position '" + String.valueOf(positionMarker) +
                "' to path '" + mFile.getAbsolutePath() + "'.");
        // The store is silently dropped when loadPositions hasn't run.
        if (mPositions == null) {
            /**
             * {@link fi.selbenix.booklibraryui.books.ReadingPositionPersister#loadPositions()} must be called before accessing positions.
             */
            return;
        }
        mFileSystemExecutor.execute(() -> {
            PositionMarker previousPosition = null;
            try {
                // getJSONObject throws when the book has no entry, and previousPosition then stays
                // null.
                previousPosition = positionMarkerFromJson(mPositions.getJSONObject(bookGuid.toString()));
            } catch (JSONException ignored) {
            }

            JSONObject positionJson = jsonFromPositionMarker(positionMarker, previousPosition);
            if (positionJson != null) {
                try {
                    // Replaces any previous entry, including a migrated index. The whole file is
                    // rewritten on each store.
                    mPositions.put(bookGuid.toString(), positionJson);
                    Helpers.saveStringToDisk(mFile, mPositions.toString());
                } catch (JSONException e) {
                    Log.error(e);
                }
            }
        });
    }

    /**
     * Just a convenience class for migration process
     */
    public static class BookInfo {
        final Guid guid;
        final File file;

        public BookInfo(final Guid mGuid, final File mFile) {
            this.guid = mGuid;
            this.file = mFile;
        }
    }
}
