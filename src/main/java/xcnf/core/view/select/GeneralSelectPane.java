/*
 * Swing pane that shows a GeneralSelectModel as a grid of mask items, one per column that is not
 * INVISIBLE, inside a pane with no horizontal scroll bar. parseParams only stores the parameters.
 * The model and widgets are created by deferredBuild, which build, load and save each call first
 * while toBeBuild is set. load fills the model from saved criteria and pushes each column's mode
 * and value into its item. save writes the model's criteria under a given view name.
 */
package xcnf.core.view.select;

import java.awt.BorderLayout;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.GridbagPane;
import xcnf.core.view.column.CustomToggleMaskItem;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.field.OverlayableTextComponentField;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;

public final class GeneralSelectPane extends StructSelectPane {

    /**
     * 直列化バージョンID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept until deferredBuild passes it to the GeneralSelectModel constructor.
     */
    private String myParams;

    public GeneralSelectPane(ViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public void parseParams(String params) {
        myParams = params;
    }

    @Override
    public void build() {
        // Once built, calls do nothing, because deferredBuild clears toBeBuild at its end.
        if (toBeBuild) {
            deferredBuild();
        }
    }

    @Override
    protected void deferredBuild() {
        structSelectModel = new GeneralSelectModel(getSelectModel(), myParams);
        int displayColumns = getDisplayColumns();
        GeneralSelectModel.ColumnType[] columnType =
                ((GeneralSelectModel) structSelectModel).getColumnType();
        // Items are indexed by model column, so INVISIBLE columns leave null slots, which load
        // skips.
        int itemCount = columnType.length;
        maskItems = new MaskItem[itemCount];
        // The grid never has more columns than there are column slots; for example, 4 display
        // columns with 3 slots gives 3.
        if (displayColumns > itemCount) {
            displayColumns = itemCount;
        }
        GridbagPane itemPane = new GridbagPane();
        itemPane.setColumns(displayColumns);
        for (int i = 0; i < itemCount; i++) {
            if (columnType[i] == GeneralSelectModel.ColumnType.INVISIBLE) {
                continue;
            }
            EditDesc editDesc = structSelectModel.getEditDesc(i);
            // EMPTY columns still get an item added to the grid, unlike INVISIBLE ones.
            if (columnType[i] == GeneralSelectModel.ColumnType.EMPTY) {
                maskItems[i] = new EmptyMaskItem(structSelectModel, i);
            } else if (columnType[i] == GeneralSelectModel.ColumnType.EDIT_NORMAL) {
                // EDIT_NORMAL columns use the desc's data field with multiple edit turned on;
                // EDIT_SELECT columns use its select field instead.
                MaskField maskField = editDesc.createDataField();
                maskField.setMultipleEdit(true);
                maskItems[i] =
                        new CustomToggleMaskItem(maskField, editDesc.getMaskLabel(),
                                structSelectModel, i, editDesc.isSelectable());
                if (maskField instanceof OverlayableTextComponentField) {
                    maskField.setEditor(editDesc.getEditor());
                }
            } else {
                maskItems[i] =
                        new SelectMaskItem(editDesc.createSelectField(), true, true,
                                structSelectModel, i);
            }
            maskItems[i].setSelectDialogPanel(getDialogPanel());
            maskItems[i].setEditColor(XCNFSettings.getInstance().getEnabledColor());
            itemPane.addItem(maskItems[i].getLabel(), maskItems[i].getField(), maskItems[i]
                    .getLines());
        }
        itemPane.conclude();
        itemPane.setBorder(new EmptyBorder(XCNFSettings.getInstance().getDataBorder()));
        JScrollPane scrollPane = new JScrollPane(itemPane);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);
        // Cleared last, so a build that throws is attempted again on the next call.
        toBeBuild = false;
    }

    @Override
    public boolean load(CriteriaSaveModel csm) {
        if (toBeBuild) {
            deferredBuild();
        }
        GeneralSelectModel selectModel = (GeneralSelectModel) structSelectModel;
        boolean res = selectModel.loadCriteria(csm);
        for (MaskItem element : maskItems) {
            if (element != null) {
                int index = element.getColumn();
                // Rows 1 to 3 of the model give the enabled flag, the negated flag and the
                // modifier.
                Boolean enabled = (Boolean) structSelectModel.getValueAt(1, index);
                Boolean negated = (Boolean) structSelectModel.getValueAt(2, index);
                Modifier modifier = (Modifier) structSelectModel.getValueAt(3, index);
                MaskField maskField = element.getMaskField();
                if (maskField != null) {
                    // The field's shown value is read before setMode and written back after it, so
                    // setMode cannot leave it changed; loadValue(0) then refreshes it from the
                    // model.
                    Object value = maskField.getXValue();
                    if (enabled != null && negated != null) {
                        element.setMode(enabled, negated, modifier);
                    }
                    maskField.setXValue(value);
                } else if (enabled != null) {
                    element.setMode(enabled, negated, modifier);
                }
                element.loadValue(0);
            }
        }
        selectModel.confirm();
        return res;
    }

    @Override
    public void save(CriteriaSaveModel csm, String viewName, long context) {
        if (toBeBuild) {
            deferredBuild();
        }

        // If the first column's desc belongs to a view other than viewName, every desc is
        // relabelled to viewName for the save, then set back to that first desc's former name.
        GeneralSelectModel selectModel = (GeneralSelectModel) structSelectModel;
        // セーブ対象の画面ID
        String selectModelViewName =
                selectModel.getColumnCount() > 0
                        && !selectModel.getEditDesc(0).viewName.equals(viewName) ? selectModel
                        .getEditDesc(0).viewName : null;
        if (selectModelViewName != null) {
            // 画面IDを補正する
            setViewNameOnEditDescs(selectModel, viewName);
        }
        selectModel.saveCriteria(csm, context);
        if (selectModelViewName != null) {
            // 画面IDを戻す
            setViewNameOnEditDescs(selectModel, selectModelViewName);
        }
    }

    private static void setViewNameOnEditDescs(GeneralSelectModel selectModel, String viewName) {
        // Null descs are skipped.
        IntStream.range(0, selectModel.getColumnCount()).mapToObj(selectModel::getEditDesc)
                .filter(Objects::nonNull).forEach(editDesc -> editDesc.viewName = viewName);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        // The model is switched as well, so both the pane's items and the model follow the same
        // editable state.
        structSelectModel.setEditable(editable);
    }
}
