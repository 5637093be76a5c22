/*
 * Supplies a log message on demand, with the body chosen by $r8$classId. Id 0 passes the map in
 * f$0 to FirebaseAnalyticsEventLoggerKt to build its skipped-event-spec text, so that text is
 * built only when message() is called.
 */
package fi.selbenix.firebaseanalytics;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.AlertDescription;

import java.util.Map;

public final class FirebaseAnalyticsEventLoggerKt$$ExternalSyntheticLambda0 implements Log.LogMessage {
    public final int $r8$classId;
    public final Object f$0;

    @Override // fi.selbenix.common.Log.LogMessage
    public final String message() {
        switch (this.$r8$classId) {
            case 0:
                return FirebaseAnalyticsEventLoggerKt.access$parseEventSpecsSkippedMessage((Map) this.f$0);
            default:
                return ((AlertDescription.NagType.Companion) null).$r8$lambda$YzPFV2QtRaB6P58s_MG7zMYOyvk((String) this.f$0);
        }
    }

    public FirebaseAnalyticsEventLoggerKt$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }
}
