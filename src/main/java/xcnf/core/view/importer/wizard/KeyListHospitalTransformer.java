package xcnf.core.view.importer.wizard;

import iowizard.functors.HospitalTransformer;

import java.util.function.Function;

/**
 * Verhält sich analog zu {@linkplain HospitalTransformer}, fängt aber
 * keine Exceptions mehr ab, um eine Anzeige über den Wizard zu generieren.
 * 
 * @param <R>
 *            Objekttyp für Rückgabewert der Transformation.
 */
final class KeyListHospitalTransformer<R> extends HospitalTransformer<String, R>{

	/**
	 * Konstruktor.
	 * 
	 * @param transformer
	 *            Verwendeter Transformer.
	 */
	KeyListHospitalTransformer(final Function<String, R> transformer) {
		super(transformer);
	}

	/**
	 * @see iowizard.functors.HospitalTransformer#processPatient(java.lang.Object, java.lang.Exception)
	 *      processPatient.
	 */
	public R processPatient(final Object input, final Exception failure) {
		// Always throws, so a value with no key in the key list aborts the transformation instead
		// of being collected. The original failure is kept as the cause.
		throw new IllegalArgumentException("Schlüssel für Wert '" + input
				+ "' kann nicht bestimmt werden.", failure);
	}

}
