/*
 * Persists one puzzle's fill state as a serialized string map in a single file at path. Disk work
 * runs on the file-system executor, and every completion is posted to the main-thread executor so
 * callers can touch UI there. loadState applies stored state to the given view model in place and
 * hands that same instance back.
 */
package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(
  private val path: String,
  private val fileSystemExecutor: Executor,
  private val mainThreadExecutor: Executor,
) {
  fun exists(
    completion: (Boolean) -> Unit,
  ) {
    fileSystemExecutor.execute {
      val exists = File(path).exists()
      mainThreadExecutor.execute { completion(exists) }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun loadState(
    viewModel: PuzzleViewModel,
    completion: (PuzzleViewModel) -> Unit,
  ) {
    fileSystemExecutor.execute {
      // A missing file yields the unchanged view model; unreadable bytes or a non-map payload post
      // no completion at all.
      if (File(path).exists()) {
        val bytes = Helpers.loadBytesFromDisk(File(path))
        if (bytes != null) {
          val deserializedJson = Helpers.deserialize(bytes)
          // Because of type erasure, the cast checks only that the value is a Map, not its key and
          // value types.
          val puzzleStateDict = deserializedJson.cast<Map<String, String>>()
          if (puzzleStateDict != null) {
            mainThreadExecutor.execute {
              viewModel.setFillState(puzzleStateDict)
              completion(viewModel)
            }
          }
        }
      } else {
        mainThreadExecutor.execute {
          completion(viewModel)
        }
      }
    }
  }

  fun saveState(
    viewModel: PuzzleViewModel,
  ) {
    // The fill state is taken on the calling thread before the hand-off, so later model changes do
    // not alter this write.
    val fillState = viewModel.fillState()
    fileSystemExecutor.execute {
      // When serialization returns null, nothing is written.
      Helpers.serialize(fillState)?.let { json ->
        Helpers.saveBytesToDisk(File(path), json)
      }
    }
  }

  inline fun <reified T> Any.cast(): T? = this as? T
}
