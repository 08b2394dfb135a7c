/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.io;

import java.io.Serializable;
import java.util.function.Function;

/**
 * Describes the attributes of data objects: names, labels, classes, and the transformer that turns
 * a source value into the attribute's value.
 */
public interface DataObjectMetaData extends Serializable {

	/**
	 * What the data objects stand for (e.g. the target's name).
	 */
	Object getType();

	int getAttributeCount();

	String getAttributeName(int attributeIndex);

	String getAttributeLabel(int attributeIndex);

	Class<?> getAttributeClass(int attributeIndex);

	boolean isMandatory(int attributeIndex);

	Function<Object, Object> getTransformer(int attributeIndex);

	/**
	 * Index of the attribute with the name, or -1.
	 */
	default int indexOf(String attributeName) {
		for (int i = 0; i < getAttributeCount(); i++) {
			if (getAttributeName(i).equals(attributeName)) {
				return i;
			}
		}
		return -1;
	}
}
