/*
 * Shows the launch splash screen with a progress bar fed by launch-step events, then hands off to
 * the library activity once the app state reports Ok. onCreate picks a custom or default layout
 * and may finish at once or show a blocking alert. Otherwise it subscribes to the app state and
 * checks for an external login intent. startLibraryActivity is the single exit point and is
 * retried from onCreate, onResume, state changes and login completion. Its flags let it start the
 * library activity at most once per instance, and never while a login, an alert or a restart
 * process is pending.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppLaunchLogForwarder;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.AppUtils;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchCompletedSteps;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.StandaloneState;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.LocaleContext;
import io.reactivex.disposables.CompositeDisposable;

@SuppressLint("CustomSplashScreen")
public class LaunchActivity extends AppCompatActivity {

    private final LocaleContext mLocaleContext = Provider.INSTANCE.getStatic().getLocaleContext();
    private final StandaloneState mStandaloneState = Provider.INSTANCE.getStatic().getStandaloneState();
    private final UserProfile mUserProfile = Provider.INSTANCE.getStatic().getUserProfile();
    private final AppLaunchLogForwarder mAppLaunchLogForwarder = Provider.INSTANCE.getStatic().getAppLaunchLogForwarder();
    private TextView mConnectionErrorLabel;
    private ProgressBar mLaunchProgressBar;

    /**
     * Holds the launch-step and app-state subscriptions so both can be cut off together, on
     * hand-off or on destroy.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();
    /**
     * Set just before the library activity is started, so later triggers (resume, state change,
     * login callback) do nothing.
     */
    private boolean mLibraryActivityStarted = false;
    /**
     * Set when the JWT or missing-SD-card alert is shown; launching then waits for the alert to
     * restart the app or change the storage location.
     */
    private boolean mShouldNotStartApp = false;

    // Set while an external login intent is being handled
    private boolean mWaitForLogin = false;

    /**
     * Created in onCreate only after the early-exit checks, so it stays null in a restart process
     * or when the activity finishes immediately.
     */
    private ExternalUrlLoginHandler mExternalUrlLoginHandler;

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * The update is posted to the UI thread, and progress only moves forward. With the bar at 3, a
     * late step 2 is ignored, while step 4 advances the bar with animation.
     */
    private void onStepCompleted(int step) {
        Assertions.assertTrue(mLaunchProgressBar != null);

        runOnUiThread(() -> {
            if (mLaunchProgressBar.getProgress() < step) {
                mLaunchProgressBar.setProgress(step, true);
            }
        });
    }

    /**
     * Switches storage to internal through the settings interactor. Used as both the confirm
     * action and the cancel action of the missing-SD-card alert.
     */
    public static void setStorageLocationToInternal(final UserProfile userProfile, final Activity activity) {
        StorageOption option = StorageOption.INTERNAL;
        SettingsPageInteractor.setStorageLocation(userProfile, option, activity);
    }

    /**
     * Re-reads the login intent before trying to launch, so a pending external login holds the
     * start back until its callback fires.
     */
    public void onAppReadyToLaunch() {
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());

        startLibraryActivity();
    }

    /**
     * A null code is shown as the UNKNOWN launch error code, so the message always carries a code.
     */
    public void onAppInitializationFailed(String errorCode) {
        Assertions.assertTrue(mConnectionErrorLabel != null);

        String errorCode2 = errorCode;

        if (errorCode2 == null) {
            errorCode2 = LaunchError.UNKNOWN.getCode();
        }

        mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_loading_app_data, errorCode2));
    }

    /**
     * States other than Ok and RecoverableError are only logged and do not affect launching.
     */
    public void onAppStateChanged(AppState state) {
        if (state instanceof AppState.Ok) {
            onAppReadyToLaunch();
        } else if (state instanceof AppState.RecoverableError) {
            onAppInitializationFailed(((AppState.RecoverableError) state).getErrorCode());
        } else {
            Log.debug("Ignoring state: " + state);
        }
    }

    /**
     * Returns without effect unless no login is pending, nothing has started yet, no alert blocked
     * the launch, the current state is Ok, and this is not the restart process. The flag is set
     * and the subscriptions are disposed before startActivity so nothing re-enters. The intent is
     * built from the incoming intent and the user's app config, and finish() removes the splash
     * screen.
     */
    private void startLibraryActivity() {
        if (mWaitForLogin || mLibraryActivityStarted || mShouldNotStartApp) {
            return;
        }
        if (!(mStandaloneState.getState().getValue() instanceof AppState.Ok)) {
            return;
        }
        // We don't want to start a Phoenix Activity from here
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }

        mLibraryActivityStarted = true;
        mDisposeBag.dispose();
        Intent intent = LaunchIntentHandlerKt.intentWithExtras(this, this.getIntent(), mUserProfile.getAppConfig());
        startActivity(intent);
        finish();
    }

    // True when launched from the launcher while the task already has other activities
    private boolean shouldPreventLibraryActivityStart() {
        // Only a launcher MAIN intent arriving in a task not rooted at this activity counts.
        // Finishing then returns the user to the task's existing activities instead of starting
        // another library activity.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The button and cancelling the dialog both restart the app, so the dialog cannot be dismissed
     * to carry on launching.
     */
    private static void showJwtReceivedAlert(final Activity activity, final LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String message = localeContext.getString(R.string.ui_jwt_received_alert_message);
        builder.setMessage(message);

        builder.setPositiveButton(localeContext.getString(R.string.ui_jwt_received_alert_button), (dialog, which) -> AppUtils.INSTANCE.restartApp(activity));

        builder.setOnCancelListener(dialogInterface -> AppUtils.INSTANCE.restartApp(activity));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirming and cancelling both fall back to internal storage, so launching never continues
     * with the missing card still selected.
     */
    private static void showStorageLocationChangeAlert(final UserProfile userProfile, final Activity activity, final LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title));

        String message = localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message);
        builder.setMessage(message);

        builder.setPositiveButton(localeContext.getString(R.string.ui_neutral_button_title), (dialog, which) -> setStorageLocationToInternal(userProfile, activity));

        builder.setOnCancelListener(dialogInterface -> setStorageLocationToInternal(userProfile, activity));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @SuppressLint("DiscouragedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to set up in the restart process
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }
        String splashScreenLogoId = "m_splash_screen_logo";
        // getIdentifier returns 0 when no drawable of that name is packaged, which selects the
        // default layout. Looking the name up at run time lets a build supply its own logo.
        int splashLogoId = getResources().getIdentifier(splashScreenLogoId, "drawable", getPackageName());

        if (splashLogoId != 0) {
            setContentView(R.layout.m_custom_activity_launch);

            AppCompatImageView splashLogoImageView = findViewById(R.id.m_splash_logo_image_view);
            View splashBackgroundView = findViewById(R.id.m_splash_background_view);

            String splashBackgroundColorId = "m_splash_screen_background_color";
            // The background colour is optional; without it the custom layout keeps its own
            // background.
            int splashBackgroundColor = getResources().getIdentifier(splashBackgroundColorId, "color", getPackageName());

            if (splashBackgroundColor != 0) {
                splashBackgroundView.setBackgroundColor(ContextCompat.getColor(this, splashBackgroundColor));
            }

            splashLogoImageView.setImageDrawable(ContextCompat.getDrawable(this, splashLogoId));

        } else {
            setContentView(R.layout.m_activity_launch);
        }

        // Checked after setContentView but before any subscription, so finishing here leaves
        // nothing to dispose.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = findViewById(R.id.launch_activity_connection_error);
        mLaunchProgressBar = findViewById(R.id.launch_activity_progress_bar);

        // The bar's maximum is the count of launch step entries.
        mLaunchProgressBar.setMax(LaunchCompletedSteps.getEntries().size());
        mDisposeBag.add(mAppLaunchLogForwarder.getSteps().subscribe(this::onStepCompleted));

        hideActionBar();

        // Login completion clears the wait flag and retries the launch. The lambda returns null
        // only to satisfy the callback's return type.
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(mUserProfile, b -> {
            mWaitForLogin = false;
            startLibraryActivity();
            Log.info("start from external login");
            return null;
        });

        // Both alerts set mShouldNotStartApp and return before the state subscription, so neither
        // a state change nor onResume can launch past them.
        if (DebugMode.didReceiveJwt(AndroidVersionUtils.legacyPreferences(this), this.getIntent())) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this, mLocaleContext);
            return;
        }

        if (mStandaloneState.getState().getValue() instanceof AppState.SdCardMissing) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this, mLocaleContext);
            return;
        }

        // Subscribed only after the alert checks; from here on, Ok and RecoverableError updates
        // drive launching and error display.
        mDisposeBag.add(mStandaloneState.getState().subscribe(this::onAppStateChanged));

        // Set before the first launch attempt, so an incoming login intent blocks the start until
        // the handler's callback runs.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());

        startLibraryActivity();
    }

    @Override
    public void onDestroy() {
        // Disposing here stops step and state callbacks from touching the views of a destroyed
        // activity.
        mDisposeBag.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while finishing, for example after shouldPreventLibraryActivityStart or a
        // hand-off. Otherwise each resume retries a launch that was blocked earlier.
        if (isFinishing()) {
            return;
        } else {
            startLibraryActivity();
        }
    }
}
