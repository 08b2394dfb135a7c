/*
 * Modal dialog around a ViewPanel for editing the rows of a tab mask, closed by OK once editing
 * stops. The second button converts the selected row to a GeneralCnfMaskPane. It opens the
 * XCNF_GCMP view dialog for the mask's name, type and parameter entries, serializes the result as
 * n, t and p elements, and writes it back into PANE_TYPE, PANE_COLUMNS and PANE_PARAMS. Callers
 * must set the selection, the column model and the source model before that button is used.
 */
package xcnf.core.view.panel;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.awt.Cursors;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.swing.XJButton;
import xcnf.core.util.ClassLoaderUtils;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.form.pane.GeneralCnfMaskPane;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.cmd.OkAbbCmdPanel;

/**
 * Dialog zum Bearbeiten der Felder einer Tab-Maske.
 */
public final class EditTabDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final ViewPanel myViewPanel;

	private int myRow;

	private ViewModel myColumnModel;

	private ViewModel mySrcModel;

	/**
	 * Konstruktor.
	 */
	public EditTabDialog(Window owner, ViewPanel viewPanel)
	{
		// Created with the default modality, so setVisible(true) blocks until the dialog is
		// hidden.
		super(owner, JDialog.DEFAULT_MODALITY_TYPE);
		myViewPanel = viewPanel;
		init();
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			Cursors.setDefaultCursor();
		}
		super.setVisible(visible);
	}

	private void init()
	{
		JButton guiButton = new XJButton("GeneralCnfMaskPane");
		guiButton.addActionListener(event -> guiAction());

		JButton okButton = new XJButton(Labels.okLabel());
		okButton.addActionListener(event -> okAction());
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(guiButton, BorderLayout.WEST);
		buttonPanel.add(okButton, BorderLayout.EAST);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		mainPanel.add(myViewPanel.getComponent(), BorderLayout.CENTER);
		mainPanel.add(new JPanel(), BorderLayout.NORTH);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		setTitle("Edit Tab Dialog");
		myViewPanel.start();
	}

	void setSelection(int rowIndex)
	{
		myRow = rowIndex;
		// Selects the model row in the panel and packs the dialog to fit the now shown content.
		ViewPanels.selectModelRowOf(myViewPanel, myRow);
		pack();
	}

	void setColumnModel(ViewModel model)
	{
		myColumnModel = model;
	}

	void setSrcModel(ViewModel model)
	{
		mySrcModel = model;
	}

	private void okAction()
	{
		// If editing cannot be stopped, for example because of invalid input, the dialog stays
		// open.
		if (!myViewPanel.stopEditing()) return;
		setVisible(false);
	}

	private void guiAction()
	{
		if (!myViewPanel.stopEditing()) return;
		ViewModel viewModel = myViewPanel.getViewModel();

		String gcmpType = GeneralCnfMaskPane.class.getName();
		// Legacy class names are mapped first so an older PANE_TYPE still counts as
		// GeneralCnfMaskPane.
		String type = ClassLoaderUtils.mapLegacyClassNameToDesiredClassName(
		        ViewModels.getValueAt(viewModel, myRow, "PANE_TYPE", String.class));
		boolean isGcmp = Objects.equals(type, gcmpType);

		if (!isGcmp) // type instanceof GeneralCnfMaskPane ?
		{
			String msg = "Der Maskentyp GeneralCnfMaskPane wird eingestellt!";
			int res = JOptionPane.showConfirmDialog(myViewPanel.getComponent(), msg,
			        "GeneralCnfMaskPane", JOptionPane.OK_CANCEL_OPTION);
			if (res != JOptionPane.OK_OPTION) return;
		}

		ViewDialog viewDialog = ViewDialogGenerator.generator(myViewPanel.getViewContext())
		        .viewName("XCNF_GCMP") //
		        .makeViewDialog(ViewPanels.getOwnerOf(myViewPanel), true, //
		                false);
		ViewModel viewDialogModel = viewDialog.getViewPanel().getViewModel();

		String params = ViewModels.getValueAt(viewModel, myRow, "PANE_PARAMS", String.class);
		String dip = null;
		// Prefills the editor only for rows that already use this pane type and have parameters:
		// each parsed entry becomes a row with its position i, and confirm marks the prefilled
		// rows as the current state.
		if (isGcmp && params != null)
		{
			GeneralCnfMaskPane gcmp = new GeneralCnfMaskPane();
			gcmp.parseParams(params, null);
			dip = gcmp.getDip();
			List<String> names = gcmp.getNames();
			int size = names.size();
			if (size > 0) // es gibt <n>'s / <t>'s
			{
				List<String> types = gcmp.getTypes();
				List<String> pars = gcmp.getParams();
				for (int i = 0; i < size; ++i)
				{
					int newRow = viewDialogModel.insertRow();
					ViewModels.setValueAt(viewDialogModel, names.get(i).trim(), newRow, "NAME");
					ViewModels.setValueAt(viewDialogModel, types.get(i).trim(), newRow, "TYPE");
					ViewModels.setValueAt(viewDialogModel, pars.get(i).trim(), newRow, "PARAMS");
					ViewModels.setValueAt(viewDialogModel, i, newRow, "POS");
				}
			}
			viewDialogModel.confirm();

			viewDialog.getViewPanel().start();
		}

		viewDialog.setVisible(true);

		OkAbbCmdPanel cmd = (OkAbbCmdPanel) viewDialog.getViewPanel().getCmdPanel();
		// On cancel nothing is written back, and the cancelled flag is reset for the next opening.
		if (cmd.getAndResetCancelledState()) return; // Click auf Abbruchbutton

		Writer writer = new StringWriter();

		// With no pane type yet but list columns present, the layout is generated from those
		// columns; each entry receives the same generated table, using PANE_COLUMNS or 1 when that
		// is null or not positive.
		if (type == null &&  // ist bislang keine Maske gesetzt ?
		    myColumnModel.getRowCount() > 0) // sind bislang Listen vorhanden ?
		{
			Integer cols = ViewModels.getValueAt(viewModel, myRow, "PANE_COLUMNS", Integer.class);
			int cls = cols != null && cols > 0 ? cols : 1;
			String name, type2;
			try (XmlOutWriter out = new XmlOutWriter(writer))
			{
				int rows = viewDialogModel.getRowCount();
				for (int i = 0; i < rows; ++i)
				{
					if (i > 0) out.newline();
					name = ViewModels.getValueAt(viewDialogModel, i, "NAME", String.class);
					type2 = ViewModels.getValueAt(viewDialogModel, i, "TYPE", String.class);
					out.putSTag("n");
					out.putRawContents(name);
					out.putETag("n");
					out.putSTag("t");
					out.putRawContents(type2);
					out.putETag("t");
					out.putSTag("p");
					out.newline();
					out.push();
					out.putRawContents(makeParams(cls));
					out.pop();
					out.putETag("p");
				}
				// After generating the layout, the tab columns are removed from the column model.
				CnfMaskDialog.removeTabColumnsFrom(myColumnModel);
			}
			catch (IOException exc)
			{
				Global.err(myViewPanel.getViewContext(), "can't write xml", exc);
			}
		}
		else // es exisitert bereits eine Maske oder keine Liste
		{
			// Otherwise the parsed dip, if any, is written first, followed by each entry with its
			// own edited parameters.
			try (XmlOutWriter out = new XmlOutWriter(writer))
			{
				if (dip != null)
				{
					out.putSTag("dip");
					out.putRawContents(dip);
					out.putETag("dip");
				}
				String name, type2;
				int rows = viewDialogModel.getRowCount();
				for (int i = 0; i < rows; ++i)
				{
					if (i > 0) out.newline();
					name = ViewModels.getValueAt(viewDialogModel, i, "NAME", String.class);
					type2 = ViewModels.getValueAt(viewDialogModel, i, "TYPE", String.class);
					params = ViewModels.getValueAt(viewDialogModel, i, "PARAMS", String.class);
					out.putSTag("n");
					out.putRawContents(name);
					out.putETag("n");
					out.putSTag("t");
					out.putRawContents(type2);
					out.putETag("t");
					out.putSTag("p");
					out.newline();
					out.push();
					out.putRawContents(params);
					out.pop();
					out.putETag("p");
				}
			}
			catch (IOException exc)
			{
				Global.err(myViewPanel.getViewContext(), "can't write xml", exc);
			}
		}

		// Written back whenever the user confirmed; an IOException is only reported, so whatever
		// the writer already holds is still stored, and PANE_COLUMNS is reset to 0.
		ViewModels.setValueAt(viewModel, gcmpType, myRow, "PANE_TYPE");

		ViewModels.setValueAt(viewModel, 0, myRow, "PANE_COLUMNS");

		ViewModels.setValueAt(viewModel, writer.toString(), myRow, "PANE_PARAMS");

	}

	private String makeParams(int cols)
	{
		int itemCount = myColumnModel.getRowCount();
		// Integer ceiling of itemCount / cols; for example, 7 items in 3 columns give (7 - 1) / 3
		// + 1 = 3 rows, and 0 items still give 1 row.
		int rows = (itemCount - 1) / cols + 1;
		StringBuilder paramsBuilder = new StringBuilder();
		paramsBuilder.append("<table>\n");
		paramsBuilder.append(" <cols>");
		for (int i = 0; i < cols; ++i)
		{
			if (i > 0) paramsBuilder.append(' ');
			paramsBuilder.append("pref fill");
		}
		paramsBuilder.append(" </cols>\n");

		paramsBuilder.append(" <rows>");
		for (int i = 0; i < rows; ++i)
		{
			if (i > 0) paramsBuilder.append(' ');
			paramsBuilder.append("pref");
		}
		paramsBuilder.append(" </rows>\n");

		paramsBuilder.append(" <emptyBorder>\n  <top>10</top>\n  <left>10</left>"
		        + "\n  <bottom>10</bottom>\n  <right>10</right>\n </emptyBorder>\n");

		int baseRow;
		int column = 0;
		int row = 0;
		// Items fill the grid row by row; the position advances even for items without a base row,
		// which leaves an empty cell, so with 2 columns item 2 lands at column 0, row 1.
		for (int i = 0; i < itemCount; ++i)
		{
			baseRow = myColumnModel.getBaseRow(i);
			if (baseRow != -1)
			{
				AbstractColumnDesc columnDesc = mySrcModel.getColumnDesc(baseRow);
				addItem(paramsBuilder, columnDesc.getColumnName(), column, row);
			}

			if (++column >= cols)
			{
				++row;
				column = 0;
			}
		}

		paramsBuilder.append("</table>\n");

		return paramsBuilder.toString();
	}

	private static void addItem(StringBuilder paramsBuilder, String columnName, int col, int row)
	{
		// Each logical column takes two cells, label at 2c and field at 2c + 1; for example column
		// 1, row 2 gives lcss "2,2,r,c" and css "3,2,f,f".
		col *= 2;
		paramsBuilder.append(" <mi>\n  <lcss>").append(col).append(',').append(row)
		        .append(",r,c</lcss>\n  <css>").append(col + 1);
		paramsBuilder.append(',').append(row).append(",f,f</css>\n  <column>").append(columnName)
		        .append("</column>\n </mi>\n");
	}

}
