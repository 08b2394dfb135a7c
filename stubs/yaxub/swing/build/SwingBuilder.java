/*
 * Stand-in for outside code that can't be had (the application frame library), written from
 * this project's callers only.
 */
package yaxub.swing.build;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Swing helpers of the builder.
 */
public final class SwingBuilder {

	private SwingBuilder() {
	}

	/**
	 * The image at path, looked up relative to the class (absolute if path starts with "/"); null
	 * if there is none.
	 */
	public static ImageIcon createImageIcon(String path, Class<?> relativeTo) {
		URL url = path == null ? null : relativeTo.getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
