package fi.selbenix.maggio.library.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The tabs currently shown in each tab group, by group name.
 */
public final class CurrentTabListHolder {
    public static final Map<String, TabConfiguration[]> tabsConfiguration = new HashMap<>();

    private CurrentTabListHolder() {
    }

    public static Map<String, TabConfiguration[]> getTabsConfiguration() {
        return tabsConfiguration;
    }
}
