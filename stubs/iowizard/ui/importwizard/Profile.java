/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import java.util.Properties;

/**
 * A named set of import settings (source format, field assignments, dictionaries).
 */
public interface Profile {

	String getTitle();

	void setTitle(String title);

	String getComment();

	void setComment(String comment);

	Properties getProperties();

	void setProperties(Properties properties);
}
