/*
 * Checks runtime conditions in one of two modes chosen by a global flag. Hard mode throws
 * AssertionError, and soft mode logs an error with a stack trace and then runs the caller's
 * recovery block.
 */
package fi.selbenix.common

public object RAssert {
    /**
     * Mutable global switch read on every check, so changing it affects all later assertions
     * immediately.
     */
    public var hardAssertionsEnabled: Boolean = false

    /**
     * A true value returns at once. The block runs only on failure in soft mode.
     */
    public inline fun assert(value: Boolean, block: () -> Unit) {
        if (value) {
            return
        }

        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        } else {
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            block()
        }
    }

    public inline fun assertWithoutBlock(value: Boolean) = assert(value) {}

    /**
     * Fails unconditionally, following the same hard or soft handling as a failed assert.
     */
    public inline fun fail(block: () -> Unit) {
        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        } else {
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            block()
        }
    }
}
