/*
 * Holds the display settings for the article browser and the paymeter: colour groups, on/off flags
 * and a raw close-mode string. It implements Parcelable so it can be passed between Android
 * components. writeToParcel and CREATOR.createFromParcel must handle the fields in exactly the
 * same order, because a Parcel stores no field names.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode
import java.util.Locale

public data class NewsArticlesDisplayConfiguration(
    public val articleBrowserBackgroundColor: ColorGroup,
    public val articleBrowserTintColor: ColorGroup,
    public val articleBrowserForegroundColor: ColorGroup,
    public val articleBrowserDividerColor: ColorGroup,
    public val showArticleCounter: Boolean,
    public val paymeterBackgroundColor: ColorGroup,
    public val paymeterTextColor: ColorGroup,
    public val articleCloseModeRawValue: String,
    public val allowWebViewUserZoom: Boolean,
    public val ignoreSystemTextSize: Boolean,
) : Parcelable {
    /**
     * Computed on every access rather than stored. The raw string is uppercased with Locale.ROOT
     * and then looked up as an enum constant name, so "abc" becomes "ABC" before the lookup. Using
     * Locale.ROOT keeps the result the same on every device locale. valueOf throws
     * IllegalArgumentException when no constant has that name.
     */
    public val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase(Locale.ROOT))

    override fun describeContents(): Int = 0

    /**
     * Adding, removing or reordering a write here without the same change in createFromParcel
     * shifts every later read onto the wrong field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(articleBrowserBackgroundColor, flags)
        dest.writeParcelable(articleBrowserTintColor, flags)
        dest.writeParcelable(articleBrowserForegroundColor, flags)
        dest.writeParcelable(articleBrowserDividerColor, flags)
        // Booleans are written as 1 or 0, and the reader treats any nonzero int as true.
        dest.writeInt(if (showArticleCounter) 1 else 0)
        dest.writeParcelable(paymeterBackgroundColor, flags)
        dest.writeParcelable(paymeterTextColor, flags)
        dest.writeString(articleCloseModeRawValue)
        dest.writeInt(if (allowWebViewUserZoom) 1 else 0)
        dest.writeInt(if (ignoreSystemTextSize) 1 else 0)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<NewsArticlesDisplayConfiguration> =
            object : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
                // Reads the values back in write order, which holds because Kotlin evaluates named
                // arguments in the order they are written. Each colour group and the close-mode
                // string must be non-null, or requireNotNull throws IllegalArgumentException.
                override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration =
                    NewsArticlesDisplayConfiguration(
                        articleBrowserBackgroundColor =
                            requireNotNull(parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)),
                        articleBrowserTintColor =
                            requireNotNull(parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)),
                        articleBrowserForegroundColor =
                            requireNotNull(parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)),
                        articleBrowserDividerColor =
                            requireNotNull(parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)),
                        showArticleCounter = parcel.readInt() != 0,
                        paymeterBackgroundColor =
                            requireNotNull(parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)),
                        paymeterTextColor =
                            requireNotNull(parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader)),
                        articleCloseModeRawValue = requireNotNull(parcel.readString()),
                        allowWebViewUserZoom = parcel.readInt() != 0,
                        ignoreSystemTextSize = parcel.readInt() != 0,
                    )

                override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> = arrayOfNulls(size)
            }
    }
}
