package fi.selbenix.maggio.library

/**
 * The launch steps in their order; [value] is the launch progress after the step.
 */
enum class LaunchCompletedSteps(val value: Int) {
    SYNC_APP_CONFIG(1),
    INIT_APP(2),
    ENSURE_FIREBASE_ID(3),
    REFRESH_ENTITLEMENTS(4),
    APP_READY_TO_LAUNCH(5),
}
