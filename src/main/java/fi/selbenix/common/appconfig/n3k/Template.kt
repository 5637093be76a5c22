package fi.selbenix.common.appconfig.n3k

/**
 * A macro of the spec: its body sees the call's arguments under the parameter names.
 */
data class Template(
    val parameters: List<String>,
    val body: TemplateBody,
)

/**
 * JSON: `{"expression": …}` or `{"textStyle": {…}}`.
 */
sealed class TemplateBody {
    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()
    data class TextStyle(val textStyleTemplate: TextStyleTemplate) : TemplateBody()
}
