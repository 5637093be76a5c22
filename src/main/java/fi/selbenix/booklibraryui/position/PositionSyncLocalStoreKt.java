package fi.selbenix.booklibraryui.position;

import kotlin.collections.EmptyMap;

public final class PositionSyncLocalStoreKt {
  /**
   * One shared instance backed by Kotlin's immutable empty map, so callers must not mutate it.
   */
  static final StoredData emptyData = new StoredData(EmptyMap.INSTANCE);
}
