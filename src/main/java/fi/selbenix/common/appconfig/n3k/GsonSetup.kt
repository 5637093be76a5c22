/*
 * Turns the layout spec's JSON into its sealed types. registerTypeAdapters hooks a deserializer
 * for each polymorphic type into a GsonBuilder. Each deserializer picks a subtype from the JSON's
 * shape or keys, then hands plain fields back to Gson through the context. expressionNode is the
 * shared core: text styles, templates, padding and operations all fall back to it, and it recurses
 * through lists and operands. The adapters must be registered before the Gson instance is built,
 * because nested fields of these types reach them only through context.deserialize.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

/**
 * Registers the deserializers of the layout spec's polymorphic types (see each type for its JSON
 * form).
 */
fun registerTypeAdapters(builder: GsonBuilder) {
    // Operation parsing below reaches this deserializer for operator symbols through
    // context.deserialize.
    builder.registerTypeAdapter(ExpressionOperator::class.java, ExpressionOperatorDeserializer())
    builder.registerTypeAdapter(ExpressionTreeNode::class.java, JsonDeserializer { json, _, context -> expressionNode(json, context) })
    builder.registerTypeAdapter(LayoutNode::class.java, JsonDeserializer { json, _, context -> layoutNode(json, context) })
    // Only an object with a family key is a literal style. Anything else becomes an expression,
    // e.g. {"name": "styles.body"} becomes a Name path.
    builder.registerTypeAdapter(TextStyle::class.java, JsonDeserializer { json, _, context ->
        if (json.isJsonObject && json.asJsonObject.has("family")) {
            TextStyle.Value(context.deserialize(json, TextStyleValue::class.java))
        } else {
            TextStyle.Expression(expressionNode(json, context))
        }
    })
    // An object is parsed as colour variants. Any other JSON becomes a Ref path, e.g.
    // "text.primary" gives ["text", "primary"].
    builder.registerTypeAdapter(ColorVariantsOrReference::class.java, JsonDeserializer { json, _, context ->
        if (json.isJsonObject) {
            ColorVariantsOrReference.Value(context.deserialize(json, ColorVariants::class.java))
        } else {
            ColorVariantsOrReference.Ref(namePath(json))
        }
    })
    // With a light key, dark is optional and falls back to light. Without light, the whole object
    // is one Color used for both modes.
    builder.registerTypeAdapter(ColorVariants::class.java, JsonDeserializer { json, _, context ->
        val obj = json.asJsonObject
        if (obj.has("light")) {
            val light: Color = context.deserialize(obj.get("light"), Color::class.java)
            ColorVariants(light, obj.get("dark")?.let { context.deserialize<Color>(it, Color::class.java) } ?: light)
        } else {
            ColorVariants.single(context.deserialize(obj, Color::class.java))
        }
    })
    // textStyle wins when both keys are present, and an object with neither key throws.
    builder.registerTypeAdapter(TemplateBody::class.java, JsonDeserializer { json, _, context ->
        val obj = json.asJsonObject
        if (obj.has("textStyle")) {
            TemplateBody.TextStyle(context.deserialize(obj.get("textStyle"), TextStyleTemplate::class.java))
        } else {
            TemplateBody.Expression(expressionNode(obj.get("expression") ?: throw JsonParseException("Template body without expression"), context))
        }
    })
    builder.registerTypeAdapter(ElementPadding::class.java, JsonDeserializer { json, _, context ->
        val obj = json as? JsonObject
        // horizontal is checked before top, so an object with both is Directional, and its partner
        // keys are then expected. Any other JSON, including an object without these keys, is one
        // padding for all sides.
        when {
            obj != null && obj.has("horizontal") -> ElementPadding.Directional(
                parsedPadding(obj.get("horizontal"), context),
                parsedPadding(obj.get("vertical"), context),
            )
            obj != null && obj.has("top") -> ElementPadding.AllSides(
                parsedPadding(obj.get("top"), context),
                parsedPadding(obj.get("right"), context),
                parsedPadding(obj.get("bottom"), context),
                parsedPadding(obj.get("left"), context),
            )
            else -> ElementPadding.Single(parsedPadding(json, context))
        }
    })
    builder.registerTypeAdapter(ParsedPadding::class.java, JsonDeserializer { json, _, context -> parsedPadding(json, context) })
    // Only fallbackImage is recognised; any other object throws.
    builder.registerTypeAdapter(DataNode::class.java, JsonDeserializer { json, _, context ->
        val node = json.asJsonObject.get("fallbackImage") ?: throw JsonParseException("Unknown data node $json")
        DataNode.FallbackImage(context.deserialize(node, DataNode.FallbackImageNode::class.java))
    })
}

