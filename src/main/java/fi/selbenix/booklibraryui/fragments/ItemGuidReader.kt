/*
 * Reads the Guid stored under "itemguid" in a Bundle. It returns null when that key is absent.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import fi.selbenix.common.Guid

object ItemGuidReader {
    @JvmStatic
    fun read(bundle: Bundle): Guid? =
        bundle.getParcelable("itemguid", Guid::class.java)
}
