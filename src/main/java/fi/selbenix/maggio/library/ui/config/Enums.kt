package fi.selbenix.maggio.library.ui.config

/**
 * Where the app logo stands in the top bar (app config "applogo_position").
 */
enum class AppLogoPosition {
    LEFT,
    CENTER,
}

/**
 * How the tabs of a tab group are navigated (app config "navigation_mode").
 */
enum class NavigationMode {
    AUTO,
    TABBED,
    MENU,
    WITH_BUTTONS,
}

/**
 * The letter case of a top bar title.
 */
enum class CaseMode {
    UPPER,
    NORMAL,
}

/**
 * The vertical place of the top bar buttons beside a logo.
 */
enum class TopBarButtonAlignment {
    TOP,
    CENTER,
    BOTTOM,
}
