package xcnf.core.view.select;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.DbiException;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDateGroup;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.SimpleViewSatellite;
import xcnf.core.view.model.AbstractViewModel;
import xcnf.core.view.model.ForwardingViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.validator.Validator;

/**
 * Adapter for the select model of an inner select view.
 */

public final class SelectModelAdapter extends ForwardingViewModel {

    /**
     * Delegate SelectModelAdapter -> DelegateSelectModelAdapter.
     */

    private final DelegateSelectModelAdapter delegate =
        new DelegateSelectModelAdapter();

    /**
     * Name of the inner view, without any leading ':'.
     */
    private String innerName;
    /**
     * Modifier text for the inner view; it always ends with "selectButton 0 selectFirst true".
     */
    private String modifier;
    private ViewFrame viewFrame;
    /**
     * May be null; the column count, findColumn and isModified all check for this, but the direct
     * getters do not.
     */
    private DataModel selectModel;
    private DataModel optionModel;
    /**
     * Set from a leading ':' in params; configure then turns off all selectors of the inner view.
     */
    private boolean disabled;

    /**
     * @return DelegateSelectModelAdapter instance.
     */

    @Override
    protected final ViewModel delegate() {
        return this.delegate;
    }

    void setSelectModel(DataModel selectModel) {
        this.selectModel = selectModel;
    }

    void setOptionModel(DataModel optionModel) {
        this.optionModel = optionModel;
    }

    /**
     * @param listener TableModelListener to add.
     */

    @Override
    public void addTableModelListener(TableModelListener listener) {
        // Listeners go to the real models, not the delegate, so events come from the select and
        // option models.
        if (selectModel != null) {
            selectModel.addTableModelListener(listener);
        }
        if (optionModel != null) {
            optionModel.addTableModelListener(listener);
        }
    }

    /**
     * @param listener TableModelListener to remove.
     */

    @Override
    public void removeTableModelListener(TableModelListener listener) {
        // Removed in the opposite order to addTableModelListener.
        if (optionModel != null) {
            optionModel.removeTableModelListener(listener);
        }
        if (selectModel != null) {
            selectModel.removeTableModelListener(listener);
        }
    }

    /**
     * The views name is stored, as well as the modifier extended by
     * {@code selectButton 0} and {@code selectFirst true}. A leading ':'
     * in the name disables the selectors of the inner view.
     *
     * @param params params to parse
     */

    @Override
    public void parseParams(String params) {
        // The braces are optional. Example: "Orders {a 1}" gives innerName "Orders" and modifier
        // "a 1 selectButton 0 selectFirst true".
        int startPos = params.indexOf('{');
        // Always added, so the inner view has no select button and its first row is selected.
        String additionalModifiers = "selectButton 0 selectFirst true";
        if (startPos != -1) {
            StringTokenizer tokenizer = new StringTokenizer(params);
            // The text between the first '{' and the first '}' is used; with no '}', substring
            // fails.
            int endPos = params.indexOf('}');

            // The first whitespace token is the name, so a name written right against '{' would
            // take part of the brace text with it.
            innerName = tokenizer.nextToken();
            modifier = params.substring(startPos+1, endPos) +
                " " + additionalModifiers;
        }
        else {
            innerName = params;
            modifier = additionalModifiers;
        }
        // An empty name throws here; ':' is removed, so the generator never sees it.
        if (innerName.charAt(0) == ':') {
            disabled = true;
            innerName = innerName.substring(1);
        }
    }

    /**
     * Creates an inner view frame using {@link ViewFrameGenerator} on the
     * name and modifier
     */

    @Override
    public void configure() {
        super.configure();

        ViewFrameGenerator generator =
            ViewFrameGenerator.generator(getViewContext());
        generator.viewName(innerName);
        generator.viewModifier(ViewDescModifier.of(modifier));

        generator.columnModifier((viewName, columnDescs) -> {
            for (AbstractColumnDesc columnDesc : columnDescs) {
                if (columnDesc instanceof ColumnDescDateGroup columnDescDateGroup) {
                    // Date group columns in the inner view are kept out of linking.
                    columnDescDateGroup.setNeverLinked(true);
                }
            }
        });

        this.viewFrame = generator.generateViewFrame();
        // The hash is added so the inner frame's id is unique even when the same inner view is
        // used more than once.
        this.viewFrame.setId(this.viewFrame.getId() + "@" + this.hashCode());
        if (disabled) {
            // Runs only after the frame exists, because its view panel model is needed.
            modifySelectors(viewFrame.getViewPanel().getViewModel());
        }
    }

