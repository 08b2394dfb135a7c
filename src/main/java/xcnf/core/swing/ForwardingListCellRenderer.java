package xcnf.core.swing;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer that hands the rendering to a delegate; subclasses override to change the
 * rendered component.
 */
public abstract class ForwardingListCellRenderer<E> implements ListCellRenderer<E> {

	/**
	 * Asked on each call, so a subclass may return another renderer over time.
	 */
	protected abstract ListCellRenderer<? super E> delegate();

	@Override
	public Component getListCellRendererComponent(JList<? extends E> list, E value, int index, boolean isSelected,
			boolean cellHasFocus) {
		return delegate().getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}

	/** Forwards to the renderer given at construction. */
	public abstract static class SimpleForwardingListCellRenderer<E> extends ForwardingListCellRenderer<E> {

		private final ListCellRenderer<? super E> delegate;

		protected SimpleForwardingListCellRenderer(ListCellRenderer<? super E> delegate) {
			this.delegate = delegate;
		}

		@Override
		protected final ListCellRenderer<? super E> delegate() {
			return delegate;
		}
	}
}
