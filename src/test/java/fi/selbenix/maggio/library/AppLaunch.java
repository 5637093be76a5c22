/*
 * Boots the app inside Robolectric against a StandInServer as a launcher tap would: it follows
 * LaunchActivity until that activity starts the next one, then builds LibraryActivity from that
 * intent. While waiting, it prints the launch screen's texts whenever they change. After a fixed
 * settle period, it prints the main screen's texts and renders the decor view into a PNG. The
 * server is stopped in a finally block whatever happens, and main() turns the JUnit result into
 * the process exit code.
 */
package fi.selbenix.maggio.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Starts the app as a launcher would: the stand-in server, then LibraryApplication and
 * LaunchActivity from the manifest, on to the main activity. Prints the texts of the visible views
 * and saves a screenshot (system property applaunch.screenshot, default target/app-launch.png).
 * Not a test of the suite (surefire's includes don't match it): run it with main() or run-app.
 */
@RunWith(AppTestRunner.class)
@Config(application = LibraryApplication.class, qualifiers = "w411dp-h891dp-420dpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {
    /**
     * Prints each failure's stack trace to stderr and exits with 1 if any test failed, and with 0
     * otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLaunch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Idles the main looper every 20 ms so posted background results are handled, and throws once
     * 60 seconds pass without the condition holding.
     */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start();
        // Installs the in-memory AndroidKeyStore provider before the app starts, because the app's
        // encrypted preferences need one.
        TestKeyStore.INSTANCE.install();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
            // One-element arrays let the lambda below write results that the enclosing method
            // reads, since Java lambdas capture only effectively final locals.
            Intent[] next = new Intent[1];
            Object[] shown = new Object[1];
            waitUntil("the main activity", () -> {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                List<String> texts = AppTestSupportKt.visibleTexts(launch);
                // Prints only while the launch screen is still showing, and only when the texts
                // differ from the last ones printed.
                if (next[0] == null && !texts.equals(shown[0])) System.out.println("Launch screen: " + texts);
                shown[0] = texts;
                return next[0] != null;
            });
            LibraryActivity main = Robolectric.buildActivity(LibraryActivity.class, next[0]).setup().visible().get();
            // Lets the first tab load its content from the stand-in server.
            long settle = System.currentTimeMillis() + 3_000;
            waitUntil("the first tab", () -> System.currentTimeMillis() > settle);

            View root = main.getWindow().getDecorView();
            List<String> texts = AppTestSupportKt.visibleTexts(root);
            System.out.println("Visible texts of " + main.getClass().getSimpleName() + ":");
            texts.forEach(text -> System.out.println("  " + text));

            int width = main.getResources().getDisplayMetrics().widthPixels, height = main.getResources().getDisplayMetrics().heightPixels;
            // The decor view is measured and laid out at the display size set by the config
            // qualifiers before drawing, so the bitmap holds the whole screen.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // getAbsoluteFile gives a relative path a parent directory, so mkdirs works even when
            // the property names a bare file.
            File file = new File(System.getProperty("applaunch.screenshot", "target/app-launch.png")).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }
}
