package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * The spec's templates as macros, by name.
 */
class Templates(spec: LayoutSpecification) {
    val macros: Map<String, Any> = TemplatesKt.makeMacrosDict(listOf(spec.templates))
}
