/*
 * Edits a cell value describing export columns, stored as a run of tagged entries, through a
 * dialog that shows a helper table with one row per master column. startCellEditing fills that
 * table from the master model and the current value, opens the dialog and, when it returns a
 * panel, turns the table back into tagged text as the new value. setXmlValueOnModel parses the
 * text into table rows and getXmlValue writes rows back in the same tag order. Both are public and
 * static and take the model they work on as a parameter.
 */
package xcnf.core.view.export;

import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

import xcnf.core.Global;
import xcnf.core.parser.XmlIn;
import xcnf.core.parser.XmlOut;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.editor.AbstractBasicTextEditorFactory;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.dialog.XViewDialogs;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;

/**
 * editor for export column mapping display
 */
public class ColumnMapEditor extends AbstractBasicTextEditorFactory {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the view definition generated for the helper table; being protected and not final, a
	 * subclass can assign another.
	 */
	protected String myExportMap = "XCNF_EXPORT_MAP";

	/**
	 * Created on the first edit and reused for every later edit.
	 */
	private ViewPanel viewPanel;

	@Override
	public boolean editOnClick(final boolean selectMode) {
		// Outside select mode a click always starts editing; in select mode the superclass
		// decides.
		return !selectMode || super.editOnClick(selectMode);
	}

	@Override
	public boolean supportEditNext() { return false; }

	@Override
	protected void updateValue() {
		// An emptied value is stored as null.
		if (myValue instanceof String) {
			final String stringValue = (String) myValue;
			if (stringValue.isEmpty()) {
				myValue = null;
			} } }

	@Override
	protected String checkValue() { return(null); }

	@Override
	public void startCellEditing() {
		// The push is matched by a pop on both exits, including the early return.
		EditorControl.push();
		if (viewPanel == null) { makeViewPanel(); }
		// The master base model supplies the helper table's columns; without one an error is
		// reported and editing returns without changing the value.
		final ViewModel masterModel = ((ViewModel)myModel).getMasterBaseModel();
		if (masterModel == null) {
			Global.err(getViewContext(),"missing master model");
			EditorControl.pop();
			return;
		}
		setXmlValue(masterModel,Objects.toString(myValue));
		if (viewPanel != null) { viewPanel.getViewModel().confirm(); }
		// The dialog is anchored to the text field; when it returns no panel, myValue stays as it
		// was.
		final ViewPanel panel = XViewDialogs.openDialog(new XViewDialogs.XViewDialogBaseConfig(getViewContext(),Global.getMainFrame(),textField,null),viewPanel);
		if (panel != null) {
			myValue = viewPanel == null ? null : getXmlValue(viewPanel.getViewModel()); }
		if (textField != null) { textField.requestFocus(); }
		EditorControl.pop();
		stopCellEditing(); }

	/**
	 * initializes helper viewPanel
	 */
	private void makeViewPanel() {
		viewPanel = ViewPanelGenerators.generateViewPanel(getViewContext(), myExportMap, true);
		viewPanel.init();
		viewPanel.start();
	}

	/**
	 * fills auxiliary view panel with columns from master table and inits it with current value
	 *
	 * @param master containing columns from master table
	 * @param xmlValue current editor's value
	 */
	private void setXmlValue(final ViewModel master, final String xmlValue) {
		if ( viewPanel == null ) { return; }
		// Saving and restoring the selection keeps the user's row selected while all rows are
		// rebuilt.
		viewPanel.saveSelection();
		setXmlValueOnModel(viewPanel.getViewModel(),master,xmlValue);
		viewPanel.restoreSelection();
	}

