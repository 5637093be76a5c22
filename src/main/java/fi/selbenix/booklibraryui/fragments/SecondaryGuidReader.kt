/*
 * Reads the Guid stored under "secondaryguid" in a Bundle. It returns null when that key is
 * absent.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import fi.selbenix.common.Guid

object SecondaryGuidReader {
    @JvmStatic
    fun read(bundle: Bundle): Guid? = bundle.getParcelable("secondaryguid", Guid::class.java)
}
