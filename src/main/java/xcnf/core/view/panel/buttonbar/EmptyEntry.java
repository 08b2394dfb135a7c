package xcnf.core.view.panel.buttonbar;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Optional;

import javax.swing.Box;

import xcnf.core.view.panel.menu.ActionProvider;

/**
 * Abstand in der Buttonleiste.
 */
public final class EmptyEntry implements ButtonBarEntry {

	private final int gap;

	private EmptyEntry(final int gap) {
		this.gap = gap;
	}

	/**
	 * @return ein Eintrag ohne eigene Größe, der nur den Abstand des Layouts einfügt
	 */
	public static EmptyEntry of() {
		return new EmptyEntry(0);
	}

	public static EmptyEntry of(final int gap) {
		return new EmptyEntry(gap);
	}

	@Override
	public Optional<Component> createButtonBarEntryComponent(final ActionProvider actionProvider, final ButtonRegistry buttonRegistry) {
		// Always present, unlike entries tied to a function; a gap of 0 gives a zero-size area,
		// e.g. of(6) a 6 by 6 px spacer.
		return Optional.of(Box.createRigidArea(new Dimension(gap, gap)));
	}
}