    private static void setSelectorsEnabled(Selector[] selctors,
        boolean enabled) {
        Stream.of(selctors).
            forEach(columnDesc-> columnDesc.setEnabled(enabled));
    }

    private static void modifySelectors(ViewModel viewModel) {
        // Both column descs and selector descs are passed in as Selector arrays, and all of them
        // are disabled.
        setSelectorsEnabled(viewModel.getAllColumnDescs(), false);
        setSelectorsEnabled(viewModel.getAllSelectorDescs(), false);
    }

    /**
     * @return the number of columns
     */

    @Override
    public int getColumnCount() {
        // Before a select model is set, one column is reported; it matches the BDO_NR column that
        // findColumn returns.
        return selectModel == null ? 1 : selectModel.getColumnCount();
    }

    /**
     * @param columnIndex the column desired class.
     * @return {@code Class<?>} class of the column denoted.
     */

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Needs selectModel; fails with a NullPointerException if it has not been set.
        return selectModel.getColumnClass(columnIndex);
    }

    /**
     * @param columnIndex first column is zero
     * @return the column name
     */

    @Override
    public String getColumnName(int columnIndex) {
        return selectModel.getColumnName(columnIndex);
    }

    /**
     * @param rowIndex the row-index
     * @param columnIndex the column index
     * @return {@code Object}-value of the given field
     */

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return selectModel.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public EditDesc getEditDesc(int columnIndex) {
        return selectModel.getEditDesc(columnIndex);
    }

    /**
     * @return true if has been modified
     */

    @Override
    public boolean isModified() {
        boolean optionModified = false;

        if (optionModel != null) {
            // The option model counts only when a select model is also there.
            optionModified = selectModel != null && optionModel.isModified();
        }

        return optionModified || selectModel != null && selectModel.isModified();
    }

    /**
     * Confirms the select model.
     *
     * @param onConfirmBeforeFireConsumer the consumer
     */

    @Override
    public void confirm(Consumer<Void> onConfirmBeforeFireConsumer) {
        // Only the select model is confirmed, never the option model.
        this.selectModel.confirm(onConfirmBeforeFireConsumer);
    }

    @Override
    public String checkValueAt(Object value, int rowIndex, int columnIndex) {
        return this.selectModel.checkValueAt(value, rowIndex, columnIndex);
    }

    ViewFrame getViewFrame() {
        return this.viewFrame;
    }

    /**
     * DelegateViewModelAdapter delegating some operations to SelectModel.
     */

    class DelegateSelectModelAdapter extends DefaultViewModelAdapter {

        private static final long serialVersionUID = 1L;

        DelegateSelectModelAdapter() {
            // No ViewContext; this adapter works only on the fields of the outer object and the
            // satellite.
            super(null);
        }

        /**
         * @param columnName the column name to find
         * @return the index of the given column. If SelectModel does not
         *     exist, return 0 for BdoNr and -1 else.
         */

        @Override
        public int findColumn(String columnName) {
            if (selectModel == null) {
                // Fallback before a select model exists, matching getColumnCount returning 1.
                return "BDO_NR".equals(columnName) ? 0 : -1;
            }
            return selectModel.findColumn(columnName);
        }

        /**
         * @return the master model
         */

        @Override
        public ViewModel getMasterModel() {
            // Null until setMasterModel has been called.
            return satellite == null ? null : satellite.getMasterModel();
        }

        /**
         * Set the master model and its link
         *
         * @param masterModel the master model to set
         * @param linkDesc the link description
         */

        @Override
        public void setMasterModel(ViewModel masterModel, LinkDesc linkDesc) {
            if (satellite != null) {
                // The old satellite is deregistered first, so one adapter never holds two
                // registrations.
                satellite.deregister();
            }
            satellite = new SimpleViewSatellite(masterModel, -1, this);
            satellite.register();
            setLinkDesc(linkDesc);
            if (getLinkDesc() != null && getLinkDesc().linkColumn.length > 0) {
                // Master and detail indices are set up only when the link has link columns;
                // refresh reads myMasterIndex[0].
                initializeMasterDetailIndiciesWith(getLinkDesc().linkColumn);
            }
        }

        /**
         * Sets the select view panel to the context of the master's first
         * selected row.
         *
         * @param whereTerm (ignored)
         * @throws IOException in case of any error
         */

        @Override
        public void refresh(Condition whereTerm) throws IOException {
            // Needs setMasterModel to have run, otherwise satellite is null.
            int[] selected = satellite.getBaseRowIndizes();
            if (selected.length == 0) {
                return;
            }

            // The first linked master column of the first selected row must hold a Long, or the
            // cast fails.
            Long bdoNr = (Long)satellite.getValueAt(selected[0], myMasterIndex[0]);

            if (bdoNr == null) {
                return;
            }

            SelectViewPanel selectViewPanel = (SelectViewPanel)getViewPanel();
            selectViewPanel.setNewContext(bdoNr);
            // Rows 0 to 0 are reported as deleted so listeners redraw after the context changes.
            fireTableRowsDeleted(0, 0);
        }
    }

    /**
     * DefaultViewModelAdapter.
     */

    static class DefaultViewModelAdapter extends AbstractViewModel {

        /**
         * Serial version UID.
         */

        private static final long serialVersionUID = 1L;

        /**
         * @param viewContext ViewContext
         */

        DefaultViewModelAdapter(ViewContext viewContext) {
            super(viewContext);
        }

        /**
         * @param masterModel (ignored)
         * @param linkDesc (ignored)
         */

        @Override
        public void setMasterModel(ViewModel masterModel, LinkDesc linkDesc) {
            /*ignore this*/
        }

        /**
         * @param whereTerm whereTerm
         * @throws IOException IOException
         */

        @Override
        public void refresh(Condition whereTerm) throws IOException {
            /*ignore this*/
        }

        @Override
        public void preInit() {
            /*ignore this*/
        }

        /**
         * @param whereTerm where term (ignored).
         */

        @Override
        public void setWhere(String whereTerm) {
            /*ignore this*/
        }

        /**
         * Do nothing.
         *
         * @param params no paramas parsed.
         */

        @Override
        public void parseParams(String params) {
        }


        /**
         * Do nothing.
         */

        @Override
        public void configure() {
            /*ignore this*/
        }

        /**
         * @param columnIndex column index
         * @return null as this implementation has no EditDesc.
         */

        @Override
        public EditDesc getEditDesc(int columnIndex) {
            // Callers must be ready for null.
            return null;
        }

        /**
         * @return false
         */

        @Override
        public boolean isModified() {
            return false;
        }

        /**
         * Do nothing.
         *
         * @param onConfirmBeforeFireConsumers (ignored)
         */

        @Override
        public void confirm(Consumer<Void> onConfirmBeforeFireConsumers) {
            /*ignored*/
        }

        /**
         * @return 0
         */

        @Override
        public int getColumnCount() {
            return 0;
        }

        /**
         * Do nothing.
         *
         * @param rows (ignored)
         */

        @Override
        public void init(int rows) {
            /*ignore this*/
        }

        /**
         * Do nothing.
         *
         * @param rows (ignored)
         */

        @Override
        public void resize(int rows) {
            /*ignore this*/
        }

        /**
         * Do nothing.
         *
         * @param desc the description (ignored)
         */

        @Override
        public void setColumnDesc(AbstractColumnDesc[] desc) {
            /*ignore this*/
        }

        /**
         * Do nothing.
         *
         * @param value the value (ignored)
         * @param rowIndex the row index (ignored)
         * @param columnIndex the column index (ignored)
         */

        @Override
        protected final void loadValue(Object value, int rowIndex,
            int columnIndex) {
            /*ignore this*/
        }

        /**
         * @param rowIndex row index
         * @param columnIndex column index
         * @return null as we do not store anything.
         */

        @Override
        protected String getStoreValueFor(int rowIndex, int columnIndex) {
            return null;
        }

        /**
         * Do nothing.
         * @param insertBase ignored
         */

        @Override
        public void setInsertBase(int insertBase) {
            /*ignore this*/
        }

        /**
         * Do nothing.
         *
         * @param idKey the key array (ignored)
         */

        @Override
        public void setKeys(int[] idKey) {
            /*ignore this*/
        }

        /**
         * Does nothing - empty model.
         *
         * @param rowList list of rows (ignored).
         */

        @Override
        public void setRowList(List<Object[]> rowList) {
            /*ignored*/
        }

        /**
         * @return 0
         */

        @Override
        public int getRowCount() {
            return 0;
        }

        /**
         * @param rowIndex row to check
         * @return false
         */

        @Override
        public boolean isNew(int rowIndex) {
            return false;
        }

        /**
         * @param rowIndex (ignored)
         * @return false
         */

        @Override
        public boolean isModified(int rowIndex) {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see xcnf.core.view.model.ViewModel#isModified(int, int)
         */

        @Override
        public boolean isModified(int row, int column) {
            return false;
        }

        /**
         * @return false
         */

        @Override
        public boolean isEditing() {
            return false;
        }

        /**
         * @return -1
         */

        @Override
        public int insertRow() {
            return -1;
        }

        /**
         * @param accessControl ignored
         * @return false
         */

        @Override
        public boolean canInsert(boolean accessControl) {
            return false;
        }

        /**
         * @param rowIndex row index to check
         * @return false
         */

        @Override
        public boolean canDelete(int rowIndex) {
            return false;
        }

        /**
         * @return false
         */

        @Override
        public boolean canSort() {
            return false;
        }

        /**
         * Does nothing - empty model.
         *
         * @param rowIndex row index to delete (ignored).
         */

        @Override
        public void deleteRow(int rowIndex) {
            /*ignored*/
        }

        /**
         * Does nothing - empty model.
         *
         * @param rowIndex the array of rows to delete (ignored).
         */

        @Override
        public void deleteRows(int[] rowIndex) {
            /*ignored*/
        }

        /**
         * @param columnIndex column index to sort (ignored)
         * @param ascending sort ascending (ignored)
         * @return true as all columns are sorted.
         */

        @Override
        public boolean sort(int columnIndex, boolean ascending) {
            // true is returned because an empty model counts as sorted.
            return true;
        }

        /**
         * @param columnIndex (ignored)
         * @param ascending (ignored)
         * @param list empty model (ignored)
         */

        @Override
        public void sort(int columnIndex, boolean ascending, Object[] list) {
            /*ignored*/
        }

        /**
         * Does nothing - empty model.
         * @param columnIndex ignored
         * @param model ignored
         * @param modelColumnIndex ignored
         */

        @Override
        public void setSortModel(int columnIndex, ViewModel model,
            int modelColumnIndex) {
            /*ignored*/
        }

        /**
         * @return -1
         */

        @Override
        public int getSortIndex() {
            return -1;
        }

        /**
         * @param rowIndex the element to move
         * @return the actual rowIndex.
         */

        @Override
        public int upElement(int rowIndex) {
            return rowIndex;
        }

        /**
         * @param rowIndex the element to move
         * @return the actual rowIndex.
         */

        @Override
        public int downElement(int rowIndex) {
            return rowIndex;
        }

        /**
         * Does nothing as there is nothing to exchange (the model is empty).
         *
         * @param rowIndex1 the first row index to exchange.
         * @param rowIndex2 the second row index to exchange.
         */

        @Override
        public void exchangeRows(int rowIndex1, int rowIndex2) {
            /*ignored*/
        }

        /**
         * @return false
         */

        @Override
        public boolean isExpanded() {
            return false;
        }

        /**
         * Does nothing as there is nothing to save (the model is empty).
         *
         * @param commit commit (ignored).
         * @throws IOException (not thrown).
         */

        @Override
        public void save(boolean commit) throws IOException {
            /*ignored*/
        }

        /**
         * Does nothing as there is nothing to rollback (the model is empty).
         */

        @Override
        public void rollback() {
            /*ignored*/
        }

        /**
         * Does nothing as there is nothing to store (the model is empty).
         *
         * @throws DbiException (not thrown).
         */

        @Override
        public void store() throws DbiException {
            /*ignored*/
        }

        /**
         * Does nothing as there is nothing to store (the model is empty).
         *
         * @param ins store inserts (ignored).
         * @param upd store updates (ignored).
         * @param del store deletes (ignored).
         *
         * @throws DbiException (not thrown).
         */

        @Override
        public void store(boolean ins, boolean upd,
            boolean del) throws DbiException {
            /*ignored*/
        }

        /**
         * Does nothing as there is nothing to commit (the model is empty).
         */

        @Override
        public void commit() {
            /*ignored*/
        }

        /**
         * Does nothing as there is nothing to store (the model is empty).
         *
         * @param rowIndex (ignored).
         * @param key (ignored).
         * @param columnIndex (ignored).
         * @param value (ignored).
         */

        @Override
        public void storeSetValues(int rowIndex, Object[] key,
            int[] columnIndex, Object[] value) {
            /*ignored*/
        }

        /**
         * does nothing
         *
         * @param satIndex ignored
         */

        @Override
        public void removeDependentRows(int satIndex) {
            /*ignored*/
        }

        /**
         * Does nothing - empty model.
         *
         * @param rowIndex index of the row that shall be refreshed (ignored).
         * @param columnIndex index of the column that shall be refreshed (ignored).
         */

        @Override
        public void refresh(int rowIndex, int columnIndex) {
            /*ignored*/
        }

        /**
         * @return null as there is nothing to clone (the model is empty).
         */

        @Override
        public ViewModel makeClone() {
            // No clone; callers must check for null.
            return null;
        }

        /**
         * @return zero length key array
         */

        @Override
        public Object[] getKeys(int rowIndex) {
            return new Object[0];
        }

        /**
         * @param rowIndex (ignored)
         * @param keys (ignored)
         * @return -1
         */

        @Override
        public int resolveKeys(int rowIndex, Object[] keys) {
            return -1;
        }

        /**
         * @param selected row indizes (ignored)
         * @param simple simple copy (ignored)
         * @return null
         */

        @Override
        public ViewModel copy(int[] selected, boolean simple) {
            return null;
        }

        /**
         * @param srcModel the source model (ignored)
         * @param selected the selected row indizes (ignored)
         * @param srcIndex source column indizes (ignored)
         * @param dstIndex destination column indizes (ignored)
         * @param accessControl access control (ignored)
         * @param bypassAccCtrl bypass access control (ignored)
         *
         * @return zero length array (no inserts applied)
         */

        @Override
        public int[] paste(TableModel srcModel, int[] selected, int[] srcIndex,
            int[] dstIndex, boolean accessControl, boolean bypassAccCtrl) {
            return new int[0];
        }

        /**
         * empty implementation
         */

        @Override
        public void resetModified() {
            /*do not care*/
        }

        /**
         * Does nothing - empty model.
         *
         * @param fire fire events (ignored).
         */

        @Override
        public void makeEmpty(boolean fire) {
            /*ignored*/
        }

        /**
         * @param rownum (ignored)
         * @return null (no queries)
         */

        @Override
        public ViewQuery getSelectQuery(boolean rownum) {
            return null;
        }

        /**
         * @return null (no validator)
         */

        @Override
        public Validator getValidator() {
            return null;
        }

        @Override
        public void setMultipleEdit(boolean mode) {}

        @Override
        public boolean isSelectOn() {
            // This empty model is never in select mode.
            return false;
        }

        @Override
        public void setEditing(boolean editing, boolean fire) {}

        @Override
        public void enableChecks(boolean enabled) {}
        @Override
        public void remap(boolean fire) {}

        @Override public void setExpanded(boolean expanded) {
            /*ignored*/
        }
    }
}
