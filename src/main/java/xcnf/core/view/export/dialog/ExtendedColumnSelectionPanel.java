/*
 * Extends the column selection panel with a tree view of the columns when a non-empty tree spec is
 * given. For an empty spec or "[ ]", the plain list panel fills the container. Otherwise the list
 * goes into a "Liste" tab and a tree table into a "Baum" tab, with the grid's filter panel above
 * both. A listener on the grid model passes the current text selector to the tree model, so both
 * views filter the same way.
 */
package xcnf.core.view.export.dialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXTreeTable;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.TextSelector;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.CnfTablePanel;

public final class ExtendedColumnSelectionPanel extends ColumnSelectionPanel {
	private static final long serialVersionUID = 1L;
	private static final String EMPTY_TREE_SPEC = "[ ]";

	private TreeTableModelAdapter myTtm;
	private final JDialog myDialog;

	public ExtendedColumnSelectionPanel(JDialog dialog, ViewModel model, GridColumnModel columnModel, String treeSpec) {
		super(model, columnModel, treeSpec);
		myDialog = dialog;
	}

	@Override
	protected void initialize(Container container, String treeSpec) {
		if (treeSpec.isEmpty() || EMPTY_TREE_SPEC.equals(treeSpec)) {
			super.initialize(container, treeSpec);
			return;
		}

		JPanel defaultView = new JPanel();

		super.initialize(defaultView, treeSpec);

		// The tree model reads the same column model as the list view, so both views show one set
		// of columns.
		myTtm = new TreeTableModelAdapter(getColumnModel(), new ColumnHierarchyProvider(), "Attribut", "P");

		JXTreeTable treeTable = new JXTreeTable(myTtm);

		// Narrows the second column and then moves it to the front.
		treeTable.getColumn(1).setMaxWidth(25);

		JScrollPane scrollPane = new JScrollPane(treeTable);
		JTabbedPane tabbedPane = new JTabbedPane();

		tabbedPane.addTab("Liste", defaultView);
		tabbedPane.addTab("Baum", scrollPane);
		tabbedPane.addChangeListener(event -> {
			// The dialog's size is captured before the tab contents are refreshed and then set as
			// its preferred size, so pack() keeps the current size.
			Dimension dim = myDialog.getSize();
			if (tabbedPane.getSelectedIndex() == 0) {
				// Expanding and reducing in this order refreshes the list and leaves its expansion
				// state as it was: a collapsed grid ends collapsed and an expanded one ends
				// expanded.
				if (!myGridPanel.getViewModel().isExpanded()) {
					myGridPanel.doExpand();
					myGridPanel.doReduce();
				} else {
					myGridPanel.doReduce();
					myGridPanel.doExpand();
				}
			} else if (tabbedPane.getSelectedIndex() == 1) {
				if(myGridPanel instanceof CnfTablePanel ctp) {
					ctp.rebuild(false);
				}
			}
			myDialog.setPreferredSize(dim);
			myDialog.pack();
		});

		treeTable.moveColumn(1, 0);

		container.setLayout(new BorderLayout());
		container.add(tabbedPane, BorderLayout.CENTER);
		container.add(myGridPanel.getFilterPanel().getFilterPanelComponent(), BorderLayout.NORTH);

		FilterModel gridModel = (FilterModel) myGridPanel.getViewModel();

		gridModel.addTableModelListener(event -> {
			// Uses selector 0 when it is a TextSelector and otherwise casts selector 1, on the
			// assumption that one of the first two selectors is the text filter.
			AbstractSelector firstSelector = gridModel.getSelector(0);
			TextSelector selector = firstSelector instanceof TextSelector textSelector ?
					textSelector : (TextSelector) gridModel.getSelector(1);

			myTtm.setSelector(selector);

			treeTable.repaint();
		});
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);

		// the tree view only exists for a non-empty tree spec
		if (myTtm != null)
			myTtm.setEditable(editable);
	}

}
