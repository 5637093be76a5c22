package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

//  Helper for opening a media chooser for webview file uploads (<input type="file">).
class WebViewMediaUploadHelper(
    fragment: Fragment,
) {
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private var photoUploadUri: Uri? = null
    private var filteredAcceptTypes: List<String>? = null

    private val localeContext: LocaleContext = Provider.static.localeContext
    private val webViewUploadSupportedMimeTypes = arrayOf("image/", "video/")

    /**
     * Both launchers are registered when this helper is constructed, so it has to be created
     * before the fragment is started. AndroidX rejects registering a launcher later.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleActivityResult(result)
        photoUploadUri?.let { fragment.context?.contentResolver?.delete(it, null, null) }
        photoUploadUri = null
    }
    /**
     * This continues a request that was parked for the permission prompt. If the fragment is
     * detached by then, the stored callback stays pending until the next request cancels it.
     */
    private val writePermissionLauncher: ActivityResultLauncher<String> = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { permissionGranted ->
        val context = fragment.context ?: return@registerForActivityResult

        if (permissionGranted) {
            showMediaChooser(context)
        } else {
            Toast.makeText(context, localeContext.getString(R.string.ui_web_view_media_upload_permission_not_granted), Toast.LENGTH_LONG).show()
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
            filteredAcceptTypes = null
        }
    }

    private fun cameraIntent(context: Context): Intent? {
        val intent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (intent?.resolveActivity(context.packageManager) == null) {
            return null
        }

        // This creates an empty MediaStore entry for the camera to write into.
        // handleActivityResult returns it when the result has no data; otherwise it is deleted.
        photoUploadUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUploadUri)

        return intent
    }

    private fun chooserIntent(cameraIntent: Intent?, contentSelectionIntent: Intent): Intent {
        val intent = Intent(Intent.ACTION_CHOOSER)
        intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        intent.putExtra(Intent.EXTRA_TITLE, localeContext.getString(R.string.ui_web_view_media_upload))
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, when {
            cameraIntent != null -> arrayOf<Parcelable>(cameraIntent)
            else -> arrayOf<Parcelable>()
        })
        return intent
    }

    private fun contentSelectionIntent(acceptTypes: List<String>): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // The caller never passes an empty list. The first type becomes the intent type and all
        // types go to EXTRA_MIME_TYPES, e.g. ["image/png", "video/mp4"] gives type "image/png" and
        // extra ["image/png", "video/mp4"].
        intent.type = acceptTypes[0]

        if (acceptTypes.size > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
        }

        return intent
    }

    private fun handleActivityResult(result: ActivityResult) {
        val uploadList =
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                // Without result data the picture was taken with the camera into photoUploadUri
                if (data == null) {
                    // If the insert failed, this yields null, which the page receives as a cancel.
                    photoUploadUri?.let { arrayOf(it) }
                } else {
                    data.dataString?.let { arrayOf(it.toUri()) } ?: photoUploadUri?.let { arrayOf(it) }
                }
            } else {
                null
            }

        fileUploadCallback?.onReceiveValue(uploadList)
        if (uploadList?.contains(photoUploadUri) == true) {
            photoUploadUri = null
        }

        // Both are cleared after delivery so a callback is answered once and a late permission
        // result cannot reopen the chooser.
        fileUploadCallback = null
        filteredAcceptTypes = null
    }

    private fun requestWritePermissionIfNeededAndContinue(context: Context): Boolean {
        // Writing to the camera entry needs no permission from Android 11 (R) on. This returns
        // true only when a permission prompt was launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false
        }

        writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return true
    }

    private fun showMediaChooser(context: Context) {
        val acceptTypes = filteredAcceptTypes ?: return

        val finalIntent = chooserIntent(cameraIntent(context), contentSelectionIntent(acceptTypes))

        activityResultLauncher.launch(finalIntent)
    }

    /**
     * Opens a media chooser if the webpage is requesting a supported media type.
     *
     * @param context Activity or Fragment context.
     * @param fileUploadCallback ValueCallback to pass the picked file(s). `null` will be passed to cancel picking.
     * @param params File chooser parameters to get the media type requested by the webpage.
     *
     * @return `true` if the requested media types are supported and the media chooser was opened. Otherwise `false`.
     */
    fun showMediaChooserIfSupported(context: Context, fileUploadCallback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean {
        // If we already have a callback, cancel that one first
        this.fileUploadCallback?.onReceiveValue(null)
        // A second request cancels the first with null so the page is not left waiting.
        this.fileUploadCallback = null

        val acceptTypes = params?.acceptTypes ?: return false

        // Webview accept types might be in the form "image/png",  "image/jpeg", or just "image", or actually anything
        // depending on the input field. It's not clear what we should pass to the intent, but we want to make sure
        // that only image or video files are picked.
        //
        // NOTE: We could add "document" to support other file types than images and videos.
        val filteredAcceptTypes = acceptTypes.filter { acceptType ->
            webViewUploadSupportedMimeTypes.any { acceptType.startsWith(it) }
        }

        // Returning false before any state is stored leaves the callback with the caller to
        // handle.
        if (filteredAcceptTypes.isEmpty()) {
            return false
        }

        this.filteredAcceptTypes = filteredAcceptTypes
        this.fileUploadCallback = fileUploadCallback

        // The request counts as handled while the prompt is open, and the callback stays stored
        // until the permission result.
        if (requestWritePermissionIfNeededAndContinue(context)) {
            return true
        }

        showMediaChooser(context)

        return true
    }
}
