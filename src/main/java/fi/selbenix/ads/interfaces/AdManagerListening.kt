/*
 * Lets callers register persistent ad manager listeners and add or remove slot listeners.
 */
package fi.selbenix.ads.interfaces

import fi.selbenix.ads.AdManager

interface AdManagerListening {
    fun addPersistentListener(listener: AdManager.PersistentListener)
    fun addSlotListener(listener: SlotListener)
    fun removeSlotListener(listener: SlotListener)
}
