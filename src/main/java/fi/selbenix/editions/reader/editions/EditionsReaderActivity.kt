/*
 * Opens a reader screen for the single issue presentation named in the intent and passes lifecycle
 * signals to an EditionsReaderController that supplies the Compose content. onCreate resolves the
 * presentation, records the issue guid as a UUID, builds the controller and sets content. Any
 * failure in that path shows an optional toast and finishes. A subscription to external events
 * closes the screen when a CloseEdition event targets it. onDestroy tears down the controller and
 * the receiver, and onTrimMemory forwards memory levels into the controller's flow.
 */
package fi.selbenix.editions.reader.editions

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.ExternalEvent
import fi.selbenix.editions.reader.ExternalEventReceiver
import kotlinx.coroutines.launch
import java.util.UUID

class EditionsReaderActivity : FragmentActivity() {
    private var controller: EditionsReaderController? = null
    private var externalEventReceiver: ExternalEventReceiver? = null

    private fun displayCustomErrorToast() {
        intent.getStringExtra("errorMessage")?.let { message ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays null when no presentation info is found, so CloseEdition events that list specific
        // uuids can never match this screen.
        var uuid: UUID? = null

        try {
            val extraKey = "MaggioReaderIssuePresentationIdentifier"
            val presentationId = intent.getStringExtra(extraKey)
                ?: throw Exception("Issue presentation id not found")

            // UUID.fromString throws on a malformed guid, and the catch below then finishes the
            // activity.
            EditionsReader.getInstance().getPresentationInfo(presentationId)?.let {
                uuid = UUID.fromString(it.issue.guid)
                it.productTag = intent.getStringExtra("ProductTag")
            }

            controller = EditionsReaderController(this, presentationId = presentationId)

            // The bundle is null only on a fresh start, so recreation after a configuration change
            // does not count a second begin-reading. This pairs with the isChangingConfigurations
            // check in onDestroy.
            if (savedInstanceState == null) {
                controller!!.didBeginReading()
            }

            setContent {
                controller?.Reader()
            }
        } catch (e: Exception) {
            // The toast appears only if the intent carries an errorMessage extra; otherwise the
            // screen closes silently.
            displayCustomErrorToast()
            finish()
        }

        externalEventReceiver = ExternalEventReceiver(this).also { receiver ->
            receiver.events?.subscribeBy(
                onNext = { event ->
                    when (event) {
                        is ExternalEvent.CloseEdition -> {
                            val uuids = event.uuids
                            // A null or empty list closes every reader. A list [A, B] closes this
                            // screen only if its uuid is A or B. With a null uuid the comparison
                            // yields null rather than true, so the screen stays open.
                            if (uuids.isNullOrEmpty() ||
                                uuid?.let { uuids.contains(it) } == true) {
                                finish()
                            }
                        }
                    }
                }
            )?.ignoreDisposable()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        controller?.onDestroy()
        externalEventReceiver?.onDestroy()
        externalEventReceiver = null
        // The controller's onDestroy runs on every destroy, but end-of-reading is reported only
        // when the activity is not being recreated.
        if (!isChangingConfigurations) {
            controller?.didEndReading()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Emitting to a MutableSharedFlow with no buffer suspends until current collectors receive
        // the value. Launching in lifecycleScope keeps onTrimMemory from blocking and cancels the
        // emit when the activity is destroyed.
        lifecycleScope.launch {
            controller?.onTrimMemoryFlow?.emit(level)
        }
    }
}
