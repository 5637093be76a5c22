/*
 * A news article model that Gson fills from feed JSON through the SerializedName keys, with
 * getters that turn raw strings into enums, colours and resolved ids. Publisher id and original
 * index each pair a feed value with an overridable var, and the override wins when set. Parcelable
 * is written by hand: writeToParcel emits fields in a fixed sequence that createFromParcel must
 * read back in exactly the same sequence. Nullable non-string values get an int presence flag (0
 * or 1) first, and child articles recurse through the same pair of methods.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.maggio.library.news.model.NewsArticleType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.net.URL
import java.util.Date
import java.util.UUID

/**
 * overriddenPublisherId, overriddenOriginalIndex, sourceFeedUrl and rawValues have no
 * SerializedName, so Gson fills them only from a key spelled like the field. Because this is a
 * data class, equals and hashCode cover every constructor property, including the mutable vars.
 */
data class NewsArticle(
    @SerializedName("publisher_id")
    val feedPublisherId: String?,
    var overriddenPublisherId: String? = null,

    @SerializedName("date")
    @JvmField
    val date: Date? = null,
    @SerializedName("updated_date")
    val updatedDate: Date? = null,
    @SerializedName("kicker")
    val kicker: String? = null,
    @SerializedName("section_title")
    val sectionTitle: String? = null,
    @SerializedName("section_id")
    private val sectionId: String? = null,
    @SerializedName("list_layout_style")
    val listLayoutStyle: String? = null,
    @SerializedName("layout")
    val layout: String? = null,
    @SerializedName("content_external_url")
    var contentExternalUrl: String? = null,
    @SerializedName("summary")
    val headlineSummary: String? = null,
    @SerializedName("title")
    @JvmField
    val title: String? = null,
    @SerializedName("photos")
    val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("assets")
    val assets: List<NewsAsset>? = null,
    @SerializedName("list_group_title")
    val listGroupTitle: String? = null,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("status_label")
    val statusLabel: String? = null,
    @SerializedName("status_label_color")
    val statusLabelColorString: String? = null,
    @SerializedName("byline")
    val byline: String? = null,
    @SerializedName("metered_paywall")
    val meteredPaywallAccess: String? = null,
    @SerializedName("swipe_disabled")
    val swipeDisabled: Boolean = false,
    @SerializedName("background_color")
    val backgroundColorString: String? = null,
    @SerializedName("content_hash")
    val contentHash: String? = null,
    @SerializedName("parent")
    val parent: String? = null,
    @SerializedName("list_image_url")
    val listImageUrl: String? = null,
    @SerializedName("use_raw_list_image_url")
    val useRawListImageUrl: Boolean? = null,
    @SerializedName("thumbnail_crop")
    val thumbnailCrop: NewsThumbnailCrop? = null,
    @SerializedName("image_width")
    val imageWidth: Int = 0,
    @SerializedName("image_height")
    val imageHeight: Int = 0,
    @SerializedName("image_crop")
    val imageCrop: NewsImageCrop? = null,
    @SerializedName("collection_header_icon_asset")
    private val _collectionIconAsset: String? = null,
    @SerializedName("collection_header_title")
    val collectionTitle: String? = null,
    @SerializedName("collection_header_subtitle")
    private val _collectionSubtitle: String? = null,
    @SerializedName("children")
    var children: MutableList<NewsArticle>? = null,

    @SerializedName("impression_beacons")
    val impressionBeacons: List<URL>? = null,
    @SerializedName("external_browser_url")
    val externalBrowserUrl: URL? = null,
    @SerializedName("offline_enabled")
    val offlineEnabled: Boolean = false,
    @SerializedName("original_index")
    var feedOriginalIndex: Int? = null,
    var overriddenOriginalIndex: Int? = null,
    var sourceFeedUrl: String? = null,
    @SerializedName("image_metadata")
    val imageMetadata: ArticleImageMetadata? = null,

    var rawValues: Map<String, Any?>? = null,
) : NewsItem, Parcelable {

    val publisherId: String
        get() {
            // The override is checked before the feed value. The assertion only fires when both
            // are null.
            val publisherId = overriddenPublisherId ?: feedPublisherId
            RAssert.assertWithoutBlock(publisherId != null)
            // The elvis binds looser than the call chain, so also runs only on a generated UUID.
            // That id is stored in overriddenPublisherId, so later reads return the same value and
            // equals/hashCode now include it.
            return publisherId ?: UUID.randomUUID().toString()
                .also {
                    overriddenPublisherId = it
                }
        }

    val meteredPaywallAccessType: MeteredPaywallAccess
        get() {
            // Matching is exact and case-sensitive. A missing value counts as metered, while
            // "Free" falls into the else branch, logs a warning and also becomes METERED.
            return when (val access = meteredPaywallAccess) {
                null, "metered" -> {
                    MeteredPaywallAccess.METERED
                }

                "no_access" -> {
                    MeteredPaywallAccess.NO_ACCESS
                }

                "free" -> {
                    MeteredPaywallAccess.FREE
                }

                else -> {
                    Log.warn("Unknown metered paywall access type, defaulting to metered: $access")
                    MeteredPaywallAccess.METERED
                }
            }
        }

    val articleType: NewsArticleType
        get() = try {
            // The string is upper-cased before valueOf, so "feature" maps to FEATURE. A null type
            // yields null, and an unknown name throws, which is logged and turned into null; both
            // cases end at NORMAL.
            type?.let { NewsArticleType.valueOf(it.uppercase()) }
        } catch (e: Exception) {
            Log.error("Unsupported article type  $type")
            null
        } ?: NewsArticleType.NORMAL

    val collectionIconAsset: String?
        get() = if (collectionTitle == null) {
            null
        } else {
            _collectionIconAsset
        }

    val collectionSubtitle: String?
        get() = if (collectionTitle == null) {
            null
        } else {
            _collectionSubtitle
        }

    // Null and "" both count as contentless. This is the exact negation of
    // shouldBeLoadedFromExternalUrl.
    val isContentless: Boolean
        get() = contentExternalUrl.isNullOrEmpty()

    // Prefers listLayoutStyle, falling back to layout
    val layoutStyle: String?
        get() {
            // Only null falls through, so an empty list_layout_style still wins over layout.
            if (listLayoutStyle != null) {
                return listLayoutStyle
            }
            if (layout != null) {
                return layout
            }
            return null
        }

    val listLayoutStyleType: NewsListCellLayoutStyle
        get() {
            // The result is resolved in order: FEATURE type first, then a missing style gives
            // NONE, then an unknown name gives UNRECOGNIZED. For example, "featured" upper-cases
            // to FEATURED, while a misspelt name throws inside valueOf and is caught.
            return if (articleType == NewsArticleType.FEATURE) {
                // Feature articles always use the featured layout style
                NewsListCellLayoutStyle.FEATURED
            } else {
                layoutStyle?.let {
                    @Suppress("VARIABLE_WITH_REDUNDANT_INITIALIZER")
                    var listLayoutStyle: NewsListCellLayoutStyle? = null
                    try {
                        listLayoutStyle = NewsListCellLayoutStyle.valueOf(it.uppercase())
                    } catch (e: Exception) {
                        listLayoutStyle = NewsListCellLayoutStyle.UNRECOGNIZED
                    }
                    listLayoutStyle
                }
                    ?: NewsListCellLayoutStyle.NONE
            }
        }

    val originalIndex: Int
        get() {
            // Same override-first rule as publisherId, but the fallback 0 is returned without
            // being stored.
            val index = overriddenOriginalIndex ?: feedOriginalIndex
            RAssert.assertWithoutBlock(index != null)
            return index ?: 0
        }

    override fun getItemType(): NewsItem.NewsItemType = NewsItem.NewsItemType.ARTICLE

    override fun describeContents(): Int = 0

    // Every write here must line up one-to-one with a read in createFromParcel. Adding, removing
    // or reordering a field on one side only shifts every later value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(feedPublisherId)
            writeString(overriddenPublisherId)
            writeSerializable(date)
            writeSerializable(updatedDate)
            writeString(kicker)
            writeString(sectionTitle)
            writeString(sectionId)
            writeString(listLayoutStyle)
            writeString(layout)
            writeString(contentExternalUrl)
            writeString(headlineSummary)
            writeString(title)
            // Galleries are written as flag, outer size, then per gallery its size followed by its
            // photos. For example, [[a,b],[c]] gives 1, 2, 2, a, b, 1, c.
            if (photoGalleries == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(photoGalleries!!.size)
                for (gallery in photoGalleries!!) {
                    writeInt(gallery.size)
                    for (photo in gallery) {
                        photo.writeToParcel(parcel, flags)
                    }
                }
            }
            if (assets == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(assets!!.size)
                for (asset in assets!!) {
                    asset.writeToParcel(parcel, flags)
                }
            }
            writeString(listGroupTitle)
            writeString(type)
            writeString(statusLabel)
            writeString(statusLabelColorString)
            writeString(byline)
            writeString(meteredPaywallAccess)
            // Booleans travel as ints, 1 for true and 0 for false.
            writeInt(if (swipeDisabled) 1 else 0)
            writeString(backgroundColorString)
            writeString(contentHash)
            writeString(parent)
            writeString(listImageUrl)
            // A nullable Boolean needs two ints: null is 0, false is 1,0 and true is 1,1.
            if (useRawListImageUrl == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (useRawListImageUrl!!) 1 else 0)
            }
            if (thumbnailCrop == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // Parcelables such as thumbnailCrop and imageMetadata are written with their own
                // writeToParcel rather than writeParcelable. The reader must therefore call the
                // matching CREATOR directly, with no class name in the stream.
                thumbnailCrop.writeToParcel(parcel, flags)
            }
            writeInt(imageWidth)
            writeInt(imageHeight)
            // The crop is stored by enum name and rebuilt with valueOf, so the written name must
            // match a constant of NewsImageCrop when read.
            if (imageCrop == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeString(imageCrop.name)
            }
            writeString(_collectionIconAsset)
            writeString(collectionTitle)
            writeString(_collectionSubtitle)
            // Each child writes its complete field sequence, including its own children, so
            // nesting depth is limited only by the tree.
            if (children == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(children!!.size)
                for (child in children!!) {
                    child.writeToParcel(parcel, flags)
                }
            }

            if (impressionBeacons == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(impressionBeacons.size)
                for (impressionBeacon in impressionBeacons) {
                    // URL is Serializable, so each beacon goes through Java serialization.
                    writeSerializable(impressionBeacon)
                }
            }

            // writeSerializable accepts null by itself, so this field, like date and updatedDate,
            // carries no separate presence flag.
            writeSerializable(externalBrowserUrl)
            writeInt(if (offlineEnabled) 1 else 0)
            if (feedOriginalIndex == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(feedOriginalIndex!!)
            }
            if (overriddenOriginalIndex == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(overriddenOriginalIndex!!)
            }
            writeString(sourceFeedUrl)
            if (imageMetadata == null) {
                writeInt(0)
            } else {
                writeInt(1)
                imageMetadata.writeToParcel(parcel, flags)
            }
            // Each entry is a key string followed by writeValue. Values must be of a type
            // Parcel.writeValue can marshal, otherwise the write throws.
            if (rawValues == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(rawValues!!.size)
                for (e in rawValues!!.entries) {
                    writeString(e.key)
                    writeValue(e.value)
                }
            }
        }
    }

    // The list is created lazily on the first append, so children stays null until an article
    // actually has one.
    fun appendChild(article: NewsArticle) {
        if (children == null) {
            children = arrayListOf()
        }
        children!!.add(article)
    }

    // The stored string is expected without a leading '#'. For example, "FF0000" parses to
    // 0xFFFF0000. A null string becomes "#null", which fails to parse and yields 0, a fully
    // transparent colour.
    fun backgroundColor(): Int = try {
        Color.parseColor("#$backgroundColorString")
    } catch (e: Exception) {
        0
    }

    // TextUtils.isEmpty treats null and "" alike, matching isContentless.
    fun shouldBeLoadedFromExternalUrl(): Boolean = !TextUtils.isEmpty(contentExternalUrl)

    // Same '#' prefixing and 0 fallback as backgroundColor.
    fun statusLabelColor(): Int = try {
        Color.parseColor("#$statusLabelColorString")
    } catch (e: Exception) {
        0
    }

    enum class MeteredPaywallAccess {
        METERED,
        NO_ACCESS,
        FREE;

        /**
         * The lower-cased names ("metered", "no_access", "free") are the same strings
         * meteredPaywallAccessType accepts.
         */
        override fun toString(): String = name.lowercase()
    }

    // Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
    // requires.
    companion object CREATOR : Parcelable.Creator<NewsArticle> {
        override fun createFromParcel(parcel: Parcel): NewsArticle = with(parcel) {
            // The two positional reads fill feedPublisherId and then overriddenPublisherId,
            // matching the first two writes.
            NewsArticle(
                readString(),
                readString(),
                date = readSerializable() as Date?,
                updatedDate = readSerializable() as Date?,
                kicker = readString(),
                sectionTitle = readString(),
                sectionId = readString(),
                listLayoutStyle = readString(),
                layout = readString(),
                contentExternalUrl = readString(),
                headlineSummary = readString(),
                title = readString(),
                photoGalleries = if (readInt() == 0) {
                    null
                } else {
                    // The lists are pre-sized from the written counts. Inner lists are read
                    // gallery by gallery in the same nested layout that was written.
                    val galleriesSize = readInt()
                    val loadedPhotoGalleries = ArrayList<List<NewsPhoto>>(galleriesSize)
                    for (i in 0 until galleriesSize) {
                        val photoSize = readInt()
                        val photos = ArrayList<NewsPhoto>(photoSize)
                        for (j in 0 until photoSize) {
                            photos.add(NewsPhoto.CREATOR.createFromParcel(parcel))
                        }
                        loadedPhotoGalleries.add(photos)
                    }
                    loadedPhotoGalleries
                },
                assets = if (readInt() == 0) {
                    null
                } else {
                    val assetSize = readInt()
                    val loadedAssets = ArrayList<NewsAsset>(assetSize)
                    for (i in 0 until assetSize) {
                        loadedAssets.add(NewsAsset.CREATOR.createFromParcel(parcel))
                    }
                    loadedAssets
                },
                listGroupTitle = readString(),
                type = readString(),
                statusLabel = readString(),
                statusLabelColorString = readString(),
                byline = readString(),
                meteredPaywallAccess = readString(),
                swipeDisabled = readInt() != 0,
                backgroundColorString = readString(),
                contentHash = readString(),
                parent = readString(),
                listImageUrl = readString(),
                useRawListImageUrl = if (readInt() == 0) {
                    null
                } else {
                    readInt() != 0
                },
                thumbnailCrop = if (readInt() != 0) {
                    NewsThumbnailCrop.CREATOR.createFromParcel(
                        parcel
                    )
                } else {
                    null
                },
                imageWidth = readInt(),
                imageHeight = readInt(),
                imageCrop = if (readInt() == 0) {
                    null
                } else {
                    // valueOf throws if the stored name is not a current constant.
                    NewsImageCrop.valueOf(readString()!!)
                },
                _collectionIconAsset = readString(),
                collectionTitle = readString(),
                _collectionSubtitle = readString(),
                children = if (readInt() == 0) {
                    null
                } else {
                    val childrenSize = readInt()
                    val loadedChildren = ArrayList<NewsArticle>(childrenSize)
                    for (i in 0 until childrenSize) {
                        // Children are rebuilt recursively through this same creator, consuming
                        // their full nested layout before the parent continues.
                        loadedChildren.add(CREATOR.createFromParcel(parcel))
                    }
                    loadedChildren
                },
                impressionBeacons = if (readInt() == 0) {
                    null
                } else {
                    val size = readInt()
                    val loadedBeacons = ArrayList<URL>(size)
                    for (i in 0 until size) {
                        // Each beacon is cast back to URL after deserialization.
                        loadedBeacons.add((readSerializable() as URL))
                    }
                    loadedBeacons
                },
                externalBrowserUrl = readSerializable() as URL?,
                offlineEnabled = readInt() != 0,
                feedOriginalIndex = if (readInt() == 0) {
                    null
                } else {
                    readInt()
                },
                overriddenOriginalIndex = if (readInt() == 0) {
                    null
                } else {
                    readInt()
                },
                sourceFeedUrl = readString(),
                imageMetadata = if (readInt() == 0) {
                    null
                } else {
                    ArticleImageMetadata.CREATOR.createFromParcel(parcel)
                },
                rawValues = if (readInt() == 0) {
                    null
                } else {
                    val size = readInt()
                    // LinkedHashMap keeps entries in the order they were written.
                    val map: MutableMap<String, Any?> = LinkedHashMap(size)
                    repeat(size) {
                        val key = readString()!!
                        // NewsArticle's class loader is used to resolve any Parcelable or
                        // Serializable classes found inside the raw values.
                        val value = readValue(NewsArticle::class.java.classLoader)
                        map[key] = value
                    }
                    map
                },
            )
        }

        /**
         * The array starts with every slot null, as Parcelable.Creator.newArray expects.
         */
        override fun newArray(size: Int): Array<NewsArticle?> = arrayOfNulls(size)
    }
}
