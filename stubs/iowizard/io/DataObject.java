/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.io;

import java.io.Serializable;

/**
 * One record: a value per attribute of its meta data.
 */
public interface DataObject extends Serializable {

	DataObjectMetaData getMetaData();

	/**
	 * True if the attribute was given a value (possibly null).
	 */
	boolean containsObject(int attributeIndex);

	/**
	 * The attribute's value; it may throw if the value can't be converted.
	 */
	Object getObject(int attributeIndex);

	Object getObject(String attributeName);

	/**
	 * Readable text of the record, for logs and reports.
	 */
	String dump();
}
