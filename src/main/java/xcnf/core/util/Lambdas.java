package xcnf.core.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Turns lambdas that throw checked exceptions into plain functional interfaces. The checked
 * exception is thrown on unchanged (not wrapped), although the plain interface does not declare
 * it; e.g. a SwingWorker running such a function reports it as cause of its ExecutionException.
 */
public final class Lambdas {

	@FunctionalInterface
	public interface ConsumerWithExceptions<T, E extends Exception> {
		void accept(T t) throws E;
	}

	@FunctionalInterface
	public interface FunctionWithExceptions<T, R, E extends Exception> {
		R apply(T t) throws E;
	}

	private Lambdas() {
	}

	public static <T, E extends Exception> Consumer<T> rethrowConsumer(ConsumerWithExceptions<T, E> consumer) {
		return t -> {
			try {
				consumer.accept(t);
			} catch (Exception exception) {
				// Unchecked exceptions end up here too and leave unchanged, like the checked ones.
				throwAsUnchecked(exception);
			}
		};
	}

	public static <T, R, E extends Exception> Function<T, R> rethrowFunction(FunctionWithExceptions<T, R, E> function) {
		return t -> {
			try {
				return function.apply(t);
			} catch (Exception exception) {
				throwAsUnchecked(exception);
				// This line is never reached, as throwAsUnchecked always throws. The return only
				// gives the lambda its value.
				return null;
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void throwAsUnchecked(Exception exception) throws E {
		// The cast to the type variable is erased at runtime, so it never fails, and the exception
		// leaves without being wrapped.
		throw (E) exception;
	}
}
