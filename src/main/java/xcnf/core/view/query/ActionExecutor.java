package xcnf.core.view.query;

import com.google.common.base.Predicates;
import com.google.common.base.Suppliers;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.util.Iterators;
import xcnf.core.util.Lambdas;
import xcnf.core.view.model.ViewModel;

/**
 * Runs the before and after actions of a view, which are either plain SQL commands or calls to
 * declared Java functions.
 */
public final class ActionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ActionExecutor.class);

    /**
     * Wrapped so the checked ActionExecutionException can pass through forEach and the plain
     * Consumer interface.
     */
    final Consumer<ActionAnnotation> actionConsumer = Lambdas.rethrowConsumer(new ActionConsumer());

    final ViewContext viewContext;

    /**
     * Empty only for upgrade executors; query parameters and function invokers then resolve
     * against the view context.
     */
    final Optional<ViewModel> viewModel;

    final List<Annotation> annotations;

    final Supplier<Map<String, FunctionAnnotation>> functionSupplier;

    final Predicate<? super ActionAnnotation> actionFilter;

    private ActionExecutor(final ViewContext viewContext, final ViewModel viewModel, final List<Annotation> annotations) {

        this(viewContext, viewModel, annotations, Predicates.alwaysTrue());
    }

    private ActionExecutor(final ViewContext viewContext, final ViewModel viewModel, final List<Annotation> annotations,
            final Predicate<? super ActionAnnotation> actionFilter) {

        this.viewContext = Objects.requireNonNull(viewContext);

        this.viewModel = Optional.ofNullable(viewModel);

        this.annotations = Objects.requireNonNull(annotations);

        this.actionFilter = actionFilter;

        // Memoized so the function map is built once, on first use; a duplicate function name
        // makes toMap throw.
        this.functionSupplier = Suppliers.memoize(
                () -> annotations.stream().filter(annotation -> Annotation.Type.FUNCTION == annotation.getType())
                        .map(FunctionAnnotation.class::cast)
                        .collect(Collectors.toMap(FunctionAnnotation::getName, java.util.function.Function.identity())));
    }

    /**
     * Creates an action executor that is intended to be used just for 'perform-on=upgrade' actions. In this case
     * no view model is available.
     * 
     * @param viewContext
     *            - the view context.
     * @param annotations
     *            - the annotations containing the actions.
     * @return a new action executor.
     */
    public static ActionExecutor of(final ViewContext viewContext, final List<Annotation> annotations) {

        // Only actions marked to run on upgrade pass the filter.
        return new ActionExecutor(viewContext, null, annotations, ActionAnnotation::isPerformOnUpgrade);
    }

    /**
     * Creates an action executor that is intended to be used during normal query execution.
     * 
     * @param viewModel
     *            - the related view.
     * @return a new action executor.
     */
    public static ActionExecutor of(final ViewModel viewModel) {

        return new ActionExecutor(Objects.requireNonNull(viewModel).getViewContext(), viewModel, viewModel.getViewDesc().getAnnotations());
    }

    /**
     * This method executes all actions defined with the 'before'-type.
     */
    public void executeBeforeAction() {

        // Stops at the first failing action, unlike executeAfterAction.
        streamActionsOf(Annotation.Type.BEFORE).forEach(actionConsumer);
    }

    /**
     * This method executes all actions defined with the 'after'-type.
     * 
     * <p>
     * <em>Note:</em> Usually all actions are executed first, before an exception is thrown. In case more than one action has failed an
     * exception is thrown but just the <strong>last</strong> one can be obtained by the caller.
     */
    public void executeAfterAction() {

        // Only IllegalStateException is collected; any other exception stops the loop and skips
        // the remaining after actions.
        IllegalStateException recentIllegalStateException = null;

        for (final ActionAnnotation afterAction : Iterators
                .toIterable(streamActionsOf(Annotation.Type.AFTER).iterator())) {
            try {
                actionConsumer.accept(afterAction);
            } catch (final IllegalStateException failure) {
                logger.error("execution of after action failed", failure);
                recentIllegalStateException = failure;
            }
        }
        if (recentIllegalStateException != null) {
            throw recentIllegalStateException;
        }
    }

    private Stream<ActionAnnotation> streamActionsOf(final Annotation.Type type) {

        // The cast relies on every BEFORE or AFTER annotation being an ActionAnnotation.
        return annotations.stream()
                .filter(annotation -> annotation.getType() == type)
                .map(ActionAnnotation.class::cast)
                .filter(actionFilter);
    }

    final class ActionConsumer implements Lambdas.ConsumerWithExceptions<ActionAnnotation, ActionExecutionException> {

        @Override
        public void accept(final ActionAnnotation action) throws ActionExecutionException {

            // resolve the WITH clause against the view model if present, otherwise against the view context
            final Optional<ViewQuery> optionalViewQuery = action.getWith()
                    .map(with -> viewModel
                            .map(model -> ViewQueries.resolveQueryParameters(model, with))
                            .orElseGet(() -> ViewQueries.resolveQueryParameters(viewContext, annotations, with)));
            try {
                // A WITH clause without a call runs as a plain SQL command; in every other case a
                // function is called.
                if (optionalViewQuery.isPresent() && action.getCall().isEmpty()) {
                    // just execute a default command like INSERT, DELETE, UPDATE
                    invokeDefaultFunction(optionalViewQuery.get());
                } else {
                    // a custom procedure call might have an optional query
                    invokeCustomFunction(action,
                            optionalViewQuery
                                    .map(viewQuery -> Stream.concat(List.of(viewQuery.getSQL()).stream(), viewQuery.getBindings().stream())
                                            .toArray())
                                    .orElse(null));
                }
            } catch (SQLException | InstantiationException | IllegalAccessException | ClassNotFoundException
                    | NoSuchMethodException | InvocationTargetException failure) {
                // Reflection and SQL failures are wrapped so callers handle a single exception
                // type.
                throw new ActionExecutionException(failure);
            }
        }

        /**
         * Method that invokes a default SQL UPDATE/DELETE/INSERT statement with optional bindings.
         * 
         * @param query
         * @throws SQLException
         */
        final void invokeDefaultFunction(final ViewQuery query) throws SQLException {

            SqlExecutor.executeCmd(viewContext, query.getSQL(), query.getBindings().toArray());
        }

        /**
         * Method that invokes a custom procedure with optional parameters.
         * 
         * @param action
         * @param args
         * @throws InstantiationException
         * @throws IllegalAccessException
         * @throws ClassNotFoundException
         * @throws NoSuchMethodException
         * @throws InvocationTargetException
         */
        final void invokeCustomFunction(final ActionAnnotation action, final Object[] args) throws InstantiationException,
                IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {

            // Reaching this method means a call is present; an action with neither call nor WITH
            // fails on this get.
            final String call = action.getCall().get();

            final FunctionAnnotation functionDeclaration = functionSupplier.get().get(call);
            if (functionDeclaration == null) {
                throw new NoSuchElementException("Function '" + call + "' does not exist.");
            }

            // The view model is preferred so the function runs in the view's context when one
            // exists.
            final FunctionInvoker invoker = viewModel.isPresent() ? FunctionInvoker.of(viewModel.get(), functionDeclaration)
                    : FunctionInvoker.of(viewContext, functionDeclaration);

            // With a query, the arguments are the SQL text followed by its bindings; without one,
            // args is null.
            invoker.invoke(args);
        }
    }
}
