package xcnf.core.xml;

import jakarta.xml.bind.JAXBElement;

/**
 * Handles the elements of type <code>T</code> that are read one by one from an XML document.
 */
public interface XMLElementHandler<T> {

	/** A failure to handle an element; the reading of the document stops. */
	class XMLHandlingException extends Exception {

		private static final long serialVersionUID = 1L;

		public XMLHandlingException(String message) {
			super(message);
		}

		public XMLHandlingException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Called once per element, in the order the document holds them.
	 */
	void handleElement(JAXBElement<T> element) throws XMLHandlingException;
}
