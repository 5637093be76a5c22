// Stand-in for the native text-book renderer of the old book format (libmaggio_native.so, not in the repo): under Robolectric it lays a book out as plain placeholder pages.
package fi.selbenix.booklibraryui.nativestandin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The native methods of books.ReadingContext: a book's text is split into pages of a fixed number
 * of characters, each page is drawn as a light page with a dark frame, and page starts are
 * position markers in chapter 0 whose paragraph index is the page index. The table of contents is
 * empty and the title comes from the book JSON's "title".
 */
@Implements(className = ShadowReadingContext.BOOKS_PACKAGE + "ReadingContext", isInAndroidSdk = false)
public class ShadowReadingContext {
    static final String BOOKS_PACKAGE = "fi.selbenix.booklibraryui.books.";
    private static final int CHARACTERS_PER_PAGE = 1500;
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, long[]> BOOKS = new ConcurrentHashMap<>();
    private static final Map<Long, String> TITLES = new ConcurrentHashMap<>();

    @Implementation
    protected static long initializeNativeBookReadingContext(
            @ClassName(BOOKS_PACKAGE + "FileDataProviderBasedAssetProvider") Object assetProvider,
            byte[] jsonData, byte[] textData, byte[] bitmapData, float displayDpiScale) {
        String json = new String(jsonData, StandardCharsets.UTF_8);
        long address = NEXT.getAndIncrement();
        int key = json.indexOf("\"title\"");
        if (key >= 0) {
            int start = json.indexOf('"', json.indexOf(':', key) + 1) + 1;
            TITLES.put(address, json.substring(start, json.indexOf('"', start)));
        }
        // {text length, page count}
        BOOKS.put(address, new long[] {new String(textData, StandardCharsets.UTF_8).length(), 1});
        return address;
    }

    @Implementation
    protected static void disposeBook(long address) {
        BOOKS.remove(address);
        TITLES.remove(address);
    }

    @Implementation
    protected static Object getBookInfo(long address) {
        return BOOKS.containsKey(address) ? create("BookInfo", new Class<?>[] {String.class}, TITLES.get(address)) : null;
    }

    @Implementation
    protected static String getTocEntriesJson(long address) {
        return "[]";
    }

    @Implementation
    protected static int layoutPages(long address, int width, int height, double horizontalScale, float displayScale) {
        long[] book = BOOKS.get(address);
        if (book == null) return 0;
        double scale = Math.max(0.1, horizontalScale);
        long perPage = Math.max(1, (long) (CHARACTERS_PER_PAGE / (scale * scale)));
        book[1] = Math.max(1, (book[0] + perPage - 1) / perPage);
        return (int) book[1];
    }

    @Implementation
    protected static boolean renderPageIntoBitmap(long address, Bitmap bitmap, int pageIndex, int width, int height, long theme, long thumbTheme) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFF5F5F5);
        Paint frame = new Paint();
        frame.setColor(0xFF424242);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(4);
        canvas.drawRect(8, 8, width - 8, height - 8, frame);
        return true;
    }

    @Implementation
    protected static int getPositionIndexForPositionMarker(long address, @ClassName(BOOKS_PACKAGE + "PositionMarker") Object marker) {
        try {
            return ((Number) marker.getClass().getMethod("getParagraphIndex").invoke(marker)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static Object getPositionMarkerForPositionIndex(long address, int index) {
        return marker(index, pages(address));
    }

    @Implementation
    protected static Object getPositionMarkersForStartOfAllPages(long address) {
        int pages = pages(address);
        Object markers = Array.newInstance(type("PositionMarker"), pages);
        for (int i = 0; i < pages; i++) Array.set(markers, i, marker(i, pages));
        return markers;
    }

    private static int pages(long address) {
        long[] book = BOOKS.get(address);
        return book == null ? 1 : (int) book[1];
    }

    private static Object marker(int page, int pages) {
        Class<?> l = long.class;
        return create("PositionMarker", new Class<?>[] {l, l, l, l, double.class}, 0L, (long) page, 0L, 0L, (double) page / pages);
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(BOOKS_PACKAGE + name, true, ShadowReadingContext.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object create(String name, Class<?>[] types, Object... args) {
        try {
            return type(name).getConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
