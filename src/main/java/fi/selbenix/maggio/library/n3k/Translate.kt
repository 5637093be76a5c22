/*
 * Builds one-argument functions that make a coordinate relative to a base point by subtracting
 * base.x or base.y. A null argument passes through as null, while a non-null value that cannot be
 * read as a double throws.
 */
package fi.selbenix.maggio.library.n3k

internal fun makeTranslateX(base: LayoutPoint) : AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            // Arity is checked before the null test, so a call with zero or two arguments throws
            // even when they are null.
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(expected = 1, actual = args.size)
            }

            if (args[0] == null) {
                return null
            }

            val x = args[0]?.asDouble() ?: throw RunError.ParameterConversionFailure(
                index = 0,
                value = args[0],
                expectedType = Double::class.toString()
            )

            // For example, x = 120 with base.x = 20 gives 100.
            return x - base.x
        }
    }
}

internal fun makeTranslateY(base: LayoutPoint) : AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(expected = 1, actual = args.size)
            }

            if (args[0] == null) {
                return null
            }

            val y = args[0]?.asDouble() ?: throw RunError.ParameterConversionFailure(
                index = 0,
                value = args[0],
                expectedType = Double::class.toString()
            )

            return y - base.y
        }
    }
}
