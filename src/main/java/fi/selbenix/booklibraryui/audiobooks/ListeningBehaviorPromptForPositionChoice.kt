/*
 * Listening outcome that carries a prompt for choosing the start position.
 */
package fi.selbenix.booklibraryui.audiobooks

internal data class ListeningBehaviorPromptForPositionChoice(
    val prompt: PositionChoicePrompt,
) : ListeningBehavior()
