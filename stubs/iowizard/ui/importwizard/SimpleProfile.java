/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import java.io.Serializable;
import java.util.Properties;

/**
 * Plain {@link Profile}; it starts without title and with empty settings.
 */
public class SimpleProfile implements Profile, Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String comment;
	private Properties properties = new Properties();

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties == null ? new Properties() : properties;
	}
}
