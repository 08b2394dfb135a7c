package xcnf.core.view.panel;

import java.util.Locale;

/**
 * Bildtypen, die als TYPE_NR zu einem gespeicherten Bild abgelegt werden.
 */
public enum MimeType {
	/**
	 * UNKNOWN has no extensions, so forExtension returns it only as the fallback.
	 */
	UNKNOWN(0, "application/octet-stream"),
	GIF(1, "image/gif", "gif"),
	JPEG(2, "image/jpeg", "jpg", "jpeg", "jpe"),
	PNG(3, "image/png", "png"),
	BMP(4, "image/bmp", "bmp"),
	TIFF(5, "image/tiff", "tif", "tiff"),
	/**
	 * The keys are stored as TYPE_NR with images; changing or reusing one changes the meaning of
	 * rows already stored.
	 */
	PDF(6, "application/pdf", "pdf");

	private final int key;
	private final String name;
	private final String[] extensions;

	MimeType(final int key, final String name, final String... extensions) {
		this.key = key;
		this.name = name;
		this.extensions = extensions;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return der Typ zur Dateiendung (ohne Punkt, Groß-/Kleinschreibung egal), sonst UNKNOWN
	 */
	public static MimeType forExtension(final String extension) {
		// Locale.ROOT keeps lower-casing independent of the user's locale; null gives UNKNOWN, and
		// a leading dot never matches.
		final String ext = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
		for (final MimeType mimeType : values()) {
			for (final String candidate : mimeType.extensions) {
				if (candidate.equals(ext)) {
					return mimeType;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * @return der Schlüssel (TYPE_NR) des Typs
	 */
	public static int mimeTypeToKey(final MimeType mimeType) {
		return mimeType.key;
	}
}
