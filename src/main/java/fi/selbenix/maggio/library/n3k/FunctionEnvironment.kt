package fi.selbenix.maggio.library.n3k

import java.util.Locale

/**
 * What the standard functions read from outside the spec.
 */
interface FunctionEnvironment {
    val isSignedIn: Boolean
    val locale: Locale
}

/**
 * Reads the sign-in state anew on every access.
 */
class LiveFunctionEnvironment(private val userIsSignedInProvider: UserIsSignedInProvider) : FunctionEnvironment {
    override val isSignedIn: Boolean
        get() = userIsSignedInProvider.isSignedIn()

    override val locale: Locale
        get() = Locale.getDefault()
}
