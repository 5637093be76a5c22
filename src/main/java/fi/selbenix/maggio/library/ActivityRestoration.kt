package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import fi.selbenix.maggio.library.ui.LaunchActivity

public fun startLaunchActivity(context: Context) {
    val intent = Intent(context, LaunchActivity::class.java)
    // The existing flags are kept. NEW_TASK with CLEAR_TASK drops the current task, so the launch
    // activity becomes its only entry.
    intent.flags =
        intent.flags or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
            Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

/**
 * Should be called from the activity onCreate method.
 *
 * If it detects that this activity is being restored, not because the user actually
 * wants to launch the app but because a process crash happened in the background, will
 * redirect to the LaunchActivity.
 *
 * @param activity The activity that is calling this method.
 * @param savedInstanceState The saved instance state from the onCreate method.
 */
public fun startLaunchActivityIfNeeded(
    activity: Activity,
    savedInstanceState: Bundle?,
) {
    // Null means user explicitly launched this activity; non-null with an Ok state means a
    // configuration change such as rotation, not a process death. Only skip the relaunch when
    // the standalone state is Ok.
    if (Provider.static.standaloneState.state.value == AppState.Ok) {
        return
    }

    // A restored state after process death, or a fresh launch, whose standalone state is not Ok
    // relaunches. The finish call then removes this activity.
    startLaunchActivity(activity)
    activity.finish()
}
