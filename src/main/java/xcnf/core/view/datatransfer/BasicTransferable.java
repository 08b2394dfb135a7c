/*
 * Offers one piece of data to Swing and AWT data transfer in several flavors. A subclass's own
 * flavors come first, then HTML, then plain text, and a kind is offered only when its string is
 * not null. Requests are served in the same order: the subclass data first, then HTML or plain
 * text. Each text is returned as a String, a Reader or a UTF-16 byte stream, depending on the
 * representation class the flavor asks for.
 */
package xcnf.core.view.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Transfers data as plain text and HTML, and in richer flavors given by subclasses first.
 */
public abstract class BasicTransferable implements Transferable {

	/**
	 * Each kind is offered as a String, a Reader and an InputStream, so a receiver can read it
	 * whichever way it wants.
	 */
	private static final DataFlavor[] HTML_FLAVORS = flavors("text/html;class=java.lang.String",
			"text/html;class=java.io.Reader", "text/html;charset=unicode;class=java.io.InputStream");

	private static final DataFlavor[] PLAIN_FLAVORS = flavors("text/plain;class=java.lang.String",
			"text/plain;class=java.io.Reader", "text/plain;charset=unicode;class=java.io.InputStream");

	private final String plainData;
	private final String htmlData;

	protected BasicTransferable(String plainData, String htmlData) {
		this.plainData = plainData;
		this.htmlData = htmlData;
	}

	/**
	 * Runs during class initialisation, so a MIME type that fails to parse stops the class from
	 * loading instead of leaving a flavor null.
	 */
	private static DataFlavor[] flavors(String... mimeTypes) {
		try {
			DataFlavor[] flavors = new DataFlavor[mimeTypes.length];
			for (int i = 0; i < mimeTypes.length; i++) {
				flavors[i] = new DataFlavor(mimeTypes[i]);
			}
			return flavors;
		} catch (ClassNotFoundException exc) {
			throw new IllegalStateException(exc);
		}
	}

	/**
	 * @return the flavors of the subclass, offered before HTML and plain text
	 */
	protected abstract DataFlavor[] getRicherFlavors();

	protected abstract Object getRicherData(DataFlavor flavor) throws UnsupportedFlavorException;

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// The array lists the subclass flavors first, so a receiver that takes the first flavor it
		// supports gets the richest data.
		List<DataFlavor> flavors = new ArrayList<>(List.of(getRicherFlavors()));
		if (htmlData != null) {
			flavors.addAll(List.of(HTML_FLAVORS));
		}
		if (plainData != null) {
			flavors.addAll(List.of(PLAIN_FLAVORS));
			// stringFlavor is served from the plain text, never from the HTML.
			flavors.add(DataFlavor.stringFlavor);
		}
		return flavors.toArray(DataFlavor[]::new);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Builds the list again on each call, so the answer always matches getTransferDataFlavors.
		return List.of(getTransferDataFlavors()).contains(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// The subclass flavors are checked first, so a subclass flavor that equals an HTML or
		// plain flavor is answered by getRicherData.
		if (List.of(getRicherFlavors()).contains(flavor)) {
			return getRicherData(flavor);
		}
		if (htmlData != null && List.of(HTML_FLAVORS).contains(flavor)) {
			return asType(flavor, htmlData);
		}
		if (plainData != null && (List.of(PLAIN_FLAVORS).contains(flavor) || DataFlavor.stringFlavor.equals(flavor))) {
			return asType(flavor, plainData);
		}
		throw new UnsupportedFlavorException(flavor);
	}

	private static Object asType(DataFlavor flavor, String data) {
		Class<?> type = flavor.getRepresentationClass();
		if (Reader.class.equals(type)) {
			return new StringReader(data);
		}
		if (InputStream.class.equals(type)) {
			// The charset=unicode flavors are encoded as UTF-16, which Java writes big-endian with
			// a byte order mark.
			return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_16));
		}
		// String flavors, including stringFlavor, get the text itself.
		return data;
	}
}
