package fi.selbenix.maggio.library.news;

/**
 * An entry of a section feed: an article or a banner ad.
 */
public interface NewsItem {
    enum NewsItemType {
        ARTICLE,
        AD
    }

    NewsItemType getItemType();
}
