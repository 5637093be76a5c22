/*
 * Shifts a list of layout rects up or down so the smallest y origin becomes 0, passing a
 * horizontal offset of 0 and keeping their vertical spacing.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.n3k.LayoutRect;

import java.util.ArrayList;
import java.util.List;

public final class News3000ListControllerKt
{
	/*
	 * Moves all rects vertically so that the smallest y origin becomes 0.
	 */
	static final List<LayoutRect> normalizeYOrigin(List<LayoutRect> originalRects)
	{
		double minY = Double.MAX_VALUE;
		for (LayoutRect originalRect : originalRects)
		{
			minY = Math.min(minY, originalRect.getY());
		}

		List<LayoutRect> normalizedRects = new ArrayList<>(originalRects.size());
		for (LayoutRect originalRect : originalRects)
		{
			// Example: y origins 40 and 100 give minY 40, so each rect is moved by -40, landing at
			// 0 and 60.
			normalizedRects.add(originalRect.moving(0, -minY));
		}
		return normalizedRects;
	}
}
