/*
 * Turns raw maps into EventSpec objects in input order. It keeps an entry only when the combined
 * triggers, event and parameters values pass allLetTuple. Empty trigger lists and blank event
 * names are nulled first, so they count as missing. Each skipped entry is logged with its whole
 * map.
 */
package fi.selbenix.blueconicanalytics;

import fi.selbenix.common.Log;
import fi.selbenix.common.UnsafeCastKt;
import fi.selbenix.common.utils.LetsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Triple;
import kotlin.text.StringsKt;

public final class BlueConicAnalyticsEventLoggerKt {
    /**
     * Example: {"triggers": [], "event": "view", "parameters": {}} has its triggers nulled, so it
     * is skipped with a warning.
     */
    static final List<EventSpec> parseEventSpecs(List<? extends Map<?, ?>> raw) {
        ArrayList<EventSpec> specs = new ArrayList<>();
        for (Map<?, ?> parsed : raw) {
            // Empty trigger lists count as missing
            Object triggersValue = parsed.get("triggers");
            List triggers = triggersValue != null ? (List) UnsafeCastKt.safeUncheckedCast(triggersValue) : null;
            if (triggers != null && ((Collection) triggers).isEmpty()) {
                triggers = null;
            }

            // Blank event names count as missing
            Object eventValue = parsed.get("event");
            String event = eventValue != null ? (String) UnsafeCastKt.safeUncheckedCast(eventValue) : null;
            if (event != null && StringsKt.isBlank(event)) {
                event = null;
            }

            Object parametersValue = parsed.get("parameters");
            Map parameters = parametersValue != null ? (Map) UnsafeCastKt.safeUncheckedCast(parametersValue) : null;

            Triple lets = LetsKt.allLetTuple(triggers, event, parameters);
            if (lets == null) {
                Log.warn(() -> skippedSpecMessage(parsed));
                continue;
            }

            String consentKey = null;
            Object consentValue = parsed.get("required_privacy_policy_consent_key");
            // Any value that is not a String, such as a number, leaves the consent key null; the
            // spec itself is still kept.
            if (consentValue instanceof String) {
                consentKey = (String) consentValue;
            }
            specs.add(new EventSpec((List) lets.getFirst(), (String) lets.getSecond(), (Map) lets.getThird(), consentKey));
        }
        return specs;
    }

    private static final String skippedSpecMessage(Map parsed) {
        return "Blueconic event spec parsing skipped, missing required fields: " + parsed;
    }
}
