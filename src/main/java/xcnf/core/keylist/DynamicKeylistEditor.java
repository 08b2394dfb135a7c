/*
 * Editor whose keylist is narrowed, once setDataPanel runs, to the entries whose keys appear in
 * one column of the panel's data. setDataPanel generates a fresh view model from the keylist's
 * view name and turns the key, value and valid indexes into column names. It builds a
 * DynamicKeylist on that model, fills it once and subscribes it to the panel's base model. From
 * then on getKeylist returns the dynamic list.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;

/**
 * Keylisteneditor für {@link DynamicKeylist}.
 *
 * @param <T>
 *         Feldtyp des Editors
 */
public final class DynamicKeylistEditor<T extends KeylistField> extends KeylistEditor<T> {

	private static final long serialVersionUID = 1L;

	private DynamicKeylist<?, ?> dynamicKeylist;

	public final void setDataPanel(final ViewPanel panel, final int column) {
		// On the first call this is the superclass keylist; after dynamicKeylist is set below, it
		// returns the dynamic list.
		final var keylist = getKeylist();
		final var viewName = keylist.getModel().getViewDesc().getViewName();
		final ViewContext context = keylist.getModel().getViewContext();
		final ViewModel viewModel = ViewModelGenerators.generateViewModel(context, viewName, true);
		final var keyColumn = viewModel.getColumnDesc(keylist.getKeyIndex()).getColumnName();
		final var valueColumn = viewModel.getColumnDesc(keylist.getValueIndex()).getColumnName();
		String validColumn = null;
		// -1 means the keylist has no valid column, and the null passed on reflects that.
		if (keylist.getValidIndex() != -1) {
			validColumn = viewModel.getColumnDesc(keylist.getValidIndex()).getColumnName();
		}

		final var newKl = new DynamicKeylist<>(
				keylist.getKeylistName(),
				ViewModels.ensureFilterModel(viewModel),
				keyColumn,
				valueColumn,
				validColumn
		);

		newKl.init();

		final var src = panel.getViewModel().getBaseModel();
		// Filled from the current rows before listening, because tableChanged reacts only to later
		// changes.
		DynamicKeylist.doRebuild(src, column, newKl, keylist);
		newKl.setListen(keylist, src, column);

		this.dynamicKeylist = newKl;
	}

	@Override
	public final <K, V> Keylist<K, V> getKeylist() {
		// Falls back to the superclass keylist until setDataPanel has run.
		return dynamicKeylist == null ? super.getKeylist() : (Keylist<K, V>) dynamicKeylist;
	}

}
