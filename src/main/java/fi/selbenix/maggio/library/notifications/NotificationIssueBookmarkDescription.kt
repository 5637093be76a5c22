/*
 * Turns push-notification data into an issue bookmark description, and lists the data keys it
 * handles through PushNotificationDataHandlerDataKeyProvider. isValidIssueBookmark accepts either
 * a guid-based or a title-based key set. create builds an instance and returns null on any
 * exception.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider

class NotificationIssueBookmarkDescription private constructor(data: Map<String, String>) {
    companion object : PushNotificationDataHandlerDataKeyProvider {
        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_TITLE = "issue-title"
        const val KEY_ISSUE_PRODUCT_TAG = "issue-product-tag"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_TASK_ID = "task_id"

        override val dataKeys: List<String> = listOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_ISSUE_TITLE, KEY_ISSUE_PRODUCT_TAG, KEY_TASK_ID)

        private val idKeys = listOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_TASK_ID)

        private val titleKeys = listOf(KEY_BODY, KEY_ISSUE_TITLE, KEY_ISSUE_PRODUCT_TAG, KEY_ISSUE_PAGE, KEY_TASK_ID)

        /**
         * Checks only that the keys are present, without parsing any values; both sets require
         * body, issue-page and task_id.
         */
        fun isValidIssueBookmark(data: Map<String, String>): Boolean {
            return data.keys.containsAll(idKeys) || data.keys.containsAll(titleKeys)
        }

        fun create(data: Map<String, String>): NotificationIssueBookmarkDescription? {
            return try {
                NotificationIssueBookmarkDescription(data = data)
            } catch (exception: Exception) {
                Log.error(exception)
                null
            }
        }
    }

    val body: String? = data[KEY_BODY]
    val issueGuid: String? = data[KEY_ISSUE_GUID]
    val issueTitle: String? = data[KEY_ISSUE_TITLE]
    val issueProductTag: String? = data[KEY_ISSUE_PRODUCT_TAG]
    /**
     * toInt throws NumberFormatException on a non-numeric page such as "2a"; create catches it and
     * returns null.
     */
    val issuePage: Int? = data[KEY_ISSUE_PAGE]?.toInt()

    init {
        // check throws IllegalStateException when body, guid or page is missing, and create turns
        // that into null; title and product tag are not required here.
        check(body != null && issueGuid != null && issuePage != null)
    }

    /**
     * Combines guid and page with XOR; Int.hashCode is the value itself, so page 3 flips the two
     * lowest bits of the guid's hash.
     */
    val notificationIdentifier: Int get() = issueGuid.hashCode() xor issuePage.hashCode()
}
