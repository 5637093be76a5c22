package fi.selbenix.ads

import java.io.File

interface AdManagerInternal {
    /** The identifiers of the ads stored under the container directory. */
    fun getAdIdentifiers(directory: File): List<String>
}
