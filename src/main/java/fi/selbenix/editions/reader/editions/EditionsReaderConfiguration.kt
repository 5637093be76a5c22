/*
 * Holds the reader switches for reader use, crossword settings and dynamic ads.
 */
package fi.selbenix.editions.reader.editions

data class EditionsReaderConfiguration(val useEditionsReader: Boolean, val crosswordsConfig: CrosswordsConfig, val useDynamicAds: Boolean)
