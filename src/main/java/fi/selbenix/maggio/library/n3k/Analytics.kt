/*
 * Exposes analytics to evaluated expressions. Looking up the name sendOnTap yields a one-argument
 * function that turns a string key into a TapAction. That action writes an event with the key
 * through the EventWriter only when it is run.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

class Analytics(
    private val eventWriter: EventWriter
) : EvaluationNamespace {
    /**
     * Nothing is written here. The event is created and written each time the returned action
     * fires.
     */
    private fun sendLazy(key: String): TapAction {
        return TapAction {
            this.eventWriter.write(Event.create(key))
        }
    }

    override operator fun get(name: String): Any? {
        when (name) {
            "sendOnTap" -> return object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }
                    // A null argument yields no action.
                    if (args[0] == null) {
                        return null
                    }
                    val key = args[0] as? String
                        ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    return sendLazy(key)
                }
            }

            else -> {}
        }
        return null
    }
}
