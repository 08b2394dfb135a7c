/*
 * An export renderer for keylist-backed columns. If the column's editor is a KeylistEditor, the
 * cell key is turned into display text: either the keylist's own value for that key, or the value
 * of a configured column in the keylist's base model at the key's row. Null cells give an empty
 * string. Any other editor, or any runtime failure, falls back to value.toString().
 */
package xcnf.core.view.export;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.keylist.Keylist;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.export.renderer.PlainExportRenderer;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Rendert einen Keylist (Key, Value) Spaltenwert mit gewöhnlichem Export-Renderer.
 *
 */
public class ExpKeyList extends PlainExportRenderer {
    private static final Logger logger = LoggerFactory.getLogger(ExpKeyList.class);
	private String valueColumn;

	@Override
	public void setConfigurationString(String configString) {
		// The configuration string is the name of a column in the keylist's base model; without
		// it, the keylist's own value is used.
		valueColumn = configString.trim();
	}
	
	@Override
	public String renderString(SequentialViewModel model, Object value, int modelColumn) {

		if (value == null) {
			return "";
		}

		try {
			final Editor<?> editor;
			editor = model.getEditDesc(modelColumn).getEditor();
			
			if (editor instanceof KeylistEditor<?> keyListEditor) {
				final Keylist<?,?> keyList = keyListEditor.getKeylist();
				
				// This row indexes the keylist's base model and is used only when a value column
				// is set.
				int row = keyList.getRow(value);

				final ViewModel mod = keyList.getBaseModel();
				Object name = valueColumn != null
						? ViewModels.getValueAt(mod, row, valueColumn)
								: keyList.getValue(value);
		
				return Objects.toString(name, "");
			}
			else {
				return value.toString();
			}
			
		} catch (RuntimeException exc) {
			// The failure is logged and the raw value is exported instead, so one bad key does not
			// stop the export.
			Loggers.logHandledThrowable(logger, exc);
			return value.toString();
		}
	}
}
