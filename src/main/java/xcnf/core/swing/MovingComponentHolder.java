package xcnf.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPanel;

/**
 * A panel that holds one component (its client), which can move from holder to holder: a new
 * holder of the client takes it from the former one, whose listeners are told; a holder that lets
 * its client go ({@link #setClient(Component) setClient(null)}) gives it back to the holder that
 * had it before.
 */
public class MovingComponentHolder extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Told when the client moved to another holder. */
	@FunctionalInterface
	public interface MovingComponentListener {
		void componentMovedAway();
	}

	/** The holders that had each client, the current one on top. */
	private static final Map<Component, Deque<MovingComponentHolder>> HOLDERS = new WeakHashMap<>();

	private final List<MovingComponentListener> listeners = new ArrayList<>();
	private Component client;

	public MovingComponentHolder(Component client) {
		super(new BorderLayout());
		setClient(client);
	}

	public void addMovingComponentListener(MovingComponentListener listener) {
		listeners.add(listener);
	}

	public void setClient(Component newClient) {
		if (client != null) {
			release();
		}
		if (newClient != null) {
			Deque<MovingComponentHolder> holders = HOLDERS.computeIfAbsent(newClient, c -> new ArrayDeque<>());
			MovingComponentHolder former = holders.peek();
			holders.push(this);
			if (former != null && former.client == newClient) {
				former.remove(newClient);
				former.revalidate();
				former.repaint();
				former.listeners.forEach(MovingComponentListener::componentMovedAway);
			}
			add(newClient, BorderLayout.CENTER);
			client = newClient;
			revalidate();
			repaint();
		}
	}

	/** Lets the client go and, if this holder has it now, gives it back to the former holder. */
	private void release() {
		Component released = client;
		client = null;
		Deque<MovingComponentHolder> holders = HOLDERS.get(released);
		if (holders == null) {
			return;
		}
		boolean current = holders.peek() == this;
		holders.remove(this);
		if (current && released.getParent() == this) {
			remove(released);
			revalidate();
			repaint();
			MovingComponentHolder former = holders.peek();
			if (former != null) {
				former.add(released, BorderLayout.CENTER);
				former.client = released;
				former.revalidate();
				former.repaint();
			}
		}
	}
}
