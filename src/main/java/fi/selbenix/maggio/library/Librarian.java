/*
 * Sends error reports and breadcrumbs to Sentry and reads version details from the package
 * manager. setUpCrashReportSystem initializes the Sentry SDK, tags it with package and storage
 * details, and registers a LibrarianErrorReporter, so code reporting through RichieErrorReporting
 * ends up in reportError. reportError always logs locally, then checks the remote reporting
 * configuration set through setRemoteReportingConfig before sending anything. Exceptions thrown by
 * the Sentry calls are swallowed.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.appconfig.RemoteReportingKt;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.standalone.R;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class Librarian {

    /**
     * Filter rules that reportError checks. The collection starts empty, and
     * setRemoteReportingConfig replaces it whole rather than merging into it.
     */
    private static Collection<RemoteReporting> sRemoteReportingConfig = new ArrayList<>();

    public static void reportError(@NonNull final String message, @Nullable final Throwable exception) {
        reportError(message, exception, null, null);
    }

    /**
     * Writes to the local log before filtering, so events rejected by the remote reporting
     * configuration still appear there.
     */
    public static void reportError(@NonNull final String message, @Nullable final Throwable exception, final String contextKey, final Object contextValue) {

        Log.error(message, exception);

        // The filter sees the channel name, the message and the context value, but not the
        // exception.
        if (!RemoteReportingKt.shouldAcceptRemoteReportingEvent(sRemoteReportingConfig, "sentry", message, contextValue)) {
            Log.debug("Not sending message: " + message);
            return;
        }

        try {
            // withScope keeps the fingerprint and context on a temporary scope, so they don't
            // carry over to later events.
            Sentry.withScope(scope -> {
                // Grouping uses the message text plus a fixed second element, so reports with the
                // same message group together whatever their stack traces.
                final ArrayList<String> fingerprints = new ArrayList<>(Arrays.asList(message, "202503.25"));
                Sentry.setFingerprint(fingerprints);
                if (contextKey != null && contextValue != null) {
                    scope.setContexts(contextKey, contextValue);
                }
                // With an exception, the exception is captured and the message is used only for
                // grouping; otherwise the message itself is sent at INFO level.
                if (exception != null) {
                    Sentry.getCurrentHub().captureException(exception);
                } else {
                    Sentry.getCurrentHub().captureMessage(message, SentryLevel.INFO);
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Adapts the ErrorReporting interface to Librarian's static methods. The private constructor
     * means only Librarian creates it, in setUpCrashReportSystem.
     */
    public static class LibrarianErrorReporter implements ErrorReporting {
        private LibrarianErrorReporter() {
        }

        public void sendErrorReport(Throwable exception) {
            Librarian.reportError(exception.getMessage(), exception);
        }

        @Override
        public void sendErrorReport(Throwable exception, String contextKey, Object contextValue) {
            Librarian.reportError(exception.getMessage(), exception, contextKey, contextValue);
        }

        @Override
        public void sendErrorReport(String message) {
            Librarian.reportError(message, null);
        }

        @Override
        public void sendErrorReport(String message, String contextKey, Object contextValue) {
            Librarian.reportError(message, null, contextKey, contextValue);
        }

        @Override
        public void addBreadcrumb(String breadcrumb) {
            Librarian.addBreadcrumb(breadcrumb);
        }
    }

    private Librarian() {
    }

    public static void addBreadcrumb(String breadcrumb) {
        try {
            final Breadcrumb breadcrumbObject = new Breadcrumb();
            breadcrumbObject.setMessage(breadcrumb);
            Sentry.getCurrentHub().addBreadcrumb(breadcrumbObject);
        } catch (Exception ignored) {

        }
    }

    @NonNull
    public static String getAuthorizationIdentifier(@NonNull Context context) {
        return context.getResources().getString(R.string.m_authorization_identifier);
    }

    /**
     * Returns the integer version code as text, or "1" when the package can't be looked up; the
     * failure is reported first.
     */
    public static String getBuildVersion(@NonNull Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            reportError("could not get package info", e);
        }
        return "1";
    }

    /**
     * Returns the version name, or "1.0" when the package lookup fails.
     */
    public static String getClientVersion(@NonNull Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            reportError("could not get package info", e);
            return "1.0";
        }
    }

    public static void setRemoteReportingConfig(Collection<RemoteReporting> reportingConfig) {
        sRemoteReportingConfig = reportingConfig;
    }

    /**
     * SentryAndroid.init must run first, because the tags and scope configuration below act on the
     * hub it sets up. The release name is the client version with a fixed prefix, so version 2.3.1
     * gives standalone-android-2.3.1.
     */
    public static void setUpCrashReportSystem(Application application, StorageOption storageLocation) {

        String sentryRelease = "standalone-android-" + getClientVersion(application);

        Sentry.OptionsConfiguration<SentryAndroidOptions> configuration = options -> {
            options.setDsn(LibraryDeployment.getSentryId(application));
            options.setEnableAutoSessionTracking(true);
            options.setRelease(sentryRelease);
        };
        SentryAndroid.init(application, new AndroidLogger(), configuration);

        Sentry.setTag("packageName", application.getPackageName());
        Sentry.setTag("storageLocation", storageLocation.toString());

        HashMap<String, String> storageInfo = new HashMap<>();

        // Joins every available storage option into a comma-separated string; an empty array
        // yields an empty string.
        StorageOption[] availableOptions = StorageOption.availableStorageOptions(application);
        ArrayList<String> optionStrings = new ArrayList<>();
        for (StorageOption option : availableOptions) {
            optionStrings.add(option.toString());
        }
        storageInfo.put("Available storage options", String.join(", ", optionStrings));

        final File sdCardFilesDir = StorageOption.sdCardFilesDir(application);
        if (sdCardFilesDir != null) {
            storageInfo.put("SD card files dir", sdCardFilesDir.getAbsolutePath());
        }

        StorageInfoCallback storageInfoCallback = new StorageInfoCallback(storageInfo);
        Sentry.getCurrentHub().configureScope(storageInfoCallback);

        // Registered only after Sentry is configured, so shared code reporting through
        // RichieErrorReporting reaches an initialized client.
        RichieErrorReporting.INSTANCE.configure(new LibrarianErrorReporter());
    }
}
