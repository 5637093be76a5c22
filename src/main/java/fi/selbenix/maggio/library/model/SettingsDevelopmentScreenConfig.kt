/*
 * Lists the entries of a development settings screen, each a button or a text item carrying
 * display text and a script string.
 */
package fi.selbenix.maggio.library.model

public data class SettingsDevelopmentScreenConfig(
    val items: List<Item>,
) {
    public sealed interface Item {
        val text: String
        val script: String

        data class Button(
            override val text: String,
            override val script: String,
        ) : Item

        data class Text(
            override val text: String,
            override val script: String,
        ) : Item
    }
}