/**
 * A dotted string is split into segments, e.g. "article.title" gives ["article", "title"]. An
 * array is taken segment by segment as given.
 */
private fun namePath(json: JsonElement): List<String> =
    if (json.isJsonArray) json.asJsonArray.map { it.asString } else json.asString.split('.')

/**
 * Booleans and strings pass through unchanged, and every other primitive is read as a number.
 */
private fun constant(primitive: JsonPrimitive): Any = when {
    primitive.isBoolean -> primitive.asBoolean
    primitive.isString -> primitive.asString
    else -> {
        // Whole numbers that fit are Ints, so integer-only functions (isEven, zeroPad) take them.
        val number = primitive.asDouble
        // For example, 3.0 becomes Int 3, 2.5 stays a Double, and 1e10 stays a Double because it
        // is above Int.MAX_VALUE.
        if (number % 1.0 == 0.0 && number >= Int.MIN_VALUE && number <= Int.MAX_VALUE) number.toInt() else number
    }
}

/**
 * Objects are told apart by key in the order name, operator, call, so an object with several of
 * these keys takes the first match.
 */
private fun expressionNode(json: JsonElement, context: JsonDeserializationContext): ExpressionTreeNode = when {
    json.isJsonNull -> ExpressionTreeNode.Constant(null)
    json.isJsonPrimitive -> ExpressionTreeNode.Constant(constant(json.asJsonPrimitive))
    json.isJsonArray -> ExpressionTreeNode.ListLiteral(json.asJsonArray.map { expressionNode(it, context) })
    else -> {
        val obj = json.asJsonObject
        when {
            obj.has("name") -> ExpressionTreeNode.Name(namePath(obj.get("name")))
            // Both operands are required and are parsed recursively, so operations nest to any
            // depth.
            obj.has("operator") -> ExpressionTreeNode.Operation(
                context.deserialize(obj.get("operator"), ExpressionOperator::class.java),
                expressionNode(obj.get("lhs") ?: throw JsonParseException("Operation without lhs"), context),
                expressionNode(obj.get("rhs") ?: throw JsonParseException("Operation without rhs"), context),
            )
            // When the args array is missing, the call has no arguments.
            obj.has("call") -> ExpressionTreeNode.Call(
                namePath(obj.get("call")),
                obj.getAsJsonArray("args")?.map { expressionNode(it, context) } ?: emptyList(),
            )
            else -> throw JsonParseException("Unrecognized expression $json")
        }
    }
}

/**
 * A bare number is an amount in points, e.g. 8 gives Value(8.0, PT). An object with a unit key
 * reads amount in that unit, and anything else, such as {"name": "spacing.small"}, is an
 * expression.
 */
private fun parsedPadding(json: JsonElement, context: JsonDeserializationContext): ParsedPadding {
    if (json.isJsonPrimitive && json.asJsonPrimitive.isNumber) {
        return ParsedPadding.Value(json.asDouble, SizeUnit.PT)
    }
    val obj = json as? JsonObject
    if (obj != null && obj.has("unit")) {
        return ParsedPadding.Value(obj.get("amount").asDouble, context.deserialize(obj.get("unit"), SizeUnit::class.java))
    }
    return ParsedPadding.Expression(expressionNode(json, context))
}

/**
 * The type key selects the case, and the whole object, type included, is then deserialized into
 * that node class so Gson fills the fields by name. spacer has no fields, and a missing or unknown
 * type throws.
 */
private fun layoutNode(json: JsonElement, context: JsonDeserializationContext): LayoutNode {
    val type = json.asJsonObject.get("type")?.asString ?: throw JsonParseException("Layout node without type: $json")
    return when (type) {
        "styling" -> LayoutNode.StylingContent(context.deserialize(json, StylingContentNode::class.java))
        "text" -> LayoutNode.Text(context.deserialize(json, TextNode::class.java))
        "image" -> LayoutNode.Image(context.deserialize(json, ImageNode::class.java))
        "container" -> LayoutNode.ContainerContent(context.deserialize(json, ContainerContentNode::class.java))
        "forEach" -> LayoutNode.ForEach(context.deserialize(json, ForEachNode::class.java))
        "rectangle" -> LayoutNode.Rectangle(context.deserialize(json, RectangleNode::class.java))
        "video" -> LayoutNode.Video(context.deserialize(json, VideoNode::class.java))
        "fragment" -> LayoutNode.Fragment(context.deserialize(json, FragmentNode::class.java))
        "spacer" -> LayoutNode.Spacer
        else -> throw JsonParseException("Unknown layout node type '$type'")
    }
}
