/*
 * Turns a list of raw maps into EventSpec objects and keeps the input order. Each map needs a
 * non-empty "triggers" list, a non-blank "event" string and a "parameters" map. A map lacking any
 * of them is logged as a warning and dropped, while "required_privacy_policy_consent_key" is
 * optional. The access$ method lets the lambda class reach the private message builder.
 */
package fi.selbenix.firebaseanalytics;

import fi.selbenix.common.Log;
import fi.selbenix.common.UnsafeCastKt;
import fi.selbenix.common.utils.LetsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Triple;
import kotlin.text.StringsKt;

public final class FirebaseAnalyticsEventLoggerKt {
    public static final String access$parseEventSpecsSkippedMessage(Map map) {
        return parseEventSpecsSkippedMessage(map);
    }

    static final List<EventSpec> parseEventSpecs(List<? extends Map<?, ?>> list) {
        ArrayList specs = new ArrayList();
        for (Map<?, ?> map : list) {
            Object triggersValue = map.get("triggers");
            List triggers = triggersValue != null ? (List) UnsafeCastKt.safeUncheckedCast(triggersValue) : null;
            // A null, non-List or empty triggers value all count as missing.
            if (!(triggers instanceof List) || triggers.isEmpty()) {
                triggers = null;
            }
            Object eventValue = map.get("event");
            String event = eventValue != null ? (String) UnsafeCastKt.safeUncheckedCast(eventValue) : null;
            // A blank name such as "  " counts as missing, the same as a null one.
            if (!(event instanceof String) || StringsKt.isBlank(event)) {
                event = null;
            }
            Object parametersValue = map.get("parameters");
            Map parameters = parametersValue != null ? (Map) UnsafeCastKt.safeUncheckedCast(parametersValue) : null;
            Triple triple = LetsKt.allLetTuple(triggers, event, parameters);
            EventSpec eventSpec;
            // The code treats a null triple as a missing required field: this map is warned about
            // and skipped, while the rest of the list is still parsed.
            if (triple == null) {
                Log.warn(() -> parseEventSpecsSkippedMessage(map));
                eventSpec = null;
            } else {
                List<String> triggerList = (List) triple.component1();
                String eventName = (String) triple.component2();
                Map<String, String> parameterMap = (Map) triple.component3();
                Object consentValue = map.get("required_privacy_policy_consent_key");
                // A consent key that is absent or not a String becomes null instead of rejecting
                // the spec.
                String consentKey = (String) (!(consentValue instanceof String) ? null : consentValue);
                eventSpec = new EventSpec(triggerList, eventName, parameterMap, consentKey);
            }
            if (eventSpec != null) {
                specs.add(eventSpec);
            }
        }
        return specs;
    }

    private static final String parseEventSpecsSkippedMessage(Map<?, ?> map) {
        return "Firebase event spec parsing skipped, missing required fields: " + map;
    }
}
