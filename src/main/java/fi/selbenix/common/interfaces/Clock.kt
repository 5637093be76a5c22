/*
 * Supplies the current date as a property that implementations decide.
 */
package fi.selbenix.common.interfaces

import java.util.Date

interface Clock {
    val currentDate: Date
}
