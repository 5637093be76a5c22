/*
 * Audio position in the JSON form with snake_case keys, converted both ways to Position:
 * trackIndex maps to fileIndex and trackTime to positionInFile.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.audiobooks.Position

data class AudioPosition(
    @SerializedName("track_index")
    val trackIndex: Int,
    @SerializedName("track_time")
    val trackTime: Long,
    val progress: Double,
) {
    /**
     * Builds a new Position on every read, and progress passes through unchanged.
     */
    val position: Position
        get() = Position(
            trackIndex,
            trackTime,
            progress,
        )


    companion object {
        fun fromPosition(position: Position): AudioPosition =
            AudioPosition(
                position.fileIndex,
                position.positionInFile,
                position.progress,
            )
    }
}
