/*
 * Tracks which articles are saved and exposes "contains" and "toggle" to expression evaluation.
 * contains reads the observable's current set, while the expression-side toggle only builds a
 * Toggle value; toggleSaved then passes that value's publisherId to the callback.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

public class SavedArticles(
    public val currentArticles: CurrentValueObservable<Set<String>>,
    private val toggle: (publisherId: String) -> Unit,
) : EvaluationNamespace {
    public val name: String = "savedArticles"

    /**
     * Pairs a fresh, empty BehaviorSubject with a callback that does nothing.
     */
    public constructor() : this(
        currentArticles = CurrentValueObservable(BehaviorSubject.create()),
        toggle = { _ -> },
    )

    /**
     * A null current value gives false, just as an absent id does.
     */
    public fun contains(publisherId: String): Boolean =
        currentArticles.value?.contains(publisherId) ?: false

    public fun toggleSaved(value: Toggle) {
        toggle(value.publisherId)
    }

    public data class Toggle(
        public var publisherId: String,
    )

    /**
     * Both functions throw BadNumberOfArguments unless they get exactly one argument. A null
     * argument returns null, and a non-String throws ParameterConversionFailure for index 0. Any
     * other name gives null.
     */
    override fun get(name: String): Any? = when (name) {
        "contains" -> object : AnyFunc {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                if (args[0] == null) {
                    return null
                }
                val publisherId = args[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                return this@SavedArticles.contains(publisherId)
            }
        }
        "toggle" -> object : AnyFunc {
            @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                if (args[0] == null) {
                    return null
                }
                val publisherId = args[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                // The callback is not run here; toggleSaved does that.
                return Toggle(publisherId)
            }
        }
        else -> null
    }
}
