package fi.selbenix.maggio.library.billing.operations

/**
 * Tells whether a restore of the paywall purchases runs without the user asking for it.
 */
class AutomaticIapRestorer {
    var restoringPaywallPurchasesAutomatically: Boolean = false
}
