/*
 * One query parameter, where a null value means the parameter had no '=' part.
 */
package fi.selbenix.common.extensions

data class QueryKeyValuePair(val key: String, val value: String?)
