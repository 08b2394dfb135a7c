package xcnf.core.swing.dialog;

import javax.swing.JDialog;
import javax.swing.Timer;

/**
 * Helpers to show dialogs.
 */
public final class JDialogUtilities {

	private static final int FADE_STEPS = 10;

	private JDialogUtilities() {
	}

	/**
	 * Shows the dialog and raises its opacity from transparent to opaque within
	 * <code>millis</code> milliseconds; with 0, or where the screen cannot make windows
	 * translucent, it is opaque at once. A modal dialog blocks here like
	 * {@link JDialog#setVisible(boolean)}.
	 */
	public static void fadeIn(JDialog dialog, int millis) {
		// setOpacity below 1 is only allowed on an undecorated window whose device supports
		// translucency. Otherwise the dialog is shown opaque at once.
		boolean translucent = millis > 0 && dialog.isUndecorated() && dialog.getGraphicsConfiguration().getDevice()
				.isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT);
		if (translucent) {
			dialog.setOpacity(0f);
			// There are ten steps of 0.1. For example, 300 ms gives 30 ms ticks, and below 10 ms
			// the delay stays 1 ms.
			Timer timer = new Timer(Math.max(1, millis / FADE_STEPS), null);
			timer.addActionListener(event -> {
				float opacity = Math.min(1f, dialog.getOpacity() + 1f / FADE_STEPS);
				dialog.setOpacity(opacity);
				if (opacity >= 1f) {
					timer.stop();
				}
			});
			// The timer starts before setVisible, which blocks for a modal dialog.
			timer.start();
		}
		dialog.setVisible(true);
	}
}
