/*
 * Holds app configuration read by Gson, whose SerializedName annotations map JSON keys onto these
 * fields. Every top-level section is nullable, so any of them may be absent. ReviewPrompt keeps
 * its raw thresholds nullable and exposes non-null getters that fall back to 0.
 */
package fi.selbenix.booklibraryui

import com.google.gson.annotations.SerializedName
import java.net.URL

data class BookLibraryAppconfig(
    @SerializedName("extra_categories")
    val extraCategories: List<Category>?,
    @SerializedName("widevine_license_url")
    val licenseUrl: URL?,
    @SerializedName("books_review_prompt")
    val reviewPrompt: ReviewPrompt?,
    @SerializedName("books_search")
    val searchConfig: SearchConfig?,
) {
    /**
     * The days-between-prompts threshold is read from either minimum_days_between_prompts or the
     * alternate key minimumDaysBetweenPrompts.
     */
    data class ReviewPrompt(
        @SerializedName("minimum_books_read")
        private val _minimumBooksRead: Int?,
        @SerializedName("minimum_days_as_user")
        private val _minimumDaysAsUser: Int?,
        @SerializedName(value = "minimum_days_between_prompts", alternate = ["minimumDaysBetweenPrompts"])
        private val _minimumDaysBetweenPrompts: Int?,
    ) {
        val minimumDaysAsUser: Int
            get() = _minimumDaysAsUser ?: 0
        val minimumBooksRead: Int
            get() = _minimumBooksRead ?: 0
        val minimumDaysBetweenPrompts: Int
            get() = _minimumDaysBetweenPrompts ?: 0
    }

    data class Category(
        @SerializedName("display_name")
        val displayName: String,
        @SerializedName("name")
        val name: String,
    )
}
