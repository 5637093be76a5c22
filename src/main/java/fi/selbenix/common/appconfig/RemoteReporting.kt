/*
 * Decides, for one reporting event, whether its report is enabled or disabled. A configuration
 * applies only when its services contain the event's service or "*". Its rules are then tried in
 * order, and each matching rule asks its nested rules before falling back to its own action. At
 * every level the first non-null action wins.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.safeUncheckedCast
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteReporting(
    @SerializedName("services")
    val services: Collection<String>,
    @SerializedName("filter_rules")
    @SerialName("filter_rules")
    @JsonAdapter(RuleDeserializer::class)
    val filterRules: List<Rule>,
) {

    @Serializable(with = ActionSerializer::class)
    sealed class Action {
        data object Enable : Action()
        data object Disable : Action()
    }

    @Serializable(with = MatcherSerializer::class)
    sealed class Matcher {
        data object None : Matcher()
        data object All : Matcher()

        data class ContextKey(val key: String) : Matcher()

        data class ContextKeyValue(val key: String, val value: String) : Matcher()

        data class MessagePrefix(val messagePrefix: String) : Matcher()

        /**
         * A context matcher is false when the context is null or the cast gives null. A key whose
         * value differs, or is missing, never equals the non-null value.
         */
        fun matches(event: RemoteReportingEvent): Boolean {
            return when (this) {
                None -> false
                All -> true
                is ContextKey -> event.context?.safeUncheckedCast<Map<String, String>>()?.containsKey(key) == true
                is ContextKeyValue -> event.context?.safeUncheckedCast<Map<String, String>>()?.get(key) == value
                is MessagePrefix -> event.message.startsWith(messagePrefix)
            }
        }
    }

    @Serializable
    data class Rule(
        val action: Action,
        val matcher: Matcher?,
        @SerialName("filter_rules")
        val filterRules: List<Rule> = emptyList(),
    ) {

        fun action(event: RemoteReportingEvent): Action? {
            // A null matcher never matches, so that rule gives no decision. For example, Disable
            // with All and a nested Enable rule for prefix "net": "net down" gives Enable, while
            // "disk full" falls back to Disable.
            if (matcher?.matches(event) == true) {
                return filterRules.firstNotNullOfOrNull { it.action(event) }
                    ?: return action
            }
            // Null means no decision, which lets the caller try the next rule.
            return null
        }
    }

    fun action(event: RemoteReportingEvent): Action? {
        if (services.contains("*") || services.contains(event.service)) {
            return filterRules.firstNotNullOfOrNull { it.action(event) }
        }
        return null
    }
}

/**
 * Whether a report may be sent: the first configuration that decides (Enable or Disable) for the
 * event wins; with no configuration or no decision the report is sent.
 */
fun shouldAcceptRemoteReportingEvent(
    configurations: Collection<RemoteReporting>?,
    service: String,
    message: String,
    context: Any?,
): Boolean {
    val event = RemoteReportingEvent(service, message, context)
    // Only Disable rejects the event. Null configurations, or no decision at all, give null, so
    // the report is accepted.
    return configurations?.firstNotNullOfOrNull { it.action(event) } != RemoteReporting.Action.Disable
}
