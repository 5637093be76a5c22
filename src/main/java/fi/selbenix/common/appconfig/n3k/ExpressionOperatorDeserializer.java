/*
 * Gson deserializer that maps an operator symbol written as a JSON string, such as "<=" or "??",
 * to the matching ExpressionOperator constant by exact string comparison. Null or non-primitive
 * input and any unknown symbol throw JsonParseException, so a bad operator stops parsing instead
 * of yielding null.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionOperatorDeserializer implements JsonDeserializer<ExpressionOperator> {
    @Override
    public ExpressionOperator deserialize(JsonElement jsonElement,
        Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        if(jsonElement == null) {
            throw new JsonParseException("Can't parse null");
        }
        // A JSON null arrives as a JsonNull, not a primitive, so it fails here rather than at the
        // null check above.
        if(!jsonElement.isJsonPrimitive()) {
            throw new JsonParseException("Operator must be a primitive");
        }
        // Numbers and booleans are primitives too; their string form, such as "5" or "true",
        // matches no symbol and falls through to the final throw.
        String operatorString = jsonElement.getAsJsonPrimitive().getAsString();
        if("==".equals(operatorString)) {
            return ExpressionOperator.EQUALS;
        }
        if("!=".equals(operatorString)) {
            return ExpressionOperator.NOT_EQUALS;
        }
        if("&&".equals(operatorString)) {
            return ExpressionOperator.AND;
        }
        if("||".equals(operatorString)) {
            return ExpressionOperator.OR;
        }
        if("<".equals(operatorString)) {
            return ExpressionOperator.LT;
        }
        if("<=".equals(operatorString)) {
            return ExpressionOperator.LTE;
        }
        if(">".equals(operatorString)) {
            return ExpressionOperator.GT;
        }
        if(">=".equals(operatorString)) {
            return ExpressionOperator.GTE;
        }
        if("+".equals(operatorString)) {
            return ExpressionOperator.ADDITION;
        }
        if("-".equals(operatorString)) {
            return ExpressionOperator.SUBTRACTION;
        }
        if("*".equals(operatorString)) {
            return ExpressionOperator.MULTIPLICATION;
        }
        if("/".equals(operatorString)) {
            return ExpressionOperator.DIVISION;
        }
        if("??".equals(operatorString)) {
            return ExpressionOperator.NIL_COALESCE;
        }
        // Matching is exact, so " == " with spaces or "===" is rejected.
        throw new JsonParseException("Unrecognized operator string '" + operatorString + "'");
    }
}
