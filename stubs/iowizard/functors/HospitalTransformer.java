/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.util.function.Function;

/**
 * Applies another transformer; an input it fails on is handed to {@link #processPatient}, which by
 * default gives null.
 */
public class HospitalTransformer<I, R> implements Function<I, R> {

	private final Function<I, R> transformer;

	public HospitalTransformer(Function<I, R> transformer) {
		this.transformer = transformer;
	}

	@Override
	public R apply(I input) {
		try {
			return transformer.apply(input);
		} catch (RuntimeException exc) {
			return processPatient(input, exc);
		}
	}

	/**
	 * The result for an input the transformer failed on.
	 */
	public R processPatient(Object input, Exception failure) {
		return null;
	}
}
