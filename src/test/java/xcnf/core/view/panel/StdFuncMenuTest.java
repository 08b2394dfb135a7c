/*
 * Checks two parts of the standard functions without any database: the insert and delete button
 * fields of a ViewDesc decide what StdFunc.hasAction reports, and ConfigurableContextMenuBuilder
 * fills a popup menu with only the actions an ActionProvider offers, followed by its link actions.
 * Settings are configured once before all tests, because the builder takes its entries from
 * XCNFSettings.getInstance().
 */
package xcnf.core.view.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.panel.menu.ActionProvider;
import xcnf.core.view.panel.menu.ConfigurableContextMenuBuilder;

class StdFuncMenuTest {

	@BeforeAll
	static void configureSettings() {
		// Runs before any test so that XCNFSettings.getInstance() returns configured settings when
		// the menu builder reads its context menu entries.
		XCNFSettings.configureSafely();
	}

	@Test
	void viewDescButtonFieldsSwitchStandardFunctions() {
		final ViewDesc viewDesc = new ViewDesc();
		// A value of 0 disables the function and 1 enables it; setting insert to 1 afterwards
		// flips the result, so hasAction reads the field's current value on every call.
		viewDesc.setInsertButton(0);
		viewDesc.setDeleteButton(1);
		assertFalse(StdFunc.hasAction(viewDesc, StdFunc.ActionType.INSERT));
		assertTrue(StdFunc.hasAction(viewDesc, StdFunc.ActionType.DELETE));
		viewDesc.setInsertButton(1);
		assertTrue(StdFunc.hasAction(viewDesc, StdFunc.ActionType.INSERT));
	}

	@Test
	void contextMenuShowsOnlyTheActionsOfTheView() {
		// The map holds only insert and delete; every other action type yields an empty Optional
		// through ofNullable, which the builder must skip.
		final Map<StdFunc.ActionType, Action> actions = new EnumMap<>(StdFunc.ActionType.class);
		actions.put(StdFunc.ActionType.INSERT, newAction("insert"));
		actions.put(StdFunc.ActionType.DELETE, newAction("delete"));
		final ActionProvider provider = new ActionProvider() {
			@Override
			public Optional<Action> getAction(final StdFunc.ActionType actionType) {
				return Optional.ofNullable(actions.get(actionType));
			}

			@Override
			public List<Action> getLinkActions() {
				// A fresh link action is built on each call; its name becomes the text of the last
				// menu item.
				return List.of(newAction("link"));
			}
		};
		final JPopupMenu menu = ConfigurableContextMenuBuilder
				.newBuilder(XCNFSettings.getInstance().getContextMenuEntries())
				.buildContextMenu(new JPopupMenu(), provider);
		// Only JMenuItem components are kept, so any other menu components are left out of the
		// comparison; the expected order is insert, delete, then the link action.
		final List<String> items = java.util.Arrays.stream(menu.getComponents())
				.filter(JMenuItem.class::isInstance).map(c -> ((JMenuItem) c).getText()).toList();
		assertEquals(List.of("insert", "delete", "link"), items);
	}

	/**
	 * Creates an action carrying only a name and doing nothing when performed; the name becomes
	 * the menu item's text.
	 */
	private static Action newAction(final String name) {
		return new AbstractAction(name) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
			}
		};
	}
}
