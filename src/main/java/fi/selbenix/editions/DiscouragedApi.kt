package fi.selbenix.editions

/**
 * Marks API that hosts should reach through the Richie entry point instead.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.CLASS)
annotation class DiscouragedApi
