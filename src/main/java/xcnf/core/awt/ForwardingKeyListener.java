package xcnf.core.awt;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A key listener that forwards every event to the listener of {@link #delegate()}; subclasses
 * override the methods whose events they handle first.
 */
public abstract class ForwardingKeyListener implements KeyListener {

	/**
	 * Called on every event, so the delegate may change between events. It must not return null.
	 */
	protected abstract KeyListener delegate();

	@Override
	public void keyTyped(KeyEvent e) {
		delegate().keyTyped(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		delegate().keyPressed(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		delegate().keyReleased(e);
	}
}
