package xcnf.core.awt;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import xcnf.core.Global;

/**
 * Sets the wait and the default cursor on a component and its window.
 */
public final class Cursors {

	private Cursors() {
	}

	public static void setWaitCursor(Component component) {
		// Blocks mouse input until setDefaultCursor is called.
		setCursor(Cursor.WAIT_CURSOR, component, true);
	}

	public static void setDefaultCursor(Component component) {
		// Hides the glass pane again, so clicks reach the window.
		setCursor(Cursor.DEFAULT_CURSOR, component, false);
	}

	/** Resets the cursor of the main frame. */
	public static void setDefaultCursor() {
		setDefaultCursor(Global.getMainFrame());
	}

	/**
	 * Sets the cursor of the given type (a constant of {@link Cursor}) on the component and its
	 * window; without a component the main frame is used. With <code>block</code> set, the glass
	 * pane of the window is shown with that cursor, so mouse clicks do not reach the window until
	 * the cursor is set again without <code>block</code>.
	 */
	public static void setCursor(int cursorType, Component component, boolean block) {
		// Without a component and without a main frame, nothing happens.
		Component target = component == null ? Global.getMainFrame() : component;
		if (target == null) {
			return;
		}
		Cursor cursor = Cursor.getPredefinedCursor(cursorType);
		target.setCursor(cursor);
		// The cursor is also set on the window, so it shows over the whole window and not only
		// over the component.
		Window window = target instanceof Window w ? w : SwingUtilities.getWindowAncestor(target);
		if (window != null) {
			window.setCursor(cursor);
		}
		JRootPane rootPane = target instanceof JComponent c ? c.getRootPane() : SwingUtilities.getRootPane(target);
		if (rootPane != null) {
			Component glassPane = rootPane.getGlassPane();
			// a glass pane without mouse listeners lets the clicks through
			if (glassPane.getMouseListeners().length == 0) {
				// This is added only once, so repeated calls never stack listeners.
				glassPane.addMouseListener(new MouseAdapter() {
				});
			}
			glassPane.setCursor(cursor);
			// The pane is shown only while blocking; a non-blocking call always hides it.
			glassPane.setVisible(block);
		}
	}
}
