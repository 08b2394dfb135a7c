package xcnf.core.view.frame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.editor.EditorControl;

/**
 * A {@link JInternalFrame} which is shown on the shared desktop pane.
 */
public class XcnfInternalFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(XcnfInternalFrame.class);

	/**
	 * the current desktop pane
	 */
	static JDesktopPane desktop;

	private static volatile Boolean vollbild;

	private boolean temporaryClose;

	/**
	 * Creates a <code>XcnfInternalFrame</code> with no title and the default
	 * properties of {@link JInternalFrame}, and adds the frame listeners.
	 */
	public XcnfInternalFrame() {
		init();
	}

	/**
	 * Creates a <code>XcnfInternalFrame</code> that is
	 * <code>resizable</code>, <code>closable</code>, <code>maximizable</code>
	 * and <code>iconifiable</code> with the specified title, and adds the frame
	 * listeners.
	 *
	 * @param title the title displayed in the frame's border
	 */
	public XcnfInternalFrame(String title) {
		this(title, true, true, true, true);
		init();
	}

	/**
	 * Creates a <code>XcnfInternalFrame</code> with the specified title and
	 * properties. No listeners are added.
	 *
	 * @param title       the title displayed in the frame's border
	 * @param resizable   whether the frame can be resized
	 * @param closable    whether the frame can be closed
	 * @param maximizable whether the frame can be maximized
	 * @param iconifiable whether the frame can be iconified
	 */
	protected XcnfInternalFrame(String title, boolean resizable, boolean closable, boolean maximizable,
			boolean iconifiable) {
		super(title, resizable, closable, maximizable, iconifiable);
	}

	private void init() {
		addInternalFrameListener(new InternalFrameListener());
		addVetoableChangeListener(new InternalFrameChangeListener());
		pack();
	}

	@Override
	public void setMaximum(boolean max) throws PropertyVetoException {
		super.setMaximum(max);
		// Every maximize or restore becomes the shared setting used by frames shown later.
		vollbild = Boolean.valueOf(max);
	}

	@Override
	public void setVisible(boolean visible) {
		makeVisible(visible);
	}

	public final void setTemporaryClose(boolean temporaryClose) {
		this.temporaryClose = temporaryClose;
	}

	public final boolean isTemporaryClose() {
		return temporaryClose;
	}

	public void close() {
		dispose();
		// Assumes a desktop has been set; with desktop null this throws after dispose.
		desktop.remove(this);
	}

	/**
	 * Called by {@link #setVisible(boolean)}. Adds this frame to the desktop if
	 * needed, shows or hides it and, when shown, selects, maximizes and fits it.
	 */
	protected void makeVisible(boolean visible) {
		// A frame that is already visible is not added again; a closed frame, or one not on the
		// desktop, is added before it is shown.
		if (visible && (!isVisible() && (isClosed() || !desktop.isAncestorOf(this)))) {
			// Only add to desktop if it was closed or if it was not added
			// before
			desktop.add(this);
		}

		try {
			super.setVisible(visible);
		} catch (RuntimeException e) {
			close();
			throw e;
		}
		if (!visible) {
			return;
		}

		try {
			// The frame is de-iconified before selection so the selected frame is not left
			// minimized.
			setIcon(false);
			setSelected(true);
		} catch (java.beans.PropertyVetoException pv) {
			Loggers.logIgnoredThrowable(logger, pv);
		}
		desktop.moveToFront(this);
		try {
			// Take the full screen setting on first use
			if (vollbild == null) {
				vollbild = XCNFSettings.getInstance().isFullScreen();
			}
			setMaximum(vollbild.booleanValue());
		} catch (java.beans.PropertyVetoException pv) {
			Loggers.logIgnoredThrowable(logger, pv);
		}
		if (XCNFSettings.getInstance().isFitFrameToPane()) {
			Utilities.fitComponentInParent(this, getDesktopPane());
		}
	}

	public static void setDesktop(JDesktopPane desktop) {
		XcnfInternalFrame.desktop = desktop;
	}

	public static JDesktopPane getDesktop() {
		return desktop;
	}

	public static void setVollbild(boolean vollbild) {
		XcnfInternalFrame.vollbild = Boolean.valueOf(vollbild);
	}

	/**
	 * An {@link InternalFrameAdapter} listening to frame closing and
	 * deactivation.
	 */
	protected static class InternalFrameListener extends InternalFrameAdapter {

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Select the first remaining JInternalFrame
			JInternalFrame[] allFrames = desktop.getAllFrames();
			try {
				if (allFrames.length > 0) {
					allFrames[0].setSelected(true);
				}
			} catch (PropertyVetoException pv) {
				Loggers.logIgnoredThrowable(logger, pv);
			}
		}

		@Override
		public void internalFrameDeactivated(InternalFrameEvent e) {
			// Stop a running edit, or cancel it if it cannot be stopped.
			if (!EditorControl.stopEditing()) {
				EditorControl.cancelEditing();
			}
		}
	}

	/**
	 * Handles closing of the frame and allows vetoing it.
	 */
	protected class InternalFrameChangeListener implements VetoableChangeListener {

		@Override
		public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
			if (!IS_CLOSED_PROPERTY.equals(evt.getPropertyName())) {
				return;
			}
			// The value is unboxed without a null check, so a close event is expected to carry
			// non-null Boolean values.
			boolean newValue = ((Boolean) evt.getNewValue()).booleanValue();

			if (!newValue) {
				// Only interested in closing.
				return;
			}

			boolean oldValue = ((Boolean) evt.getOldValue()).booleanValue();
			if (oldValue == newValue) {
				// Don't pass a same value.
				return;
			}

			// The veto exception stops JInternalFrame from closing; close() below runs only once
			// the close is accepted.
			if (vetoOnClose()) {
				throw new PropertyVetoException("Not allowed", evt);
			}
			// A temporary close lets the frame close without dispose and desktop removal, so it
			// can be shown again later.
			if (!temporaryClose) {
				close();
			}
		}

		/**
		 * Override if necessary. Does nothing and returns false by default.
		 */
		protected boolean vetoOnClose() {
			return false;
		}

	}

}
