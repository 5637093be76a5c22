package fi.selbenix.common.appconfig.n3k

/**
 * Binary operators of the layout expression language; the JSON symbols are read by
 * ExpressionOperatorDeserializer.
 */
enum class ExpressionOperator {
    EQUALS,
    NOT_EQUALS,
    AND,
    OR,
    LT,
    LTE,
    GT,
    GTE,
    ADDITION,
    SUBTRACTION,
    MULTIPLICATION,
    DIVISION,
    NIL_COALESCE,
}
