package xcnf.core.awt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

/**
 * A {@link BorderLayout} that removes the component that sat in a region from the container when
 * another one is added to the same region, so a rebuilt panel shows no stale component.
 */
public class XBorderLayout extends BorderLayout {

	private static final long serialVersionUID = 1L;

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		// The lookup and the replacement happen under the tree lock, so no layout runs in between.
		synchronized (comp.getTreeLock()) {
			// A null constraint means CENTER, as in BorderLayout. The lookup must come before
			// super replaces the entry.
			Component previous = getLayoutComponent(constraints == null ? CENTER : constraints);
			super.addLayoutComponent(comp, constraints);
			if (previous != null && previous != comp) {
				Container parent = previous.getParent();
				// The previous component is removed only while it sits in the same container as
				// the new one.
				if (parent != null && parent == comp.getParent()) {
					parent.remove(previous);
				}
			}
		}
	}
}
