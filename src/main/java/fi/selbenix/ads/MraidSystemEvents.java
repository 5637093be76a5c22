package fi.selbenix.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;

/** What ad pages ask the system to do: open links and play videos. */
final class MraidSystemEvents {
    private MraidSystemEvents() {
    }

    /** Target "browser" opens the external browser; anything else the in-app browser. */
    static void openUrl(String url, String target, Context context) {
        if ("browser".equals(target)) {
            CommonIntentLauncher.openUrlInExternalBrowser(url, context);
        } else {
            CommonIntentLauncher.openUrl(url, context);
        }
    }

    static void playVideo(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.warn("No app plays " + url);
        }
    }
}
