/*
 * Builds the table of named constants and callable functions that the expression language can look
 * up. It holds fixed colours, boolean and platform values, macro objects, and AnyFunc
 * implementations, some of which wrap plain Kotlin math and string functions.
 * makeStandardFunctionsMap assembles the entries from a FunctionEnvironment, and
 * makeStandardFunctions wraps that map in a MapNamespace. Each inline AnyFunc checks its argument
 * count first and then converts its arguments, throwing a RunError on any mismatch.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.areSameDay
import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.isSameYear
import fi.selbenix.maggio.library.n3k.functions.isToday
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.numberAsInt
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.functions.zeroPadFunc
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import fi.selbenix.maggio.library.n3k.macros.Filter
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * A new map and namespace are built on every call, so each namespace reflects the environment
 * passed in at that moment.
 */
fun makeStandardFunctions(environment: FunctionEnvironment): MapNamespace
{
    return MapNamespace(makeStandardFunctionsMap(environment))
}

/**
 * Keys are the names scripts use. Values are either constants returned as they are or function and
 * macro objects that run with an argument list. environment.isSignedIn is read once, when the map
 * is built, while environment.locale is read inside the lowercase and uppercase lambdas on each
 * call.
 */
fun makeStandardFunctionsMap(environment: FunctionEnvironment): Map<String, Any>
{
    // mapOf keeps the last entry for a repeated key, so adding a name that already exists would
    // silently replace the earlier entry. Colour literals are Long hex ARGB values with alpha in
    // the top byte. toInt() keeps the low 32 bits, so 0xFFFF0000 becomes a negative Int with the
    // same bit pattern.
    return mapOf(
        "clearColor" to DisplayColorVariants.clear,
        "amberColor" to DisplayColorVariants.single(0xFFFFBF00.toInt()),
        "azureColor" to DisplayColorVariants.single(0xFF007FFF.toInt()),
        "blueColor" to DisplayColorVariants.single(0xFF0000FF.toInt()),
        "blackColor" to DisplayColorVariants.single(0xFF000000.toInt()),
        "cadmiumColor" to DisplayColorVariants.single(0xFFE30022.toInt()),
        "celadonColor" to DisplayColorVariants.single(0xFFACE1AF.toInt()),
        "cyanColor" to DisplayColorVariants.single(0xFF00FFFF.toInt()),
        "greenColor" to DisplayColorVariants.single(0xFF00FF00.toInt()),
        "indigoColor" to DisplayColorVariants.single(0xFF4B0082.toInt()),
        "lavenderColor" to DisplayColorVariants.single(0xFFF4BBFF.toInt()),
        "limeColor" to DisplayColorVariants.single(0xFFBFFF00.toInt()),
        "magentaColor" to DisplayColorVariants.single(0xFFFF00FF.toInt()),
        "orangeColor" to DisplayColorVariants.single(0xFFFFA500.toInt()),
        "pinkColor" to DisplayColorVariants.single(0xFFFFC0CB.toInt()),
        "redColor" to DisplayColorVariants.single(0xFFFF0000.toInt()),
        "violetColor" to DisplayColorVariants.single(0xFFEE82EE.toInt()),
        "whiteColor" to DisplayColorVariants.single(0xFFFFFFFF.toInt()),
        "yellowColor" to DisplayColorVariants.single(0xFFFFFF00.toInt()),
        "false" to false,
        "true" to true,
        "platform" to "Android",
        "version" to 2025030250,
        "dateFormat" to DateFormat,
        "filter" to Filter,
        "if" to If,
        "lastWhere" to LastWhere,
        "optMap" to OptMap,
        "areSameDay" to object: AnyFunc
        {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any
            {
                // The count is checked before any cast, so a call with the wrong number of
                // arguments reports BadNumberOfArguments rather than an index or conversion error.
                if (args.size != 2) { throw RunError.BadNumberOfArguments(2, args.size) }
                // Unlike the one-argument functions below, a null here is not passed through. `as?
                // Date` yields null, and the elvis throws ParameterConversionFailure for index 0
                // or 1.
                val v0 = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], (Date::class).toString())
                val v1 = args[1] as? Date ?: throw RunError.ParameterConversionFailure(1, args[1], (Date::class).toString())
                return areSameDay(v0, v1)
            }
        },
        "ceil" to wrapDoubleDoubleFunc1(::ceil),
        "color" to colorSingleFunc,
        "colorLightDark" to colorLightDarkFunc,
        "colorWithAlpha" to colorWithAlphaFunc,
        "double" to object: AnyFunc
        {
            // The return type is nullable because a null argument is passed back as null instead
            // of raising an error.
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any?
            {
                if (args.size != 1) { throw RunError.BadNumberOfArguments(1, args.size) }
                if (args[0] == null) { return null }
                return args[0]?.let { asDouble(it) }?.toDouble() ?: throw RunError.ParameterConversionFailure(0, args[0], (Double::class).toString())
            }
        },
        "floor" to wrapDoubleDoubleFunc1(::floor),
        "font" to object: AnyFunc
        {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any?
            {
                // Both the count check and the null pass-through run before the type test, so
                // `font(nil)` returns null rather than failing.
                if (args.size != 1) { throw RunError.BadNumberOfArguments(1, args.size) }
                // Values are opaque (unparsed) strings
                if (args[0] == null) { return null }
                // A non-null value that is not a String fails. For example, the number 12 raises
                // ParameterConversionFailure and is never converted to text.
                return args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], (String::class).toString())
            }
        },
        "getAttr" to getAttrFunc,
        "int" to object: AnyFunc
        {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any?
            {
                if (args.size != 1) { throw RunError.BadNumberOfArguments(1, args.size) }
                // A nil input yields nil, so the error below is reached only for non-null values
                // that numberAsInt cannot convert.
                if (args[0] == null) { return null }
                // A null from numberAsInt means the value is not convertible. Any other result is
                // narrowed with toInt().
                return numberAsInt(args[0])?.toInt() ?: throw RunError.ParameterConversionFailure(0, args[0], (Int::class).toString())
            }
        },
        "isEmpty" to isEmptyFunc,
        "isEven" to wrapIntBoolFunc1({ v -> v % 2 == 0 }),
        "isNil" to isNilFunc,
        "isOdd" to wrapIntBoolFunc1({ v -> v % 2 != 0 }),
        "isSameYear" to object: AnyFunc
        {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any?
            {
                // This takes a single date; the other side of the comparison is decided inside
                // isSameYear.
                if (args.size != 1) { throw RunError.BadNumberOfArguments(1, args.size) }
                if (args[0] == null) { return null }
                // Only a Date instance is accepted here; other non-null values raise
                // ParameterConversionFailure at index 0.
                val date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], (Date::class).toString())
                return isSameYear(date)
            }
        },
        "isSignedIn" to environment.isSignedIn,
        "isToday" to object: AnyFunc
        {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any?
            {
                // This follows the same pattern as isSameYear: the count is checked first, then
                // null is passed through, and only a Date is accepted.
                if (args.size != 1) { throw RunError.BadNumberOfArguments(1, args.size) }
                if (args[0] == null) { return null }
                val date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], (Date::class).toString())
                return isToday(date)
            }
        },
        "length" to lengthFunc,
        "lowercase" to wrapStringStringFunc1({ v -> v.lowercase(environment.locale) }),
        "max" to wrapDoubleDoubleDoubleFunc2(::max),
        "min" to wrapDoubleDoubleDoubleFunc2(::min),
        "not" to object: AnyFunc
        {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any?
            {
                // The argument count is checked before the null test, so `not()` with no arguments
                // is an error, while `not(nil)` returns null.
                if (args.size != 1) { throw RunError.BadNumberOfArguments(1, args.size) }
                if (args[0] == null) { return null }
                // Only a real Boolean is negated. Values such as 0 or the string "false" are not
                // treated as falsy and raise ParameterConversionFailure.
                return !(args[0] as? Boolean ?: throw RunError.ParameterConversionFailure(0, args[0], (Boolean::class).toString()))
            }
        },
        "round" to roundFunc,
        "textAlignment" to textAlignmentFunc,
        "uppercase" to wrapStringStringFunc1({ v -> v.uppercase(environment.locale) }),
        "url" to object: AnyFunc
        {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any?
            {
                // As with font, the count is checked first and null is returned as null.
                if (args.size != 1) { throw RunError.BadNumberOfArguments(1, args.size) }
                // Values are opaque (unparsed) strings
                if (args[0] == null) { return null }
                // The string is returned unchanged with no URL parsing or validation, so any
                // String, even an empty one, succeeds.
                return args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], (String::class).toString())
            }
        },
        "zeroPad" to zeroPadFunc,
    )
}
