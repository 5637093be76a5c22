package fi.selbenix.editions.reader.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages through the spreads (or, in portrait, the pages) of an issue by swiping.
 */
public class SpreadPager extends ViewPager {
    public SpreadPager(Context context) {
        super(context);
    }

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
