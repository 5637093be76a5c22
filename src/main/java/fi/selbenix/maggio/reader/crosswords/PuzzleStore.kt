/*
 * Checks for, loads and saves a puzzle's fill state as a serialized map in one file. File work
 * runs on the file-system executor, and results come back through the main-thread executor.
 * loadState applies the stored map to the view model before calling completion.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers

import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(private val path: String,
                  private val fileSystemExecutor: Executor,
                  private val mainThreadExecutor: Executor) {

    fun exists(completion: (Boolean) -> Unit) {
        this.fileSystemExecutor.execute {
            val exists = File(this.path).exists()

            this.mainThreadExecutor.execute { completion(exists) }
        }
    }

    fun loadState(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> Unit) {
        this.fileSystemExecutor.execute {
            // When the file exists but its bytes load as null, or the value is not a Map, no
            // completion is posted.
            if (File(this.path).exists()) {
                val fileData = Helpers.loadBytesFromDisk(File(this.path))
                if (fileData != null) {
                    val deserializedMap = Helpers.deserialize(fileData)
                    // Generic types are erased, so this cast checks only that the value is a Map,
                    // not its key or value types.
                    deserializedMap.cast<Map<String, String>>()?.let { state ->
                        this.mainThreadExecutor.execute {
                            viewModel.setFillState(state)
                            completion(viewModel)
                        }
                    }
                }
            } else {
                this.mainThreadExecutor.execute { completion(viewModel) }
            }
        }
    }

    // Returns null when the value is not of the requested type
    inline fun <reified T : Any> Any?.cast(): T? {
        return this as? T
    }

    fun saveState(viewModel: PuzzleViewModel) {
        // The fill state is read on the calling thread before the executor hop, so the saved data
        // is the state at the moment of the call.
        val fillState = viewModel.fillState()
        this.fileSystemExecutor.execute {
            val file = File(this.path)
            val serializedState = Helpers.serialize(fillState)
            serializedState?.let { Helpers.saveBytesToDisk(file, it) }
        }
    }
}
