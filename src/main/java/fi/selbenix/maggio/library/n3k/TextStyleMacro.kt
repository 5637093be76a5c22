/*
 * Turns a text style template into a DisplayTextStyle. It binds the macro's arguments to the
 * template's parameter names and evaluates template expressions in that extended context. Each
 * field comes from the template first and from an optional base style second, and IncompleteValue
 * is thrown when a required field is in neither. Family, weight, style and size are resolved first
 * because they are needed to look up the font descriptor and its metrics. Colour, alignment and
 * the optional spacing fields are resolved after that.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate

private data class TextStyleMacro(
    val template: TextStyleTemplate,
    val templateParams: List<String>
) : Macro {
    /**
     * Returns null only when the selected template field is absent, so the caller can fall back to
     * the base style. A field that evaluates to null throws MissingValue. A value that convert
     * rejects throws BadExpressionType, naming typeName and the value's actual class.
     */
    private fun <T> readTemplate(
        evaluator: (ExpressionTreeNode) -> Any?,
        select: (TextStyleTemplate) -> ExpressionTreeNode?,
        convert: (x: Any) -> T?, typeName: String
    ): T? {
        val expr = select(this.template) ?: return null
        val value = evaluator(expr) ?: throw EvaluationError.MissingValue(expr)
        return convert(value) ?: throw EvaluationError.BadExpressionType(
            expr,
            typeName,
            value.javaClass.kotlin.toString()
        )
    }

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any {
        fun badType(node: ExpressionTreeNode, expectedType: Any, actualType: String): Nothing {
            throw EvaluationError.BadExpressionType(node, expectedType.toString(), actualType)
        }

        fun incomplete(field: String): Nothing {
            throw EvaluationError.IncompleteValue(TextStyleTemplate::class, field)
        }

        // Arguments are evaluated in the caller's context, before any parameter names are bound.
        val argValues = args.map { evaluate(it, context) }
        // zip pairs parameters with arguments by position and stops at the shorter list. For
        // example, parameters [a, b] with three arguments bind only a and b.
        val keyValues = this.templateParams.zip(argValues).toMap()

        val innerContext =
            context.withOverlayNamespace(MapNamespace(map = keyValues))

        // Shared by readTemplate so that family, weight and style see the bound parameters.
        val evaluator: (ExpressionTreeNode) -> Any? = { evaluate(it, innerContext) }

        // Extend our context with a namespace containing all known text alignments
        val nsAlignmentsContext =
            innerContext.withOverlayNamespace(namespace = TemplatesKt.textAlignmentsNamespace.value as EvaluationNamespace)

        // A base given as a wrapper or as TextStyle.Value is unwrapped to its plain style. With no
        // base, the template itself must supply every required field.
        val base = this.template.base?.let {
            when (val value = evaluate(it, innerContext) ?: throw EvaluationError.MissingValue(it)) {
                is EvaluationNamespaceTextStyleWrapper -> value.textStyle.source
                is TextStyle.Value -> value.value
                else -> badType(it, "TextStyle or wrapper", value.javaClass.kotlin.toString())
            }
        }

        // Only alignment is evaluated with the extra alignments namespace, so names of known
        // alignments resolve here but not in other fields.
        val templateAlignment = this.template.alignment?.let {
            val value = evaluate(it, nsAlignmentsContext) ?: throw EvaluationError.MissingValue(it)
            value as? TextAlignment
                ?: badType(
                    node = it,
                    expectedType = "TextAlignment",
                    actualType = value.javaClass.kotlin.toString()
                )
        } ?: base?.alignment ?: incomplete("alignment")


        // The base's size is also an expression, evaluated in the inner context. The result
        // becomes the scale factor for the font lookup.
        val templateSize = this.template.size?.let {
            evaluate(it, innerContext)?.forceAsDouble()
                ?: throw EvaluationError.MissingValue(it)
        }
            ?: base?.size?.let {
                evaluate(it, innerContext)?.forceAsDouble()
                    ?: throw EvaluationError.MissingValue(it)
            }
            ?: incomplete("size")

        val family = readTemplate(
            evaluator = evaluator,
            select = { template -> template.family },
            convert = { it as? String },
            typeName = String::class.toString()
        ) ?: base?.family ?: incomplete("family")
        val weight = readTemplate(
            evaluator = evaluator,
            select = { template -> template.weight },
            convert = { it as? Int },
            typeName = Int::class.toString()
        ) ?: base?.weight ?: incomplete("weight")
        val style = readTemplate(
            evaluator = evaluator,
            select = { template -> template.style },
            convert = { it as? FontStyle },
            typeName = FontStyle::class.toString()
        ) ?: base?.style ?: incomplete("style")

        // A combination of family, weight and style that the font registry cannot supply throws
        // FontNotFound.
        val font = context.fonts.fontDescriptor(
            family = family,
            weight = weight,
            style = style,
            scaleFactor = templateSize
        ) ?: throw EvaluationError.FontNotFound(
            family = family,
            weight = weight,
            style = style
        )

        val fontMetrics = context.typefaceMetrics.metricsForFontDescriptor(font)

        return DisplayTextStyle(
            source = base,
            color = this.template.color?.let { template ->
                val evaluated = evaluate(template, innerContext) ?: throw EvaluationError.MissingValue(template)
                // Spec ColorVariants are converted with specColors, while an already-built
                // DisplayColorVariants is used as it is.
                evaluated.let { it as? ColorVariants }?.let { DisplayColorVariants.specColors(it) }
                    ?: (evaluated as? DisplayColorVariants)
                    ?: badType(
                        node = template,
                        expectedType = "ColorVariants or DisplayColorStyle",
                        actualType = evaluated.javaClass.kotlin.toString()
                    )
            }
                ?: base?.color?.let {
                    // A base colour is either literal variants or a reference. A reference is
                    // looked up in the outer context's namespace, and a non-matching value there
                    // leads to incomplete("color").
                    it.asValue?.let {
                        DisplayColorVariants.specColors(it.variants)
                    } ?: it.asRef?.let { ref ->
                        val value = context.namespace.value(ref.reference)
                        value as? DisplayColorVariants
                    }
                }
                ?: incomplete("color"),
            alignment = templateAlignment,
            font = MeasuredFontDescriptor(fontDescriptor = font, metrics = fontMetrics),
            extraHeight = this.template.extraHeight ?: base?.extraHeight,
            letterSpacing = this.template.letterSpacing ?: base?.letterSpacing,
            lineHeightMultiplier = this.template.lineHeightMultiplier ?: (base?.lineHeightMultiplier ?: null),
            lineSpacing = this.template.lineSpacing ?: base?.lineSpacing
        )
    }

}
