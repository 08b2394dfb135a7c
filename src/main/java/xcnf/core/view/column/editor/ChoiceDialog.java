/*
 * Modal dialog that lets the user tick entries of a keylist-backed choice model in a ChoiceTable,
 * optionally reorder them, and return the result as a Set, a String or a number. Callers construct
 * it and may call setParams and setFixed. They then call one public init, which builds the base
 * model, the choice model, the table and the GUI; setFilter, setNotEmpty, setValue and
 * setVisible(true) all rely on that. The expand/reduce button and setVisible(false) switch the
 * table between its expanded and reduced column sets, and up/down reordering is only enabled while
 * reduced. After the modal dialog closes, isCancelled and getValue report the outcome.
 */
package xcnf.core.view.column.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Optional;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.Labels;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Utilities;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanelAdapter;

public class ChoiceDialog extends JDialog implements TableModelListener {
    private static final long serialVersionUID = 1L;
    /**
     * Cap on the scroll pane height enforced by pack; content taller than this is scrolled instead
     * of growing the dialog.
     */
    private static final int MAX_SRCOLLPANE_HEIGHT = 500;
    private final ViewContext context;
    private String myParams;
    private ChoiceModel myChoiceModel;
    private ChoiceTable myChoiceTable;
    final private JButton okButton = new XJButton(), cancelButton = new XJButton();
    private JButton upButton, downButton, expandReduceButton;
    private JPanel mainPanel;
    private JScrollPane scrollPane;
    private JPanel tablePane;
    /**
     * Starts true, so a dialog closed before OK is ever pressed reports a cancel; only okAction
     * sets it false.
     */
    private boolean cancelled = true;
    final private Component myField;
    final private int myWidth;
    /**
     * When true, up/down buttons are built and setValue/getValue use the String form; setFixed
     * clears it.
     */
    private boolean myOrdered;
    private boolean keyBased;
    /**
     * Model column checked by tableChanged; set by setNotEmpty and left at -1 when the column name
     * is unknown.
     */
    private int myNotEmptyIndex;
    /**
     * Class name handed to ViewContexts.newInstanceOf by makeChoiceModel; null means a plain
     * ChoiceModel.
     */
    private String myChoiceModelType;
    /**
     * Read by the private init and passed to the base model, so setFixed must be called before
     * init.
     */
    private boolean fixed;
    private ChoiceEditorFilter myFilter;
    /**
     * When true there is no cancel button and the window close request is ignored, leaving OK as
     * the only way out.
     */
    final private boolean uncancelable;

    // ******************** Interface ********************

    protected ChoiceDialog(ViewContext ctx, Frame parent, Component field, int width,
            boolean ordered) {
        this(ctx, parent, field, width, ordered, false);
    }

    /**
     * Choice Dialog constructor.
     *
     * @param ctx          View context
     * @param parent       Frame
     * @param field        Component that calls Choice Dialog
     * @param width        Width of dialog table
     * @param ordered      True if ordered choice
     * @param uncancelable True if no cancel button is present
     */
    public ChoiceDialog(ViewContext ctx, Frame parent, Component field, int width,
            boolean ordered, boolean uncancelable) {
        super(parent, true);
        this.context = ctx;
        this.myField = field;
        this.myWidth = width;
        this.myOrdered = ordered;
        this.uncancelable = uncancelable;
    }

    /**
     * Get View Context.
     *
     * @return View context
     */
    public ViewContext getViewContext() {
        return this.context;
    }

    /**
     * Set column parameters.
     *
     * @param params Column parameters as String
     */
    void setParams(String params) {
        this.myParams = params;
    }

    /**
     * Set filter of ChoiceEditor.
     *
     * @param filter ChoiceEditorFilter
     * @param row    Row to be peforfmed this action
     */
    void setFilter(ChoiceEditorFilter filter, int row) {
        // Requires init to have run, since the filter is attached to the existing choice model: it
        // receives the row and the base model, is added and enabled as a selector, and evaluate
        // then re-filters the rows.
        this.myFilter = filter;
        if (this.myFilter != null) {
            this.myFilter.setRow(row);
            this.myFilter.setModel(this.myChoiceModel.getBaseModel());
            this.myChoiceModel.addSelector(this.myFilter);
            this.myChoiceModel.enableSelector(this.myFilter, null);
            this.myChoiceModel.evaluate();
        }
    }

