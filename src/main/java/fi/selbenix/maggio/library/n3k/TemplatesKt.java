/*
 * Turns named templates into macros and provides a lazily built namespace of text alignment names.
 * makeMacrosDict walks a list of template maps and converts each entry with makeMacro, which picks
 * ExpressionMacro or TextStyleMacro by body type and passes the template's parameters along.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.appconfig.n3k.Template;
import fi.selbenix.common.appconfig.n3k.TemplateBody;
import fi.selbenix.common.appconfig.n3k.TextAlignment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class TemplatesKt {
    /**
     * Built on first access and then reused, so buildTextAlignmentsNamespace runs at most once.
     */
    static final Lazy textAlignmentsNamespace = LazyKt.lazy(() -> TemplatesKt.buildTextAlignmentsNamespace());

    private static final Macro makeMacro(Template template) {
        TemplateBody body = template.getBody();
        if (body instanceof TemplateBody.Expression) {
            return new ExpressionMacro(((TemplateBody.Expression) body).getExpr(), template.getParameters());
        }
        // Bodies other than Expression or TextStyle throw NoWhenBranchMatchedException.
        if (!(body instanceof TemplateBody.TextStyle)) {
            throw new NoWhenBranchMatchedException();
        }
        return new TextStyleMacro(((TemplateBody.TextStyle) body).getTextStyleTemplate(), template.getParameters());
    }

    /**
     * Later maps override earlier entries with the same name, while the key keeps its first
     * position: for [{a: T1}, {a: T2, b: T3}] the result maps a to T2's macro, then b to T3's.
     */
    static final Map<String, Object> makeMacrosDict(List<? extends Map<String, Template>> templateMaps) {
        Map<String, Object> ret = new LinkedHashMap<>();
        for (Map<String, Template> templates : templateMaps) {
            for (Map.Entry<String, Template> entry : templates.entrySet()) {
                Macro macro = TemplatesKt.makeMacro(entry.getValue());
                ret.put(entry.getKey(), macro);
            }
        }
        return ret;
    }

    private static final MapNamespace buildTextAlignmentsNamespace() {
        // Maps the four lower-case names left, right, center and justified to their TextAlignment
        // values.
        return new MapNamespace(MapsKt.mapOf(new Pair[]{TuplesKt.to("left", TextAlignment.LEFT), TuplesKt.to("right", TextAlignment.RIGHT), TuplesKt.to("center", TextAlignment.CENTER), TuplesKt.to("justified", TextAlignment.JUSTIFIED)}));
    }
}
