/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.io;

import java.util.Arrays;

/**
 * Data object that holds a raw value per attribute and gives it through the attribute's
 * transformer when read.
 */
public class SimpleDataObject implements DataObject {

	private static final long serialVersionUID = 1L;

	private final DataObjectMetaData metaData;
	private final Object[] values;
	private final boolean[] present;

	public SimpleDataObject(DataObjectMetaData metaData) {
		this.metaData = metaData;
		this.values = new Object[metaData.getAttributeCount()];
		this.present = new boolean[values.length];
	}

	public void setRawObject(int attributeIndex, Object value) {
		values[attributeIndex] = value;
		present[attributeIndex] = true;
	}

	@Override
	public DataObjectMetaData getMetaData() {
		return metaData;
	}

	@Override
	public boolean containsObject(int attributeIndex) {
		return present[attributeIndex];
	}

	@Override
	public Object getObject(int attributeIndex) {
		return metaData.getTransformer(attributeIndex).apply(values[attributeIndex]);
	}

	@Override
	public Object getObject(String attributeName) {
		int index = metaData.indexOf(attributeName);
		if (index == -1) {
			throw new IllegalArgumentException("No attribute " + attributeName);
		}
		return getObject(index);
	}

	@Override
	public String dump() {
		StringBuilder text = new StringBuilder().append(metaData.getType()).append('{');
		for (int i = 0; i < values.length; i++) {
			if (present[i]) {
				text.append(i == 0 ? "" : ", ").append(metaData.getAttributeName(i)).append('=').append(values[i]);
			}
		}
		return text.append('}').toString();
	}

	@Override
	public String toString() {
		return dump() + Arrays.toString(present);
	}
}
