package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

/** Where the app keeps its downloaded content: internal storage or a removable SD card. */
enum class StorageOption(private val value: Int) {
    INTERNAL(0),
    EXTERNAL(1);

    fun integerValue(): Int = value

    companion object {
        /** Unknown values fall back to INTERNAL. */
        @JvmStatic
        fun enumValue(value: Int): StorageOption = entries.firstOrNull { it.value == value } ?: INTERNAL

        @JvmStatic
        fun availableStorageOptions(context: Context): Array<StorageOption> =
            if (sdCardFilesDir(context) != null) arrayOf(INTERNAL, EXTERNAL) else arrayOf(INTERNAL)

        /** The app's files directory on a mounted removable volume, or null when there is none. */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? =
            context.getExternalFilesDirs(null).drop(1).firstOrNull { dir ->
                dir != null &&
                    Environment.isExternalStorageRemovable(dir) &&
                    Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED
            }
    }
}
