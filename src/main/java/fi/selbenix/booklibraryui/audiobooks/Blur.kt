/*
 * Blurs an image file on a background executor and hands the result back through the main-thread
 * executor. configure must run before blurImage, because both executors are lateinit and reading
 * them unset throws. The file is decoded, blurred in place with a RenderScript intrinsic, and the
 * same bitmap object is passed to the completion. On a decode failure or a RenderScript error, the
 * completion receives null.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

object Blur {

    private lateinit var mainThreadExecutor: Executor
    private lateinit var backgroundExecutor: Executor

    /**
     * Sets the executors used to blur covers.
     *
     * Blurring a Bitmap can be a costly procedure and should be done in a separate Thread.
     * @param mainThreadExecutor the [Executor] for the main Android thread
     * @param backgroundExecutor the [Executor] for a separate blurring Thread
     */
    fun configure(mainThreadExecutor: Executor, backgroundExecutor: Executor) {
        this.mainThreadExecutor = mainThreadExecutor
        this.backgroundExecutor = backgroundExecutor
    }

    fun blurImage(context: Context, file: File, completion: (bitmap: Bitmap?) -> Unit?) {
        backgroundExecutor.execute {
            // A null decode skips all RenderScript work, and null is passed to the completion.
            val bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath)

            var rs: RenderScript? = null
            var tmpIn: Allocation? = null
            var tmpOut: Allocation? = null
            var intrinsicBlur: ScriptIntrinsicBlur? = null
            if (bitmap != null) {
                try {
                    rs = RenderScript.create(context)
                    rs.setMessageHandler(RenderScript.RSMessageHandler())
                    tmpIn = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
                    val aType = tmpIn?.type
                    // The output allocation reuses the input's type, so the blurred pixels have
                    // the same dimensions and layout before they are copied back over the decoded
                    // bitmap.
                    tmpOut = Allocation.createTyped(rs, aType)
                    intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).apply {
                        setInput(tmpIn)
                        // 25 is the largest radius ScriptIntrinsicBlur accepts.
                        setRadius(25f)
                        forEach(tmpOut)
                        tmpOut.copyTo(bitmap)
                    }
                } catch (e: Exception) {
                    Log.error("Error blurring image: ${e.localizedMessage}")
                    mainThreadExecutor.execute {
                        completion(null)
                    }
                    // On failure the caller gets null rather than the unblurred bitmap, and this
                    // return skips the success callback below. The finally block still runs.
                    return@execute
                } finally {
                    // Every step can fail partway, so each resource is null-checked and released
                    // on both the success and failure paths.
                    rs?.destroy()
                    tmpIn?.destroy()
                    tmpOut?.destroy()
                    intrinsicBlur?.destroy()
                }
            }

            mainThreadExecutor.execute {
                completion(bitmap)
            }
        }
    }
}
