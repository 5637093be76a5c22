/*
 * Contract for event loggers: set up with an Android context, then given events, session start,
 * resume and end, sign-in state and external attributes.
 */
package fi.selbenix.common.analytics;

import android.content.Context;

import java.util.Map;

public interface LibraryEventLogger {
  void onCreate(Context context);
  void onEvent(Event event);

  void startSession();
  void resumeSession();
  void endSession();

  void setSignedIn(boolean signedIn);

  void addExternalAttributes(Map<String, Object> attributes);
  void removeExternalAttribute(String name);
}
