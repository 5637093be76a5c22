/*
 * Editions settings; storage location defaults to the internal option.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption

data class EditionsConfiguration(val storageLocation: StorageOption = StorageOption.INTERNAL)
