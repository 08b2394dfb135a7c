package xcnf.core.view.select;

/**
 * Select value of a structured criterion that checks itself once all criteria are loaded.
 */
public interface SelectorValueVerifier {

	/** @return true if the loaded value is faulty */
	boolean verify();
}
