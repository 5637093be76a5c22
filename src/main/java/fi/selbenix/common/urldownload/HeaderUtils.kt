package fi.selbenix.common.urldownload

object HeaderUtils {
    /** One value per header name; repeated headers are joined with ", " as HTTP allows. */
    @JvmStatic
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> =
        headers.mapValues { (_, values) -> values.joinToString(", ") }

    /** Header names and values must be printable ASCII; anything else becomes '?'. */
    @JvmStatic
    fun lossyConvertToAscii(value: String): String =
        buildString(value.length) {
            for (char in value) {
                append(if (char.code in 0x20..0x7e || char == '\t') char else '?')
            }
        }
}
