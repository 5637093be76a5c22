/*
 * Exposes a BlueConic profile to expression evaluation: setProfileValueOnTap resolves to a
 * function taking key and value strings, and other names resolve to null. create returns null when
 * BlueConic analytics is unavailable, and otherwise builds the profile from the activity.
 */
package fi.selbenix.maggio.library.n3k

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicProfile
import fi.selbenix.maggio.library.Dependencies

class SDKBlueConic(private val blueConicProfile: BlueConicProfile) : EvaluationNamespace {
    /**
     * The profile is written only when the returned TapAction runs, not when the function is
     * called.
     */
    private fun setProfileValueLazy(key: String, value: String) = TapAction {
        blueConicProfile.setProfileValue(key, value)
    }

    override operator fun get(name: String): Any? {
        return when (name) {
            "setProfileValueOnTap" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    // The count is checked before the types, and a non-string argument fails with
                    // its zero-based index.
                    if (args.size != 2) {
                        throw RunError.BadNumberOfArguments(2, args.size)
                    }
                    val key = args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    val value = args[1] as? String ?: throw RunError.ParameterConversionFailure(1, args[1], String::class.toString())
                    return setProfileValueLazy(key, value)
                }
            }
            else -> null
        }
    }

    companion object {
        private fun isAvailable() = Dependencies.INSTANCE.getHasBlueConicAnalytics()

        fun create(activity: Activity): SDKBlueConic? {
            if (!isAvailable()) {
                return null
            }

            val blueConicProfile = BlueConicProfile.create(activity)
            return SDKBlueConic(blueConicProfile = blueConicProfile)
        }
    }
}
