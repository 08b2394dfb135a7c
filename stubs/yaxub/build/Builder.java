/*
 * Stand-in for outside code that can't be had (the application frame library), written from
 * this project's callers only.
 */
package yaxub.build;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import yaxub.app.ApplicationException;
import yaxub.swing.build.SwingBuilder;

/**
 * Gives the application properties (read from a properties file on the class path), icons and the
 * widgets registered under a name (e.g. "toolbar", "blip").
 */
public class Builder {

	private final Properties properties = new Properties();
	private final Map<String, Object> widgets = new HashMap<>();

	/**
	 * @param propertiesResource class path resource of the application properties, e.g.
	 *        "/xcnf.properties"
	 */
	public Builder(String propertiesResource) throws ApplicationException {
		try (InputStream in = Builder.class.getResourceAsStream(propertiesResource)) {
			if (in == null) {
				throw new ApplicationException("Application properties not found: " + propertiesResource);
			}
			properties.load(in);
		} catch (IOException exc) {
			throw new ApplicationException(exc);
		}
	}

	public String getProperty(String name) throws ApplicationException {
		String value = properties.getProperty(name);
		if (value == null) {
			throw new ApplicationException("No application property " + name);
		}
		return value;
	}

	/**
	 * The icon at the given class path resource.
	 */
	public Object getImageIcon(String path) throws ApplicationException {
		Object icon = SwingBuilder.createImageIcon(path, Builder.class);
		if (icon == null) {
			throw new ApplicationException("Image not found: " + path);
		}
		return icon;
	}

	/**
	 * Registers a widget under a name.
	 */
	public void addWidget(String name, Object widget) {
		widgets.put(name, widget);
	}

	/**
	 * The widget registered under the name, or null.
	 */
	public Object widgetAt(String name) {
		return widgets.get(name);
	}
}
