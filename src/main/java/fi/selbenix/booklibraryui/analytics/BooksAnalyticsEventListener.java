/*
 * Callback contract through which an implementer receives each non-null analytics Event.
 */
package fi.selbenix.booklibraryui.analytics;

import androidx.annotation.NonNull;

import fi.selbenix.common.analytics.Event;

public interface BooksAnalyticsEventListener {
    void onAnalyticsEvent(@NonNull Event event);
}
