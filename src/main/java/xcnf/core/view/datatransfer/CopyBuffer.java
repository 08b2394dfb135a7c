package xcnf.core.view.datatransfer;

import xcnf.core.view.table.ExtendedTableModel;

/**
 * Rows copied from a view: a model holding the copies, the view they came from and the tag of the
 * copy description telling how they are pasted.
 */
public class CopyBuffer {

	private final Object source;
	private final String tag;
	private final ExtendedTableModel model;

	public CopyBuffer(Object source, String tag, ExtendedTableModel model) {
		this.source = source;
		this.tag = tag;
		this.model = model;
	}

	public Object getSource() {
		return source;
	}

	public String getTag() {
		return tag;
	}

	public ExtendedTableModel getModel() {
		return model;
	}

	public boolean isEmpty() {
		// A buffer without a model counts as empty, just like one with no rows.
		return model == null || model.getRowCount() == 0;
	}

	/**
	 * @return a buffer of the same rows with another tag
	 */
	public CopyBuffer copyWithTag(String newTag) {
		// The new buffer shares the source and the same model object, so row changes show in both.
		return new CopyBuffer(source, newTag, model);
	}
}
