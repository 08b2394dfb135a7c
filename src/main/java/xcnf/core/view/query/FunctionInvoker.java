/*
 * Calls the Java method named by a function annotation through reflection. The view model or view
 * context captured at creation can be passed as an extra leading argument. invoke loads the class,
 * picks the method through findMethod, and prepends the captured object when the method takes one
 * parameter more than the caller passed. It then calls the method statically, or on a new instance
 * made with the no-argument constructor.
 */
package xcnf.core.view.query;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;

/**
 * Calls the Java method declared by a {@link FunctionAnnotation}. If the method's first parameter
 * takes the view model or view context, it is passed before the given arguments.
 */
final class FunctionInvoker {

    private final Object firstArgument;
    private final FunctionAnnotation function;

    private FunctionInvoker(final Object firstArgument, final FunctionAnnotation function) {
        this.firstArgument = firstArgument;
        this.function = function;
    }

    static FunctionInvoker of(final ViewModel viewModel, final FunctionAnnotation function) {
        return new FunctionInvoker(viewModel, function);
    }

    static FunctionInvoker of(final ViewContext viewContext, final FunctionAnnotation function) {
        return new FunctionInvoker(viewContext, function);
    }

    Object invoke(final Object[] arguments) throws IllegalAccessException, InvocationTargetException,
            InstantiationException, ClassNotFoundException, NoSuchMethodException {
        final Object[] args = arguments == null ? new Object[0] : arguments;
        final Class<?> type = Class.forName(function.getClassName());
        final Method method = findMethod(type, args.length);
        final List<Object> values = new ArrayList<>();
        // One parameter more than the arguments means that the first slot takes the captured
        // object. For example, two arguments and a three-parameter method give the list: captured
        // object, first argument, second argument.
        if (method.getParameterCount() == args.length + 1) {
            values.add(firstArgument);
        }
        values.addAll(List.of(args));
        // Instance methods get a fresh object on every call, so the target keeps no state between
        // calls.
        final Object target = Modifier.isStatic(method.getModifiers()) ? null
                : type.getDeclaredConstructor().newInstance();
        try {
            return method.invoke(target, values.toArray());
        } catch (final InvocationTargetException failure) {
            if (function.getDefaultResult().isPresent()) {
                return function.getDefaultResult().get();
            }
            throw failure;
        }
    }

    private Method findMethod(final Class<?> type, final int argumentCount) throws ClassNotFoundException,
            NoSuchMethodException {
        // Declared parameter type names select one public method by its exact signature, and the
        // count-based search is skipped.
        if (!function.getParameterTypeNames().isEmpty()) {
            final List<Class<?>> parameterTypes = new ArrayList<>();
            for (final String name : function.getParameterTypeNames()) {
                parameterTypes.add(Class.forName(name));
            }
            return type.getMethod(function.getMethodName(), parameterTypes.toArray(Class<?>[]::new));
        }
        // Without declared types, the first public method in getMethods order wins if it has the
        // right name and either exactly the argument count, or one parameter more whose type
        // accepts the captured object.
        for (final Method method : type.getMethods()) {
            if (method.getName().equals(function.getMethodName())
                    && (method.getParameterCount() == argumentCount || method.getParameterCount() == argumentCount + 1
                            && method.getParameterTypes()[0].isInstance(firstArgument))) {
                return method;
            }
        }
        throw new NoSuchMethodException(function.getClassName() + "." + function.getMethodName());
    }
}
