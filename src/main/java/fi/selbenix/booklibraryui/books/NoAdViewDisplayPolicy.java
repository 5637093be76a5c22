package fi.selbenix.booklibraryui.books;

import android.content.Context;
import android.view.View;

import fi.selbenix.swiper.AdViewDisplayPolicy;

/**
 * Shows no ad pages between the book's pages.
 */
class NoAdViewDisplayPolicy implements AdViewDisplayPolicy {
    @Override
    public int getContentPagesPerAd() {
        return 0;
    }

    @Override
    public View adView(Context context) {
        return new View(context);
    }
}
