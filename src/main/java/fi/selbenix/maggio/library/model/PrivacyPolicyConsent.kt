/*
 * Stores a privacy policy consent choice in SharedPreferences under keys suffixed with the policy
 * version, so a new version number starts with no stored choice. setConsentData writes the IAB, US
 * and GPP strings and the accepted keys, mirrors them to the standard IAB keys, then notifies
 * weakly held listeners. Until Iab, Us and Keys are all stored, the readers answer from the
 * default accepted keys.
 */
package fi.selbenix.maggio.library.model

import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import java.lang.ref.WeakReference

public class PrivacyPolicyConsent(
    private val sharedPreferences: SharedPreferences,
    private val privacyPolicyVersion: Int,
    private val acceptedKeysByDefault: List<String>,
    private val skipConsentModalOnLaunch: Boolean,
) : PrivacyPolicyConsentInterface {
    /**
     * Held through WeakReference so registration does not keep a listener alive; entries whose
     * referent was collected stay in the list and are skipped when notifying.
     */
    private var listeners = mutableListOf<WeakReference<PrivacyPolicyConsentListener>>()

    init {
        // Mirrors whatever is stored for the current version from construction on; with nothing
        // stored the standard keys get empty strings.
        copyConsentsToStandardUserDefaultsKeys()
    }

    private fun versionedKey(baseKey: String): String {
        // Example: base "MaggioPrivacyPolicyConsent-Iab" with version 3 gives
        // "MaggioPrivacyPolicyConsent-Iab-3".
        return "$baseKey-$privacyPolicyVersion"
    }

    override fun addListener(listener: PrivacyPolicyConsentListener) {
        // Matches by identity, so registering the same listener twice is ignored.
        val existing = listeners.find { it.get() === listener }
        if (existing == null) {
            listeners.add(WeakReference(listener))
        }
    }

    public fun getNeedsConsentChoice(): Boolean {
        return needsConsentChoice()
    }

    public fun setConsentData(
        iabString: String,
        usString: String,
        gppString: String,
        gppSid: String,
        acceptedKeys: List<String>,
    ) {
        // Example: ["ads","stats"] is stored as "ads,stats"; an empty list is stored as "", which
        // still counts as a choice received.
        val acceptedKeysJoined = acceptedKeys.joinToString(",")
        // apply() updates the in-memory values at once, so the mirror and listener reads below
        // already see the new data.
        sharedPreferences
            .edit()
            .putString(versionedKey("MaggioPrivacyPolicyConsent-Iab"), iabString)
            .putString(versionedKey("MaggioPrivacyPolicyConsent-Us"), usString)
            .putString(versionedKey("MaggioPrivacyPolicyConsent-GppString"), gppString)
            .putString(versionedKey("MaggioPrivacyPolicyConsent-GppSid"), gppSid)
            .putString(versionedKey("MaggioPrivacyPolicyConsent-Keys"), acceptedKeysJoined)
            .apply()
        copyConsentsToStandardUserDefaultsKeys()
        notifyListeners()
    }

    override fun getIabString(): String {
        return sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Iab"), null) ?: ""
    }

    override fun getUsString(): String {
        return sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Us"), null) ?: ""
    }

    override fun getGppString(): String {
        return sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-GppString"), null) ?: ""
    }

    override fun getGppSid(): String {
        return sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-GppSid"), null) ?: ""
    }

    override fun getAnalyticsPrivacyPolicyConsentString(): String {
        val consentString = sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Keys"), null)
        // With no keys stored no choice counts as made, so hasConsent rests on the defaults:
        // "richie" when they are non-empty, otherwise "".
        return if (consentString == null) {
            if (hasConsent()) {
                "richie"
            } else {
                ""
            }
        } else {
            consentString
        }
    }

    override fun getAcceptedKeys(): List<String> {
        val acceptedKeysJoined = sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Keys"), null)
        // With no keys stored no choice counts as made, so the default keys are returned.
        return if (acceptedKeysJoined == null) {
            if (!getUserMadeAChoice()) {
                acceptedKeysByDefault
            } else {
                if (hasConsent()) {
                    listOf("richie")
                } else {
                    listOf()
                }
            }
        } else {
            // Guards the empty string, which split would turn into [""] instead of an empty list.
            if (acceptedKeysJoined.isEmpty()) {
                listOf()
            } else {
                acceptedKeysJoined.split(",")
            }
        }
    }

    override fun hasPrivacyConsentForKey(key: String): Boolean {
        // Example with "ads,stats" stored after a choice: "stats" is true, "other" is false and
        // "richie" is true because the list is not blank.
        return if (getUserMadeAChoice()) {
            if (key == "richie") {
                hasConsent()
            } else {
                val acceptedKeys = sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Keys"), null)
                acceptedKeys?.split(",")?.contains(key) == true
            }
        } else {
            acceptedKeysByDefault.contains(key)
        }
    }

    private fun consentChoiceReceived(): Boolean {
        // All three of Iab, Us and Keys must be present; the GPP values are not required.
        return sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Iab"), null) != null &&
            sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Us"), null) != null &&
            sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Keys"), null) != null
    }

    private fun getUserMadeAChoice(): Boolean {
        return consentChoiceReceived()
    }

    private fun hasConsent(): Boolean {
        if (getUserMadeAChoice()) {
            val acceptedKeysJoined = sharedPreferences.getString(versionedKey("MaggioPrivacyPolicyConsent-Keys"), null)
            // A blank stored list means the user accepted nothing.
            if (acceptedKeysJoined == null || acceptedKeysJoined.isBlank()) {
                return false
            }
            val acceptedKeys = acceptedKeysJoined.split(",")
            return acceptedKeys.isNotEmpty()
        }
        return acceptedKeysByDefault.isNotEmpty()
    }

    private fun needsConsentChoice(): Boolean {
        // The flag suppresses the prompt whatever is stored.
        if (skipConsentModalOnLaunch) {
            return false
        }
        return !consentChoiceReceived()
    }

    private fun notifyListeners() {
        // Each live listener gets values freshly read from preferences.
        listeners.forEach { listener ->
            listener.get()?.onPrivacyPolicyChanged(getIabString(), getUsString(), getAcceptedKeys())
        }
    }

    // Mirrors the stored consent strings under the standard IAB preference keys read by third-party SDKs.
    private fun copyConsentsToStandardUserDefaultsKeys() {
        // Runs on construction and after every setConsentData; missing values are written as empty
        // strings rather than removed.
        sharedPreferences.edit()
            .putString("IABTCF_TCString", getIabString())
            .putString("IABUSPrivacy_String", getUsString())
            .putString("IABGPP_HDR_GppString", getGppString())
            .putString("IABGPP_GppSID", getGppSid())
            .apply()
    }
}