	/**
	 * sets columns from master model onto selected model and inits model selection from xmlValue
	 * @param viewModel selected column or parameter model
	 * @param master master model containing columns from xcnf main model
	 * @param xmlValue current xml value of column model
	 */
	public static void setXmlValueOnModel(final ViewModel viewModel, final ViewModel master, final String xmlValue) {
		// Existing rows are deleted, then one row per non-dependent master column is inserted with
		// its name and labels, before the value is applied to them.
		final ViewModel baseModel = viewModel.getBaseModel();
		ViewModels.deleteAllRows(baseModel);
		viewModel.remap(true);
		final int columns = master.getColumnCount();
		for ( int column = 0 ; column < columns ; column++ ) {
			final AbstractColumnDesc columnDesc = master.getColumnDesc(column);
			if ( !columnDesc.dependent ) {
				final int row = baseModel.insertRow();
				ViewModels.setValueAt(baseModel, columnDesc.getColumnName(), row, "COLUMN_NAME");
				ViewModels.setValueAt(baseModel, columnDesc.getColumnLabel(), row, "COLUMN_LABEL");
				ViewModels.setValueAt(baseModel, columnDesc.getMaskLabel(), row, "MASK_LABEL");
			}
		}
		// Each entry starts with an n tag naming the column, followed by optional tags in fixed
		// order: l export name, r renderer, t value type, d, s, then the flags rw, hw, k and ll. A
		// missing n or unreadable content ends parsing, keeping the rows filled so far; e.g.
		// <n>A</n><l>Amount</l> sets EXPORT_NAME to Amount on row A.
		final XmlIn xml = new XmlIn(xmlValue);
		while ( xml.hasMore() ) {
			String  columnName = null;
			String  label      = null;
			String  renderer   = null;
			String  type       = null;
			String  dbfType    = null;
			String  dbfSize    = null;
			// Flags are reset for each entry, so a flag tag absent from an entry stores false on
			// the matched row.
			Boolean rwTagExists       = Boolean.FALSE;
			Boolean hwTagExists       = Boolean.FALSE;
			Boolean keyTagExists      = Boolean.FALSE;
			Boolean llTagExists       = Boolean.FALSE;
			if ( !xml.checkStartTag("n") ) { break; }
			columnName = xml.readContents();
			if ( columnName == null ) { break; }
			if ( !xml.checkEndTag("n")  ) { break; }
			if ( xml.checkStartTag("l") ) {
				label = xml.readContents();
				if ( label == null ) { break; }
				if ( !xml.checkEndTag("l") ) { break; }
			}
			if ( xml.checkStartTag("r") ) {
				renderer = xml.readContents();
				if ( renderer == null ) { break; }
				if ( !xml.checkEndTag("r") ) { break; }
			}
			if ( xml.checkStartTag("t") ) {
				type = xml.readContents();
				if ( type == null ) { break; }
				if ( !xml.checkEndTag("t") ) { break; }
			}
			if ( xml.checkStartTag("d") ) {
				dbfType = xml.readContents();
				if ( dbfType == null ) { break; }
				if ( !xml.checkEndTag("d") ) { break; }
			}
			if ( xml.checkStartTag("s") ) {
				dbfSize = xml.readContents();
				if ( dbfSize == null ) { break; }
				if ( !xml.checkEndTag("s") ) { break; }
			}
			if ( xml.checkStartTag("rw") ) {
				rwTagExists = Boolean.TRUE;
				if ( !xml.checkEndTag("rw") ) { break; }
			}
			if ( xml.checkStartTag("hw") ) {
				hwTagExists = Boolean.TRUE;
				if ( !xml.checkEndTag("hw") ) { break; }
			}
			if ( xml.checkStartTag("k") ) {
				keyTagExists = Boolean.TRUE;
				if ( !xml.checkEndTag("k") ) { break; }
			}
			if ( xml.checkStartTag("ll") ) {
				llTagExists = Boolean.TRUE;
				if ( !xml.checkEndTag("ll") ) { break; }
			}
			// An entry naming a column that the master does not list is skipped.
			int current = -1;
			final int rowCount = baseModel.getRowCount();
			for ( int i = 0 ; i < rowCount ; i++ ) {
				final String value = ViewModels.getValueAt(baseModel, i, "COLUMN_NAME", String.class);
				if ( value.equals(columnName) ) {
					current = i;
					break;
				}
			}
			if ( current == -1 ) { continue; }
			if ( label != null ) {
				ViewModels.setValueAt(baseModel, label, current, "EXPORT_NAME");
			}
			if ( renderer != null ) {
				ViewModels.setValueAt(baseModel, renderer, current, "RENDERER");
			}
			if ( type != null ) {
				// The type text maps to VAL_DEF: - gives 1 and any other text gives 2; getXmlValue
				// writes 1 back as - and other numbers as +.
				final int typeKeyValue = "-".equals(type) ? 1 : 2;
				ViewModels.setValueAt(baseModel, typeKeyValue, current, "VAL_DEF");
			}
			ViewModels.setValueAt(baseModel, rwTagExists, current, "RW");
			ViewModels.setValueAt(baseModel, hwTagExists, current, "HW");
			ViewModels.setValueAt(baseModel, keyTagExists, current, "KEY");
			ViewModels.setValueAt(baseModel, llTagExists, current, "LABEL");
		}
		viewModel.remap(true);
		viewModel.confirm();

	}

