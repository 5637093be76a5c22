/*
 * Holds an issue's content links and crossword page model, either possibly absent.
 */
package fi.selbenix.editions.reader.model

import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel

data class ContentData(val links: ArrayList<ContentDataLink>?, val crosswords: CrosswordsPageModel?)
