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

    /**
     * Builds one EventSpec per map that has a non-empty "triggers" list, a non-blank "event"
     * string and a "parameters" map. Entries missing any of these are logged and skipped, so the
     * result can be shorter than the input, or empty.
     */
    static final List<EventSpec> parseEventSpecs(List<? extends Map<?, ?>> list) {
        ArrayList arrayList = new ArrayList();
        for (Map<?, ?> map : list) {
            Object obj = map.get("triggers");
            List list2 = obj != null ? (List) UnsafeCastKt.safeUncheckedCast(obj) : null;
            if (!(list2 instanceof List) || list2.isEmpty()) {
                list2 = null;
            }
            Object obj2 = map.get("event");
            String str = obj2 != null ? (String) UnsafeCastKt.safeUncheckedCast(obj2) : null;
            if (!(str instanceof String) || StringsKt.isBlank(str)) {
                str = null;
            }
            Object obj3 = map.get("parameters");
            Map map2 = obj3 != null ? (Map) UnsafeCastKt.safeUncheckedCast(obj3) : null;
            Triple triple = LetsKt.allLetTuple(list2, str, map2);
            EventSpec eventSpec;
            if (triple == null) {
                // The warning names the whole offending map.
                Log.warn(() -> parseEventSpecsSkippedMessage(map));
                eventSpec = null;
            } else {
                List<String> list3 = (List) triple.component1();
                String str2 = (String) triple.component2();
                Map<String, String> map3 = (Map) triple.component3();
                Object obj4 = map.get("required_privacy_policy_consent_key");
                // The consent key is optional; any value that is not a String becomes null.
                String str3 = (String) (!(obj4 instanceof String) ? null : obj4);
                eventSpec = new EventSpec(list3, str2, map3, str3);
            }
            if (eventSpec != null) {
                arrayList.add(eventSpec);
            }
        }
        return arrayList;
    }

    private static final String parseEventSpecsSkippedMessage(Map<?, ?> map) {
        return "Firebase event spec parsing skipped, missing required fields: " + map;
    }
}
