package xcnf.core.view.query;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import xcnf.core.context.ViewContext;
import xcnf.core.util.Patterns;
import xcnf.core.view.model.ViewModel;

/**
 * Class that replaces all function references (denoted by <em>$&lt;name&gt;</em>) by the result of the related Java functions call.
 * 
 * 
 */
final class FunctionResolver {

    /**
     * Matches $name with optional parentheses; inside them quoted text may hold ')' so
     * "$f(\"a)\")" passes the whole argument.
     */
    static final String FUNCTION_REGEX = "\\$(\\w+)(\\s*\\((([^\"\\)]|\"[^\"]*\")*)\\))?";

    private static final Pattern FUNCTION_PATTERN = Pattern.compile(FUNCTION_REGEX, Pattern.UNICODE_CHARACTER_CLASS);

    private static final int FUNCTION_PATTERN_NAME_GROUP = 1;

    private static final int FUNCTION_PATTERN_ARGUMENTS_GROUP = 3;

    final ViewContext viewContext;

    final Optional<ViewModel> viewModel;

    final Map<String, FunctionAnnotation> functions;

    private FunctionResolver(final ViewContext viewContext, final ViewModel viewModel, final List<Annotation> annotations) {

        this.viewContext = viewContext;

        this.viewModel = Optional.ofNullable(viewModel);

        // Function names must be unique, otherwise toMap throws.
        this.functions = Objects.requireNonNull(annotations).stream()
                .filter(annotation -> Annotation.Type.FUNCTION == annotation.getType())
                .map(FunctionAnnotation.class::cast)
                .collect(Collectors.toMap(FunctionAnnotation::getName, java.util.function.Function.identity()));
    }

    /**
     * @param viewContext
     *            - the view context.
     * @param annotations
     *            - the collection of annotations.
     * @return a new function resolver.
     */
    static FunctionResolver of(final ViewContext viewContext, final List<Annotation> annotations) {

        return new FunctionResolver(viewContext, null, annotations);
    }

    /**
     * @param viewModel
     *            - the view model.
     * @return a new function resolver.
     */
    static FunctionResolver of(final ViewModel viewModel) {

        return new FunctionResolver(Objects.requireNonNull(viewModel).getViewContext(), viewModel, viewModel.getViewDesc().getAnnotations());
    }

    /**
     * <p>
     * Creates a new SQL string by replacing all references to Java functions with their call having related parameters.
     * 
     * <p>
     * Afterwards each function call is replaced by its result.
     * 
     * <p>
     * If just one function can't be resolved an {@link IllegalArgumentException "illegal argument"} is thrown.
     * 
     * @param query
     *            - text that might contain references to functions.
     * @return a new string with all resolved functions.
     * @throws IllegalArgumentException
     *             - if a function is not defined or can't be invoked.
     */
    public String resolve(final String query) {

        final Matcher functionMatcher = FUNCTION_PATTERN.matcher(query);

        final Splitter functionArgumentSplitter = Splitter.on(Patterns.regexToSplitCommaSeparatedStringButIgnoringCommasInQuotes());

        final List<Object> invocationResults = new ArrayList<>();

        // All functions are invoked first, so an undefined or failing function aborts before any
        // text is replaced.
        while (functionMatcher.find()) {

            final String functionName = functionMatcher.group(FUNCTION_PATTERN_NAME_GROUP);

            final FunctionAnnotation functionDeclaration = functions.get(functionName);
            if (functionDeclaration == null) {
                throw new IllegalArgumentException("Function $" + functionName + " is not defined.");
            }

            // A reference without parentheses gives an empty argument string.
            final String functionArguments = Strings.nullToEmpty(functionMatcher.group(FUNCTION_PATTERN_ARGUMENTS_GROUP));

            // Commas inside quotes do not split, and surrounding double quotes are removed from
            // each argument.
            final Object[] splittedFunctionArguments = functionArgumentSplitter.splitToList(functionArguments)
                    .stream()
                    .map(xcnf.core.util.Strings::trimDoubleQuotesFrom)
                    .toArray();

            final FunctionInvoker invoker = viewModel.isPresent() ? FunctionInvoker.of(viewModel.get(), functionDeclaration)
                    : FunctionInvoker.of(viewContext, functionDeclaration);

            try {
                // A null result becomes the text "null".
                invocationResults.add(Objects.toString(invoker.invoke(splittedFunctionArguments)));
            } catch (IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | InstantiationException
                    | ClassNotFoundException | NoSuchMethodException
                    | SecurityException failure) {
                throw new IllegalArgumentException("Invocation of " + functionName + " failed.", failure);
            }
        }

        String resolvedQuery = query;

        // sequentially replace before-handed function calls by their results
        for (final Object invocationResult : invocationResults) {
            // Results are applied in match order, each replacing the first remaining match;
            // quoteReplacement keeps $ and \ literal.
            resolvedQuery = FUNCTION_PATTERN.matcher(resolvedQuery)
                    .replaceFirst(Matcher.quoteReplacement(Objects.toString(invocationResult)));
        }

        return resolvedQuery;
    }
}
