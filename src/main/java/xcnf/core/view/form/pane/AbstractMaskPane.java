/*
 * Base for form panes that each own one Swing mask panel, with an optional layout, and remember
 * the pane name, data model and view panel passed in. Saving and multi-row filling are built on
 * store, confirm, commit, clear and a single-row fill left to subclasses.
 */
package xcnf.core.view.form.pane;

import java.awt.LayoutManager;
import java.io.IOException;
import java.util.Objects;

import javax.swing.JPanel;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.DataModel;

public abstract class AbstractMaskPane extends MaskPaneAdapter {

    protected String myName;

    protected DataModel dataModel;

    protected ViewPanel myViewPanel;

    private final JPanel maskPanel;

    protected AbstractMaskPane() {
        maskPanel = new JPanel();
    }

    protected AbstractMaskPane(LayoutManager layout) {
        maskPanel = new JPanel(layout);
    }

    @Override
    public boolean enableStatus(int row) {
        return true;
    }

    @Override
    public final void setViewPanel(ViewPanel viewPanel) {
        myViewPanel = viewPanel;
    }

    @Override
    public final JPanel getMaskPanel() {
        return maskPanel;
    }

    /**
     * Stores, then confirms, and commits only when asked; an exception from store skips the rest.
     */
    @Override
    public void save(boolean commit) throws IOException {
        store();
        confirm();

        if (commit) {
            commit();
        }
    }

    @Override
    public void parseParams(String params, DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Only exactly one row is filled, and zero or several rows clear the pane. Any reason other
     * than UNDEFINED counts as defined.
     */
    @Override
    public void fill(int[] rows, FillReason fillReason) {
        if (rows.length == 1) {
            fill(rows[0], fillReason != FillReason.UNDEFINED, false);
        } else {
            clear();
        }
    }

    protected abstract void fill(int row, boolean reasonDefined, boolean keepSelection);

    /**
     * A column belongs here when its maskPane name equals this pane's name, including when both
     * are null.
     */
    @Override
    public boolean containsColumn(AbstractColumnDesc columnDesc) {
        return Objects.equals(columnDesc.maskPane, myName);
    }
}
