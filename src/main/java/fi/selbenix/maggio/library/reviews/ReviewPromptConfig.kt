/*
 * Holds the review prompt's thresholds, its launch-frequency rule and its dialog texts, read from
 * JSON whose keys come from the Gson annotations.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

/**
 * ReviewPromptManager checks all three thresholds, and keeps twice appLaunches.times launches in
 * the tracker.
 */
data class ReviewPromptConfig(

    @SerializedName("minimum_days_between_prompts")
    val minimumDaysBetweenPrompts: Int,

    @SerializedName("editions_issues_read")
    val editionsIssuesRead: Int,

    @SerializedName("app_launches")
    val appLaunches: ReviewPromptAppLaunchesConfig,

    @SerializedName("text_config")
    val textConfig: ReviewPromptTextConfig,
)

/** The launches that earn a prompt: `times` launches within `periodDays` days. */
data class ReviewPromptAppLaunchesConfig(
    @SerializedName("times")
    val times: Int,
    @SerializedName("period_days")
    val periodDays: Int,
)
