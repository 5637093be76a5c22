/*
 * Sealed set of app states; only RecoverableError carries data, an error code.
 */
package fi.selbenix.maggio.library

sealed interface AppState {
    data object Uninitialized : AppState

    data object Waiting : AppState

    data class RecoverableError(
        val errorCode: String,
    ) : AppState

    data object SdCardMissing : AppState

    data object Ok : AppState
}
