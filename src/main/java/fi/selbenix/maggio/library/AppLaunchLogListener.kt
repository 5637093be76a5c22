package fi.selbenix.maggio.library

/**
 * Receives the progress of the app launch: log lines and completed [LaunchCompletedSteps].
 */
interface AppLaunchLogListener {
    fun onLogChanged(message: String)

    fun onStepCompleted(step: Int)
}
