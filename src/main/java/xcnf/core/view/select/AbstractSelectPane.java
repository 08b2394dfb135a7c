package xcnf.core.view.select;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.SelectPanel;
import xcnf.core.view.model.ViewModel;

/**
 * Select pane that shows mask items on the select model; the items are built on first use by
 * deferredBuild.
 */
public abstract class AbstractSelectPane extends JPanel implements SelectPanel {

    private static final long serialVersionUID = 1L;

    protected MaskItem[] maskItems = new MaskItem[0];

    protected boolean toBeBuild = true;

    private final transient ViewModel viewModel;

    private int displayColumns;

    private transient SelectModel selectModel;

    private transient SelectDialogPanel dialogPanel;

    protected AbstractSelectPane(ViewModel viewModel, int displayColumns) {
        super(new BorderLayout());
        this.viewModel = viewModel;
        this.displayColumns = displayColumns;
    }

    protected abstract void deferredBuild();

    protected final ViewModel getViewModel() {
        return viewModel;
    }

    protected final int getDisplayColumns() {
        return displayColumns;
    }

    @Override
    public void setDisplayColumns(int displayColumns) {
        this.displayColumns = displayColumns;
    }

    protected final SelectModel getSelectModel() {
        return selectModel;
    }

    @Override
    public void setSelectModel(SelectModel selectModel) {
        this.selectModel = selectModel;
    }

    @Override
    public SelectDialogPanel getDialogPanel() {
        return dialogPanel;
    }

    @Override
    public void setDialogPanel(SelectDialogPanel dialogPanel) {
        this.dialogPanel = dialogPanel;
    }

    @Override
    public void parseParams(String params) {
        // panes without parameters
    }

    @Override
    public void build() {
        if (toBeBuild) {
            deferredBuild();
        }
    }

    /** Shows the values and modes of the select model again. */
    @Override
    public void reload() {
        build();
        for (MaskItem maskItem : maskItems) {
            if (maskItem != null) {
                maskItem.loadValue(0);
                maskItem.reloadMode();
            }
        }
    }

    @Override
    public boolean load(CriteriaSaveModel csm) {
        build();
        Arrays.stream(maskItems).filter(Objects::nonNull).forEach(maskItem -> maskItem.loadCriteria(csm));
        return false;
    }

    @Override
    public void save(CriteriaSaveModel csm, String viewName, long context) {
        build();
        Arrays.stream(maskItems).filter(Objects::nonNull).forEach(maskItem -> maskItem.saveCriteria(csm, context));
    }

    @Override
    public void restore() {
        // the select model puts the values back and reports it; reload shows them
    }

    @Override
    public void saveLastValues() {
        // the select model keeps the values
    }

    @Override
    public void setEditable(boolean editable) {
        setEnabled(editable);
    }

    @Override
    public boolean isAnyOn() {
        return Arrays.stream(maskItems).anyMatch(maskItem -> maskItem instanceof ToggleMaskItem toggleItem && toggleItem.isOn());
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void switchType() {
        // only link panes switch between including and excluding
    }

    @Override
    public JPanel getPanelComponent() {
        return this;
    }

    protected static JScrollPane makeScrollPane(Component view) {
        JScrollPane scrollPane = new JScrollPane(view);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }
}