	/**
	 * extracts xml value from selected model;
	 * rows with an export name, renderer, value type or any flag set are output
	 */
	public static String getXmlValue(final ViewModel model) {
		// Rows are written in table order, each starting with its n tag, with optional tags in the
		// order setXmlValueOnModel reads them; set flags get the content x.
		final ViewModel baseModel = model.getBaseModel();
		final XmlOut xml = new XmlOut();
		final int rows = baseModel.getRowCount();
		for ( int row = 0 ; row < rows ; row++ ) {
			final String exportName = ViewModels.getValueAt(baseModel, row, "EXPORT_NAME", String.class);
			final String renderer   = ViewModels.getValueAt(baseModel, row, "RENDERER", String.class);
			final Integer valDef  = ViewModels.getValueAt(baseModel, row, "VAL_DEF", Integer.class);
			final Boolean rechtswert     = ViewModels.getValueAt(baseModel, row, "RW", Boolean.class);
			final Boolean hochwert = ViewModels.getValueAt(baseModel, row, "HW", Boolean.class);
			final Boolean key = ViewModels.getValueAt(baseModel, row, "KEY", Boolean.class);
			final Boolean label = ViewModels.getValueAt(baseModel, row, "LABEL", Boolean.class);
			// A row is written only if it has an export name, renderer or value type, or a set
			// flag; a null flag counts as not set.
			if ( ObjectUtils.anyNotNull(exportName,renderer,valDef)
					|| Stream.of(rechtswert,hochwert,key,label).anyMatch(Boolean.TRUE::equals) ) {
				final String columnName = ViewModels.getValueAt(baseModel, row, "COLUMN_NAME", String.class);
				xml.putStartTag("n");
				xml.putContents(columnName);
				xml.putEndTag("n");
				if ( exportName != null ) {
					xml.putStartTag("l");
					xml.putContents(exportName);
					xml.putEndTag("l");
				}
				if ( null != renderer ) {
					xml.putStartTag("r");
					xml.putContents(renderer);
					xml.putEndTag("r");
				}
				if (valDef != null) {
					xml.putStartTag("t");
					xml.putContents(valDef == 1 ? "-" : "+");
					xml.putEndTag("t");
				}
				if ( rechtswert != null && rechtswert ) {
					xml.putStartTag("rw");
					xml.putContents("x");
					xml.putEndTag("rw");
				}
				if (hochwert != null && hochwert) {
					xml.putStartTag("hw");
					xml.putContents("x");
					xml.putEndTag("hw");
				}
				if (key != null && key) {
					xml.putStartTag("k");
					xml.putContents("x");
					xml.putEndTag("k");
				}
				if (label != null && label) {
					xml.putStartTag("ll");
					xml.putContents("x");
					xml.putEndTag("ll");
				} } }
		return xml.getResult(); }

}
