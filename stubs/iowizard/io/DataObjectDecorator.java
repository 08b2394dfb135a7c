/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.io;

/**
 * Passes every call on to a wrapped data object; subclasses change single calls.
 */
public class DataObjectDecorator implements DataObject {

	private static final long serialVersionUID = 1L;

	private final DataObject dataObject;

	public DataObjectDecorator(DataObject dataObject) {
		this.dataObject = dataObject;
	}

	@Override
	public DataObjectMetaData getMetaData() {
		return dataObject.getMetaData();
	}

	@Override
	public boolean containsObject(int attributeIndex) {
		return dataObject.containsObject(attributeIndex);
	}

	/**
	 * Reads by name, so a subclass that overrides {@link #getObject(String)} also sees reads by index.
	 */
	@Override
	public Object getObject(int attributeIndex) {
		return getObject(getMetaData().getAttributeName(attributeIndex));
	}

	@Override
	public Object getObject(String attributeName) {
		return dataObject.getObject(attributeName);
	}

	@Override
	public String dump() {
		return dataObject.dump();
	}
}
