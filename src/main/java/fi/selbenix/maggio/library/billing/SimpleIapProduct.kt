package fi.selbenix.maggio.library.billing

/**
 * An in-app product as the paywall page sees it: its id and purchase state.
 */
data class SimpleIapProduct(
    val id: String,
    val state: State,
) {
    enum class State {
        NOT_PURCHASED,
        PURCHASING,
        PURCHASED,
        PURCHASE_ERROR,
    }
}
