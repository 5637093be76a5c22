/*
 * A Sentry scope callback that attaches a map of storage details, fixed at construction, to the
 * scope it runs on, under the Storage info context.
 */
package fi.selbenix.maggio.library;

import io.sentry.IScope;
import io.sentry.ScopeCallback;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;

public class StorageInfoCallback implements ScopeCallback {

  private final HashMap<String, String> mStorageInfo;

  public StorageInfoCallback(HashMap<String, String> storageInfo) {
    mStorageInfo = storageInfo;
  }

  @Override
  public void run(@NotNull IScope scope) {
    scope.setContexts("Storage info", mStorageInfo);
  }
}
