/*
 * Gives direct access to the BlueConic profile: reading its id, reading one value of a property
 * and writing a property. create obtains the client from BlueConicClientFactory for an activity,
 * and every method casts it to BlueConicClientImpl.
 */
package fi.selbenix.blueconicanalytics

import android.app.Activity

import com.blueconic.BlueConicClient
import com.blueconic.BlueConicClientFactory
import com.blueconic.impl.BlueConicClientImpl

class BlueConicProfile(private val blueConicClient: BlueConicClient) : BlueConicAccess {
    companion object {
        fun create(activity: Activity): BlueConicProfile {
            val blueConicClient = BlueConicClientFactory.getInstance(activity)

            return BlueConicProfile(blueConicClient = blueConicClient)
        }
    }

    override fun getProfileId() : String {
        val impl = blueConicClient as BlueConicClientImpl
        return impl.profileId
    }

    /**
     * Returns only the first of the property's values, copied into a list so it can be indexed, or
     * null when there are none.
     */
    override fun getProfileValue(key: String) : String? {
        val impl = blueConicClient as BlueConicClientImpl
        return synchronized(impl) {
            val values: Collection<String>? = impl.getProfileValues(key)
            if (values == null || values.isEmpty()) {
                return@synchronized null
            }
            val valueList = ArrayList(values)
            valueList.get(0)
        }
    }

    override fun setProfileValue(key: String, value: String) {
        val impl = blueConicClient as BlueConicClientImpl
        impl.setProfileValue(key, value)
    }
}
