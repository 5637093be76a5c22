/*
 * Renders a template string with the Mustache library against a map of variables and returns the
 * text. Before rendering, it adds three section lambdas to the context, which hash the inner text,
 * pick the first alternative that is not "null", or replace empty output with "[]". In safe mode,
 * lookups go through JsonificatorContext, and missing variables render as "null". Any exception is
 * logged and gives null.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Escapers
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.StringWriter
import java.io.Writer

/**
 * Class responsible for rendering Analytics HTTP Events.
 *
 * This renderer allows to use
 * - "sha256" lambda to hash the value with sha256
 * - "firstNonNull" lambda to find what is the first non-null value throughout the supplied values
 * - "jsonArray" lambda to replace a "null" or empty output with the default value "[]".
 */
object HttpEventMustacheBodyRenderer {
    private fun renderSha256(fragment: Template.Fragment?, out: Writer?) {
        if (fragment != null && out != null) {
            out.write(Helpers.sha256Hash(fragment.execute()))
        }
    }

    private fun renderFirstNonNull(fragment: Template.Fragment?, out: Writer?) {
        if (fragment != null && out != null) {
            // Options are split on "||", so "null||abc||def" writes "abc". Only the exact text
            // "null" is skipped, so an empty option is still written.
            val options = fragment.execute().split("||")
            for (option in options) {
                if (option != "null") {
                    out.write(option)
                    return
                }
            }
            // This point is reached only when every option was "null".
            out.write("null")
        }
    }

    private fun renderJsonArray(fragment: Template.Fragment?, out: Writer?) {
        if (fragment != null && out != null) {
            val json = fragment.execute()
            // Both an empty render and a literal "null" become "[]".
            if (json != "null" && json != "") {
                out.write(json)
            } else {
                out.write("[]")
            }
        }
    }

    /**
     * Returns null if the template or the variables are null, or if compiling or executing throws.
     */
    fun renderTemplate(template: String?, variables: Map<String, Any>?, safe: Boolean = false): String? {
        if (variables == null || template == null) {
            return null
        }

        return try {
            // Working on a copy keeps the lambdas out of the caller's map. A caller variable named
            // like a lambda is overwritten.
            val context = variables.toMutableMap()
            context["sha256"] = Mustache.Lambda { fragment, out -> renderSha256(fragment, out) }
            context["firstNonNull"] = Mustache.Lambda { fragment, out -> renderFirstNonNull(fragment, out) }
            context["jsonArray"] = Mustache.Lambda { fragment, out -> renderJsonArray(fragment, out) }

            val filteredContext = if (safe) JsonificatorContext(context) else context
            val templateDefault = if (safe) "null" else ""
            // Escaping is turned off, so values are written verbatim.
            val commands = Mustache.compiler()
                .defaultValue(templateDefault)
                .withEscaper(Escapers.NONE)
            val compiledTemplate = commands.compile(template)
            val writer = StringWriter()
            compiledTemplate.execute(filteredContext, writer)
            writer.toString()
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
