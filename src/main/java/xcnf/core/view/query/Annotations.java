/*
 * Finds the annotation comments in a query text, turns each one into an Annotation subtype chosen
 * by its type, and can strip them out again. parse and removeAnnotationsFrom share one pattern, so
 * exactly the comments that are read are the ones removed.
 */
package xcnf.core.view.query;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the annotations of a view query. An annotation is a comment of the form
 * {@code /*@TYPE {"attribute":"value",...}*}{@code /}, e.g.
 * {@code /*@FUNCTION {"name":"f","class":"a.B","method":"m"}*}{@code /} or {@code /*@NO_ROWNUM_LIMIT*}{@code /}.
 */
public final class Annotations {

    /**
     * DOTALL lets the attribute object span several lines. The lazy match ends at the first "}"
     * that is followed by the closing comment marker.
     */
    private static final Pattern ANNOTATION = Pattern.compile("/\\*\\s*@(\\w+)\\s*(\\{.*?\\})?\\s*\\*/", Pattern.DOTALL);

    private Annotations() {
    }

    public static List<Annotation> parse(final String query) {
        final List<Annotation> annotations = new ArrayList<>();
        final Matcher matcher = ANNOTATION.matcher(query);
        while (matcher.find()) {
            // The name is upper-cased, so "@function" is read as FUNCTION. A name that matches no
            // Type makes valueOf throw IllegalArgumentException and stops the whole parse.
            final Annotation.Type type = Annotation.Type.valueOf(matcher.group(1).toUpperCase());
            // Gson reads the object into a map, so JSON numbers arrive as Double and strings as
            // String. Without braces, the attribute map is empty.
            final Map<String, Object> attributes = matcher.group(2) == null ? Map.of()
                    : new Gson().fromJson(matcher.group(2), new TypeToken<Map<String, Object>>() {
                    }.getType());
            annotations.add(switch (type) {
                case FUNCTION -> FunctionAnnotation.newFunctionAnnotationFrom(type, attributes);
                case BEFORE, AFTER -> new ActionAnnotation(type, attributes);
                case PARAMETER -> new ParameterAnnotation(attributes);
                // The flag types such as NO_ROWNUM_LIMIT carry no attributes, so an anonymous
                // subclass holding only the type is enough.
                default -> new Annotation(type) {
                };
            });
        }
        return annotations;
    }

    public static boolean isAnnotated(final Annotation.Type type, final Collection<Annotation> annotations) {
        return annotations.stream().anyMatch(annotation -> annotation.getType() == type);
    }

    /**
     * @return the query without its annotation comments
     */
    public static String removeAnnotationsFrom(final String query) {
        return ANNOTATION.matcher(query).replaceAll("");
    }
}
