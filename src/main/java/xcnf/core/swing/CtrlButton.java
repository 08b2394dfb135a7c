package xcnf.core.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;

/**
 * A button that remembers whether the control key was held and whether it was a double click at
 * the last mouse press, so its action can tell these clicks apart.
 */
public class CtrlButton extends XJButton {

	private static final long serialVersionUID = 1L;

	private boolean controlDown;
	private boolean doubleClick;

	public CtrlButton() {
		super();
		trackMouse();
	}

	public CtrlButton(Action action) {
		super(action);
		trackMouse();
	}

	/**
	 * A press comes before the action fires on release, so the action reads the state of the press
	 * that triggered it.
	 */
	private void trackMouse() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				controlDown = event.isControlDown();
				// Two or more presses in quick succession count as a double click.
				doubleClick = event.getClickCount() > 1;
			}
		});
	}

	@Override
	public CtrlButton small() {
		super.small();
		return this;
	}

	public boolean isControlDown() {
		return controlDown;
	}

	public boolean isDoubleClick() {
		return doubleClick;
	}
}
