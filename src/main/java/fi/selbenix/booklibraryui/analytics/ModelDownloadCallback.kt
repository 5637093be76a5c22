/*
 * Turns a downloaded model file into a Model and gives it, with a rule file, to each task handler.
 * onComplete reads the tensors with readWeights, renames them with convertWeights and builds the
 * Model. If any of these steps yields null or the constructor throws, no handler is touched. A
 * handler whose rule file exists, or that has no rule URI, is completed at once; otherwise its
 * rule is downloaded first. The handler's onPostExecute runs after its model and rule file are
 * set.
 */
package fi.selbenix.booklibraryui.analytics

import com.facebook.appevents.internal.FileDownloadTask
import com.facebook.appevents.ml.MTensor
import com.facebook.appevents.ml.Model
import com.facebook.appevents.ml.ModelManager
import com.facebook.appevents.ml.Utils
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.google.android.gms.internal.ads.zzfmy
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import org.json.JSONObject

class ModelDownloadCallback(
    private val taskHandlers: List<ModelManager.TaskHandler>
) : FileDownloadTask.Callback {
    override fun onComplete(file: File) {
        val weights = readWeights(file)

        val convertedWeights = if (weights != null) {
            convertWeights(weights)
        } else {
            null
        }

        val model = if (convertedWeights != null) {
            try {
                Model(convertedWeights)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        if (model != null) {
            for (taskHandler in taskHandlers) {
                // The name joins the use case and version id, e.g. "a" and "2" give "a_2_rule" in
                // the ML directory.
                val ruleFile = File(Utils.getMlDir(), String.format("%s_%s_rule", taskHandler.useCase, taskHandler.versionId))
                // Sets model and then ruleFile before running onPostExecute, so the hook sees
                // both.
                val callback = FileDownloadTask.Callback { downloadedFile ->
                    taskHandler.model = model
                    taskHandler.ruleFile = downloadedFile
                    taskHandler.onPostExecute?.run()
                }
                val ruleUri = taskHandler.ruleUri
                // With no ruleUri the handler is completed right away with this path, whether or
                // not the file exists. An existing file is reused and not downloaded again.
                if (ruleUri == null || ruleFile.exists()) {
                    callback.onComplete(ruleFile)
                } else {
                    FileDownloadTask(ruleUri, ruleFile, callback).execute(*arrayOfNulls<String>(0))
                }
            }
        }

    }

    /**
     * Reads the tensors of a model file: a little-endian length of a JSON header that maps
     * tensor names to shapes, the header itself, and then the float data of each tensor
     * in the order of the sorted names.
     */
    private fun readWeights(file: File): HashMap<String, MTensor>? {
        // While the crash shield has flagged Utils, nothing is read and no weights are returned.
        if (CrashShieldHandler.isObjectCrashing(Utils::class.java)) {
            return null
        }
        try {
            val stream = zzfmy.create(file, FileInputStream(file))
            val length: Int
            val bytes: ByteArray
            try {
                // The count from available() sizes the buffer, and readFully must fill it, so the
                // whole file is held in memory.
                length = stream.available()
                val dataStream = DataInputStream(stream)
                bytes = ByteArray(length)
                dataStream.readFully(bytes)
                dataStream.close()
            } finally {
                stream.close()
            }
            // Anything shorter than the 4-byte length prefix is rejected.
            if (length < 4) {
                return null
            }
            val headerBuffer = ByteBuffer.wrap(bytes, 0, 4)
            headerBuffer.order(ByteOrder.LITTLE_ENDIAN)
            // E.g. a prefix of 30 puts the JSON header at bytes 4 to 33, so tensor data starts at
            // offset 34.
            val jsonLength = headerBuffer.int
            var offset = jsonLength + 4
            // The declared header must fit inside the file.
            if (length < offset) {
                return null
            }
            val shapes = JSONObject(String(bytes, 4, jsonLength, Charsets.UTF_8))
            val names = shapes.names()
            val keys = arrayOfNulls<String>(names.length())
            for (i in keys.indices) {
                keys[i] = names.getString(i)
            }
            // Sorting fixes the tensor order, because the order of JSONObject names is not
            // guaranteed.
            if (keys.size > 1) {
                Arrays.sort(keys)
            }
            val weights = HashMap<String, MTensor>()
            for (key in keys) {
                if (key == null) {
                    continue
                }
                val shapeArray = shapes.getJSONArray(key)
                val shape = IntArray(shapeArray.length())
                var size = 1
                for (i in shape.indices) {
                    shape[i] = shapeArray.getInt(i)
                    size *= shape[i]
                }
                // Each element is a 4-byte float: shape [2, 3] gives size 6 and 24 bytes.
                val byteCount = size * 4
                val end = offset + byteCount
                // A truncated file yields null, not a partial set of weights.
                if (end > length) {
                    return null
                }
                val dataBuffer = ByteBuffer.wrap(bytes, offset, byteCount)
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN)
                val tensor = MTensor(shape)
                dataBuffer.asFloatBuffer().get(tensor.data, 0, size)
                weights[key] = tensor
                // Tensors are read back to back; any bytes after the last one are ignored.
                offset = end
            }
            return weights
        } catch (e: Exception) {
            // An unreadable model file yields no weights.
        } catch (e: Throwable) {
            // Throwables that are not Exceptions are reported to the crash shield for Utils, the
            // class checked at the top.
            CrashShieldHandler.handleThrowable(Utils::class.java, e)
        }
        return null
    }

    // Renames the weights by the model's name mapping; fails if a mapped name is missing.
    private fun convertWeights(weights: Map<String, MTensor>): HashMap<String, MTensor>? {
        // Model.mapping is read only while Model is not flagged; a failure is reported and treated
        // as having no mapping.
        val mapping: Map<String, String>? = if (!CrashShieldHandler.isObjectCrashing(Model::class.java)) {
            try {
                Model.mapping
            } catch (e: Throwable) {
                CrashShieldHandler.handleThrowable(Model::class.java, e)
                null
            }
        } else {
            null
        }
        if (mapping == null) {
            return null
        }
        // Unmapped keys keep their names. A mapped key whose value is null aborts the whole
        // conversion. If two keys map to the same name, the later one in iteration order wins.
        val converted = HashMap<String, MTensor>()
        for ((key, tensor) in weights) {
            var name = key
            if (mapping!!.containsKey(key)) {
                name = mapping[key] ?: return null
            }
            converted[name] = tensor
        }
        return converted
    }

}
