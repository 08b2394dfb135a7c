package xcnf.core.view.model.internal;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.io.IOException;

import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SequentialDbi;
import xcnf.core.jdbc.SimpleSequentialDbi;
import xcnf.core.swing.Cancellable;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.query.Condition;

/*
 * The SimpleSequentialViewModel class provides a view model that is used with a sequential
 * data base interface. The view model keeps only a certian amount of rows in memory.
 * Therefor the method next(boolenan) moves to the next row and loads more
 * data into memory, if necessary. To check the data state the method hasMore() must be used.
 * The method rewind(Cancellable) resets the view model to the first available row.
 *
 */
@Internal
public sealed class SimpleSequentialViewModel extends SimpleViewModel implements SequentialViewModel permits JoinedModel {
    private static final long serialVersionUID = 1L;

    /**
     * Index of the row that getValueAt(int) reads within the block currently held in memory; zero
     * after each refresh or block load.
     */
    protected int  currentRow;
    /**
     * Kept so that rewind can reissue the same query.
     */
    protected Condition lastWhereTerm;

    @ConfigurableConstructor
    public SimpleSequentialViewModel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewContext viewContext) {
        super(viewContext);
    }

    @Override
    public Object getValueAt(int columnIndex) {
        return super.getValueAt(currentRow, columnIndex);
    }

    @Override
    public boolean hasMore() {
        if (currentRow < myRowCount) {
            return true;
        }
        SequentialDbi dbi = (SequentialDbi)getDbi();
        return dbi.hasMore();
    }

    @Override
    public boolean next(boolean fire) {
        if (++currentRow < myRowCount) {
            return true;
        }
        return nextLoad(fire);
    }

    protected boolean nextLoad(boolean fire) {
        boolean result = nLoad();
        if (fire) {
            fireTableDataChanged();
        }
        return result;
    }

    /**
     * Returns false without touching the model when the interface has no more rows; otherwise
     * loads a new block and reports whether it holds any row.
     */
    private boolean nLoad() {
        SequentialDbi dbi = (SequentialDbi)getDbi();
        if (!dbi.hasMore()) {
            return false;
        }
        dbi.loadViewModel(this);
        currentRow = 0;
        return myRowCount > 0;
    }

    @Override
    public int getCurrentRow() {
        return currentRow;
    }

    @Override
    public void refresh(Condition whereTerm) throws IOException {
        super.refresh(whereTerm);
        lastWhereTerm = whereTerm;
        currentRow   = 0;
    }

    @Override
    public void rewind(Cancellable cancellable) throws IOException {
        refresh(lastWhereTerm);
    }

    @Override
    public void close() {
        // Only a SimpleSequentialDbi gets closed; other interfaces are left open.
        if (this.getDbi() instanceof SimpleSequentialDbi sequentialDbi) {
            sequentialDbi.closeQuietly();
        }
    }
}
