package fi.selbenix.common

import fi.selbenix.common.interfaces.Clock
import java.util.Date

/** The device's own clock. */
class NormalClock : Clock {
    override val currentDate: Date
        get() = Date()
}
