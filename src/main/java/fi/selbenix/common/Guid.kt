/*
 * Wraps an identifier string as a value type that can be compared, hashed, put in Android parcels,
 * Java-serialized and, through GuidSerializer, handled by kotlinx.serialization. Public creation
 * goes through newGuid, which rejects null, empty or overlong text and stores the rest lowercased
 * and NFKD-normalized. Equality and hashing use that stored string, so inputs that differ only in
 * case give equal Guids. The parcel creator rebuilds an instance from the already-normalized
 * parcelled string without checking it again.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

@kotlinx.serialization.Serializable(with = GuidSerializer::class)
class Guid : Parcelable, Serializable {
    private val string: String

    private constructor(string: String) {
        this.string = string
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is Guid) {
            return false
        }

        return if (string == other.string) {
            true
        } else false
    }

    /**
     * Parses the stored text on every access; text not in UUID form is logged and gives null, so a
     * valid Guid need not be a UUID.
     */
    val uuid: UUID?
        get() {
            try {
                return UUID.fromString(string)
            } catch (e: Throwable) {
                Log.warn(e)
                return null
            }
        }

    override fun hashCode(): Int {
        return string.hashCode()
    }

    override fun toString(): String {
        return string
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.string)
    }

    companion object {
        private fun isValidGuidString(string: String?): Boolean {
            // For example, an empty string fails, a 999-character string passes and a
            // 1000-character string fails.
            return string != null && string.isNotEmpty() && string.length < 1000
        }

        private fun normalizedString(string: String): String {
            // Locale.ROOT keeps the lowercasing independent of the device locale.
            return Normalizer.normalize(string.lowercase(Locale.ROOT), Normalizer.Form.NFKD)
        }

        @JvmStatic
        fun newGuid(string: String): Guid? {
            if (!isValidGuidString(string)) {
                return null
            }

            return Guid(normalizedString(string))
        }

        @JvmField val CREATOR: Parcelable.Creator<Guid> = object : Parcelable.Creator<Guid> {
            override fun createFromParcel(source: Parcel): Guid {
                // The !! throws if the parcel holds a null string at this position.
                return Guid(source.readString()!!)
            }

            override fun newArray(size: Int): Array<Guid?> {
                return arrayOfNulls(size)
            }
        }
    }
}
