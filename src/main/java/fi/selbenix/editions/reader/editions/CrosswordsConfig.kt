/*
 * Holds the crossword settings: whether crosswords are on and an optional reminders limit.
 */
package fi.selbenix.editions.reader.editions

public data class CrosswordsConfig(
    val enabled: Boolean,
    val interactiveRemindersLimit: Int?,
)