    /**
     * Remove filter of ChoiceEditor.
     */
    void removeFilter() {
        // evaluate re-applies the remaining selectors; the field is cleared last, so a second call
        // does nothing.
        if (this.myFilter != null) {
            this.myChoiceModel.removeSelector(this.myFilter);
            this.myChoiceModel.evaluate();
            this.myFilter = null;
        }
    }

    public void init(String keylistName, String sortColumn, String validColumn,
            String leafColumn, String infoColumn, int infoWidth, String choiceModelType) {
        // Single-info-column form: the column and its width are wrapped in one-element arrays.
        this.init(keylistName, sortColumn, validColumn, leafColumn, new String[] { infoColumn },
                new int[] { infoWidth }, choiceModelType);
    }

    public void init(String keylistName, String sortColumn, String validColumn, String leafColumn,
            String[] infoColumn, int[] infoWidth, String choiceModelType) {
        // Stored before the private init so makeChoiceModel, called from there, sees the requested
        // model type.
        this.myChoiceModelType = choiceModelType;
        this.init(keylistName, sortColumn, validColumn, leafColumn, infoColumn, infoWidth);
    }

    private void init(String keylistName, String sortColumn, String validColumn, String leafColumn,
            String[] infoColumn, int[] infoWidth) {
        // The base model needs the fixed flag and info columns before setKeylistModel; startInfo
        // is read afterwards to tell the table where info columns begin.
        ChoiceBaseModel baseModel = new ChoiceBaseModel(this.context);
        if (this.fixed) {
            baseModel.setFixed();
        }
        if (infoColumn != null) {
            baseModel.setInfoColumns(infoColumn);
        }
        baseModel.setKeylistModel(keylistName, sortColumn, validColumn, leafColumn);
        int startInfo = baseModel.getStartInfo();
        // makeChoiceModel reads myParams, so setParams must precede init.
        this.myChoiceModel = this.makeChoiceModel();
        this.myChoiceModel.setBaseModel(baseModel);
        this.myChoiceTable = new ChoiceTable(this.myChoiceModel, this.myWidth, startInfo, infoWidth);
        this.myChoiceTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Space flips the check-box value (model column 0) of every selected row, using
                // the model row indices returned by JTables.selectedModelRowsOf; an empty
                // selection does nothing.
                if (e.getKeyChar() == ' ') {
                    // Activate selection by pressing SPACE
                    if (ChoiceDialog.this.myChoiceTable.getSelectionModel().isSelectionEmpty()) {
                        return;
                    }
                    ViewModel choiceModel = ChoiceDialog.this.myChoiceTable.getModel();
                    int[] selected = JTables.selectedModelRowsOf(ChoiceDialog.this.myChoiceTable);
                    for (int row : selected) {
                        // The cast assumes column 0 holds a non-null Boolean.
                        Boolean sel = (Boolean) choiceModel.getValueAt(row, 0);
                        choiceModel.setValueAt(!sel, row, 0);
                    }
                } else if (e.getKeyChar() == '\n') {
                    // Activate validation and close by pressing ENTER
                    ChoiceDialog.this.okButton.doClick();
                }
            }
        });
        // ChoiceTable is built reduced; switching to expanded shows the check-box column and all
        // rows, matching the left icon and disabled up/down buttons set in makeGUI.
        this.myChoiceTable.setExpanded(true);
        // Gives the choice model access to this dialog's table through a ViewPanelAdapter.
        this.myChoiceModel.setViewPanel(new ViewPanelAdapter() {
            @Override
            public Optional<JTable> getOptionalJTable() {
                return Optional.of(ChoiceDialog.this.myChoiceTable);
            }
        });
        this.makeGUI();
    }

    public void setNotEmpty(String columnName) {
        // Call after init. When the column exists the dialog listens to the model and runs
        // tableChanged once immediately so OK starts in the right state; an unknown name leaves OK
        // enabled and unchecked.
        this.myNotEmptyIndex = this.myChoiceModel.findColumn(columnName);
        if (this.myNotEmptyIndex != -1) {
            this.myChoiceModel.addTableModelListener(this);
            this.tableChanged(null);
        }
    }

    /**
     * Constructs User Interface.
     */
    protected void makeGUI() {
        this.mainPanel = new JPanel(new BorderLayout());
        this.cancelButton.setText(Labels.cancelLabel());
        this.cancelButton.addActionListener(event -> this.cancelAction());
        this.okButton.setText(Labels.okLabel());
        this.okButton.addActionListener(event -> this.okAction());
        // Up/down start disabled because the table starts expanded; reordering is only enabled in
        // the reduced view.
        if (this.myOrdered) {
            this.upButton = new XJButton(XCNFSettings.getInstance().getUpIcon());
            this.upButton.setEnabled(false);
            this.upButton.addActionListener(event -> this.upAction());
            this.downButton = new XJButton(XCNFSettings.getInstance().getDownIcon());
            this.downButton.setEnabled(false);
            this.downButton.addActionListener(evt -> this.downAction());
            this.expandReduceButton = new XJButton(XCNFSettings.getInstance().getLeftIcon());
            this.expandReduceButton.setEnabled(true);
            // Toggles according to the table's current state, so icon and button states stay in
            // step with expandAction and reduceAction.
            this.expandReduceButton.addActionListener(event -> {
                if (this.myChoiceTable.isExpanded()) {
                    this.reduceAction(false);
                } else {
                    this.expandAction();
                }
            });
        }

        JPanel cmdPanel = new JPanel(new FlowLayout());
        cmdPanel.add(this.okButton);
        if (!this.uncancelable) {
            cmdPanel.add(this.cancelButton);
        } else {
            // With no cancel button the close box must do nothing, otherwise the user could leave
            // without pressing OK.
            this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(cmdPanel, BorderLayout.EAST);

        JPanel udPanel = new JPanel(new VerticalFlowLayout());
        JPanel erPanel = new JPanel(new VerticalFlowLayout());
        if (this.myOrdered) {
            udPanel.add(this.upButton);
            udPanel.add(this.downButton);
            erPanel.add(this.expandReduceButton);
        }
        JPanel controlPanel = new JPanel(new BorderLayout());
        if (this.myOrdered) {
            controlPanel.add(udPanel, BorderLayout.NORTH);
        }
        // erPanel is added in both cases but only holds a button when ordered.
        controlPanel.add(erPanel, BorderLayout.SOUTH);

        this.mainPanel.add(controlPanel, BorderLayout.WEST);
        this.mainPanel.add(cmdPanel, BorderLayout.SOUTH);

        this.getContentPane().setLayout(new BorderLayout());
        // buildMainPanel creates scrollPane and packs; the pack override depends on scrollPane, so
        // it can only run after this point.
        this.buildMainPanel();
    }

    private void buildMainPanel() {

        // Runs again on every expand or reduce: the old scroll pane is replaced by a fresh one
        // around the table, and mainPanel is removed before being re-added so the content pane
        // holds it once; pack then sizes the dialog to the new columns.
        if (this.scrollPane != null) {
            this.mainPanel.remove(this.scrollPane);
        }
        this.tablePane = new JPanel(new BorderLayout());
        this.tablePane.add(this.myChoiceTable, BorderLayout.CENTER);

        this.scrollPane = new JScrollPane(this.tablePane);
        this.mainPanel.add(this.scrollPane, BorderLayout.CENTER);

        this.getContentPane().remove(this.mainPanel);
        this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
        this.pack();

    }

    protected ChoiceModel makeChoiceModel() {
        ChoiceModel result;
        try {
            // A null type yields a plain ChoiceModel; otherwise the named class is created through
            // the view context, and reflection failures surface as IllegalStateException.
            result = this.myChoiceModelType == null
                    ? new ChoiceModel()
                    : ViewContexts.newInstanceOf(this.getViewContext(), this.myChoiceModelType,
                            ChoiceModel.class);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
            throw new IllegalStateException(failure);
        }
        if (this.myParams != null) {
            result.setParams(this.myParams);
        }
        return result;
    }

    // **************** TableListener ****************
    @Override
    public void tableChanged(TableModelEvent evt) {
        // OK is enabled only while at least one row holds TRUE in the not-empty column, so with
        // zero rows it stays disabled. The event argument is never read, which lets setNotEmpty
        // pass null.
        boolean enabled = false;
        int rows = this.myChoiceModel.getRowCount();
        for (int i = 0; i < rows; i++) {
            if ((Boolean) this.myChoiceModel.getValueAt(i, this.myNotEmptyIndex)) {
                enabled = true;
                break;
            }
        }
        this.okButton.setEnabled(enabled);
    }

    /**
     * Set value to be edited.
     *
     * @param value Value as an Object
     */
    public void setValue(Object value) {
        // Key-based wins over ordered; in the last case a value that is not a Number, null
        // included, leaves the model untouched.
        if (this.keyBased) {
            this.myChoiceModel.loadFromSet((Set) value);
        } else if (this.myOrdered) {
            this.myChoiceModel.loadFromString((String) value);
        } else if (value instanceof Number num) {
            this.myChoiceModel.load(num);
        }
    }

    /**
     * Get the edited value.
     *
     * @return Edited value
     */
    public Object getValue() {
        // Mirrors setValue: a Set when key-based, a String when ordered, otherwise storeToValue.
        if (this.keyBased) {
            return this.myChoiceModel.storeToSet();
        } else if (this.myOrdered) {
            return this.myChoiceModel.storeToString();
        }
        return this.myChoiceModel.storeToValue();
    }

    /**
     * Get Choice model.
     *
     * @return ChhoiceModel
     */
    protected final ChoiceModel getChoiceModel() {
        return this.myChoiceModel;
    }

    /**
     * Get Choice model type name.
     *
     * @return ChoiceModel type name as String
     */
    protected final String getChoiceModelType() {
        return this.myChoiceModelType;
    }

    // Overridden java.awt.Dialog methods
    @Override
    public void setVisible(boolean visable) {
        if (visable) {
            // Set the focus on the cancel button
            this.cancelButton.requestFocus();
            // Ordered dialogs are packed before centering on the calling field, so centering uses
            // the packed size; others are centered first and packed after. Only ordered dialogs
            // then move focus from the cancel button to the table.
            if (this.myOrdered) {
                this.pack();
            }
            Utilities.centerDialogToReference(this, this.myField);
            if (!this.myOrdered) {
                this.pack();
            }
            Cursors.setDefaultCursor();
            if (this.myOrdered) {
                this.myChoiceTable.requestFocus();
            }
        } else {
            // Hiding resets the table to reduced with closing=true, which skips rebuilding the
            // panel and re-centering.
            this.reduceAction(true);
        }
        super.setVisible(visable);
    }

    @Override
    public void pack() {
        // The first pack gives the natural size; if the scroll pane is taller than the cap its
        // preferred size is fixed and the dialog packed again. Example: an 800-high, 300-wide pane
        // becomes 316 by 500.
        super.pack();
        int height = this.scrollPane.getHeight();
        if (height > MAX_SRCOLLPANE_HEIGHT) {
            int width = this.scrollPane.getWidth();
            this.scrollPane.setPreferredSize(new Dimension(width + 16, MAX_SRCOLLPANE_HEIGHT));
            super.pack();
        }

    }

    // **************** Event handlers ****************
    final void okAction() {
        // Set before hiding, because the caller resumes once the modal setVisible(true) returns
        // and reads isCancelled then.
        this.cancelled = false;
        this.setVisible(false);
    }

    final void cancelAction() {
        this.cancelled = true;
        this.setVisible(false);
    }

    final void upAction() {
        this.myChoiceTable.upElement();
    }

    final void downAction() {
        this.myChoiceTable.downElement();
    }

    /**
     * Expanded view shows the check-box column and all rows with reordering disabled; the panel is
     * rebuilt and re-centered because the dialog size changes.
     */
    final void expandAction() {
        this.myChoiceTable.setExpanded(true);
        if (this.myOrdered) {
            this.expandReduceButton.setIcon(XCNFSettings.getInstance().getLeftIcon());
            this.upButton.setEnabled(false);
            this.downButton.setEnabled(false);
        }
        this.buildMainPanel();
        Utilities.centerDialogToReference(this, this.myField);
    }

    /**
     * Reduced view hides the check-box column and enables reordering; when closing, the rebuild
     * and re-centering are skipped.
     */
    private void reduceAction(boolean closing) {
        this.myChoiceTable.setExpanded(false);
        if (this.myOrdered) {
            this.expandReduceButton.setIcon(XCNFSettings.getInstance().getRightIcon());
            this.upButton.setEnabled(true);
            this.downButton.setEnabled(true);
        }
        if (!closing) {
            this.buildMainPanel();
            Utilities.centerDialogToReference(this, this.myField);
        }
    }

    /**
     * To know if the Cancel button was pushed. Called after the
     * ChoiceDialog is visable has been closed.
     *
     * @return True is Cancel button was pushed
     */
    public boolean isCancelled() {
        return this.cancelled;
    }

    final void setFixed() {
        // Must precede init and makeGUI: ordering is turned off, so no up/down controls are built
        // and values go through the key-based or Number path.
        this.myOrdered = false;
        this.fixed = true;
    }

    public void setKeyBased(boolean keyBased) {
        // Key-based mode makes setValue and getValue use a Set, ahead of the ordered and Number
        // forms.
        this.keyBased = keyBased;
    }

}
