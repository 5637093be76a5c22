/*
 * Picks the top bar mode for a navigation source. Articles and section fronts that carry a name
 * show it as a title, upper-cased when that kind's config asks for UPPER. Every other source, and
 * any missing name, shows Back.
 */
@file:JvmName("NavigationSourceKt")

package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.TitleConfig

fun titleModeFromNavigationSource(navigationSource: NavigationSource, config: TitleConfig?): TopBarTitleMode
{
	return when (navigationSource)
	{
		is NavigationSource.Article ->
		{
			val title = navigationSource.title
			if (title != null)
			{
				TopBarTitleMode.Title(
					when (config?.article?.case)
					{
						CaseMode.UPPER -> title.uppercase()
						else -> title
					}
				)
			}
			else
			{
				TopBarTitleMode.Back
			}
		}
		is NavigationSource.SectionFront ->
		{
			val name = navigationSource.name
			if (name != null)
			{
				// Search and link sections show a back button instead of a title
				if (name != "search" && !name.startsWith("http"))
				{
					TopBarTitleMode.Title(
						when (config?.section?.case)
						{
							CaseMode.UPPER -> name.uppercase()
							else -> name
						}
					)
				}
				else
				{
					TopBarTitleMode.Back
				}
			}
			else
			{
				TopBarTitleMode.Back
			}
		}
		is NavigationSource.PushNotification -> TopBarTitleMode.Back
		is NavigationSource.UniversalLink -> TopBarTitleMode.Back
		is NavigationSource.BackButton -> TopBarTitleMode.Back
	}
}
