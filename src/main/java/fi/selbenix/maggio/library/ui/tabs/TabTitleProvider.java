package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

/**
 * The titles of the tabs of a tab swiper, for its tab navigator.
 */
public interface TabTitleProvider {
    int getCount();

    TabGroup getTabGroup(int index);

    String getTitle(int index);

    /**
     * A view for the tab: a TextView for a titled tab, or an ImageView of the tab's icon.
     */
    View getTitleView(int index);
}
