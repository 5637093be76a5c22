/*
 * Describes where a screen was opened from as a sealed, parcelable hierarchy, so a source can be
 * passed in a Bundle and matched exhaustively, and gives each variant a fixed lowercase label.
 */
package fi.selbenix.maggio.library.ui

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

public sealed class NavigationSource : Parcelable
{
	@Parcelize
	public data class Article(val title: String?) : NavigationSource()

	@Parcelize
	public data class SectionFront(val name: String?) : NavigationSource()

	@Parcelize
	public data class PushNotification(val data: Map<String, String>) : NavigationSource()

	@Parcelize
	public data object UniversalLink : NavigationSource()

	@Parcelize
	public data object BackButton : NavigationSource()

	// The label depends only on the variant, so Article("A") and Article(null) both give
	// "article".
	fun stringRepresentation(): String
	{
		return when (this)
		{
			is Article -> "article"
			is SectionFront -> "section_front"
			is PushNotification -> "push_notification"
			is UniversalLink -> "universal_link"
			is BackButton -> "back_button"
		}
	}
}
