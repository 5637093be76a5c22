/*
 * Serves two roles. As a Log.LogMessage it supplies its text from a StandaloneApp helper. As a
 * FeatureManager callback it uploads stored error reports once the feature is reported enabled,
 * but only while automatic app-event logging is on and data processing is not restricted. Report
 * files are read, incomplete ones are dropped, the rest are sorted, and at most 1000 are sent
 * under "error_reports".
 */
package fi.selbenix.maggio.library

import com.facebook.FacebookSdk
import com.facebook.UserSettingsManager
import com.facebook.internal.FeatureManager
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.errorreport.ErrorReportData
import com.facebook.internal.instrument.errorreport.`ErrorReportHandler$$ExternalSyntheticLambda0`
import com.facebook.internal.instrument.errorreport.`ErrorReportHandler$$ExternalSyntheticLambda1`
import com.facebook.internal.instrument.errorreport.`ErrorReportHandler$$ExternalSyntheticLambda2`
import fi.selbenix.common.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class `StandaloneApp$$ExternalSyntheticLambda21` : FeatureManager.Callback, Log.LogMessage {
    override fun message(): String {
        return StandaloneApp.`$r8$lambda$vmtXQZuOYUQP1iLPMyd6nbb0_QY`()
    }

    override fun onCompleted(enabled: Boolean) {
        if (enabled) {
            val sdk = FacebookSdk
            if (UserSettingsManager.getAutoLogAppEventsEnabled() && !Utility.isDataProcessingRestricted()) {
                // Collect the stored error reports, keep the valid ones and send them in sorted order
                val instrumentReportDir = InstrumentUtility.getInstrumentReportDir()
                // A missing report directory yields an empty array; nothing is collected, yet
                // sendReports is still called with an empty JSONArray.
                val files: Array<File> = if (instrumentReportDir == null) {
                    arrayOf()
                } else {
                    instrumentReportDir.listFiles(`ErrorReportHandler$$ExternalSyntheticLambda2`())
                }
                val list = ArrayList<ErrorReportData>()
                for (file in files) {
                    val data = ErrorReportData()
                    val name: String = file.name
                    data.filename = name
                    // readFile is given only the file name; a null result leaves the timestamp and
                    // error message unset, so that file is dropped below.
                    val json: JSONObject? = InstrumentUtility.readFile(name)
                    if (json != null) {
                        data.timestamp = json.optLong("timestamp", 0L)
                        data.errorMessage = json.optString("error_message", null)
                    }
                    // A report without error_message is discarded, while a missing timestamp
                    // defaults to 0 and the report still counts.
                    if (data.errorMessage != null && data.timestamp != null) {
                        list.add(data)
                    }
                }
                list.sortWith(`ErrorReportHandler$$ExternalSyntheticLambda0`())
                val array = JSONArray()
                var i = 0
                // Caps the upload at 1000 entries. With 1500 valid reports, only the first 1000
                // after sorting are put in the array, but the completion callback receives the
                // full list.
                while (i < list.size && i < 1000) {
                    array.put(list[i])
                    i++
                }
                InstrumentUtility.sendReports("error_reports", array, `ErrorReportHandler$$ExternalSyntheticLambda1`(list))
            }
        }
    }
}
