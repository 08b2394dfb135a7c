package xcnf.core.swing;

import java.awt.Component;
import java.beans.PropertyVetoException;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.workspace.UICreator;

/**
 * Opens view objects (e.g. charts) as internal frames on the desktop of the main window. A view
 * that is already open is brought to front instead of opened twice.
 */
public class DesktopWorkspaceManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DesktopWorkspaceManager.class);

	private final JDesktopPane desktop;
	/**
	 * Keyed by identity, not equals, so two equal views still get a frame each.
	 */
	private final Map<Object, JInternalFrame> openFrames = new IdentityHashMap<>();

	public DesktopWorkspaceManager(JDesktopPane desktop) {
		this.desktop = desktop;
	}

	/**
	 * Shows the view in the internal frame that <code>creator</code> makes for it; with
	 * <code>maximized</code> the frame fills the desktop.
	 */
	public void open(Object view, UICreator creator, boolean maximized) {
		JInternalFrame frame = openFrames.get(view);
		if (frame == null) {
			Component ui = creator.createUI(view);
			frame = ui instanceof JInternalFrame internalFrame ? internalFrame : wrap(ui);
			JInternalFrame opened = frame;
			// Closing the frame drops its entry, so opening the view again builds a new frame.
			opened.addInternalFrameListener(new InternalFrameAdapter() {
				@Override
				public void internalFrameClosed(InternalFrameEvent event) {
					openFrames.remove(view);
				}
			});
			openFrames.put(view, opened);
			desktop.add(opened);
			opened.setVisible(true);
		}
		// Also runs for a frame already open: it is restored from an icon and the maximized flag
		// is applied anew.
		try {
			frame.setIcon(false);
			frame.setMaximum(maximized);
			frame.setSelected(true);
		} catch (PropertyVetoException vetoed) {
			Loggers.logIgnoredThrowable(LOGGER, vetoed);
		}
		frame.toFront();
	}

	private static JInternalFrame wrap(Component ui) {
		JInternalFrame frame = new JInternalFrame(ui.getName(), true, true, true, true);
		frame.getContentPane().add(ui);
		frame.pack();
		return frame;
	}
}
