package xcnf.core.view.importer.wizard;

import iowizard.io.DataObject;
import iowizard.io.DataObjectMetaData;
import iowizard.io.OutputDataFormat;

import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * Abstract base for view output format.
 *
 * It provides basically an abstract template for writing a {@link DataObject data object} into a
 * {@link ViewModel}.
 *
 * @see AbstractViewImporterWizard
 * @see ViewDataFormatContext
 * @see OutputDataFormat
 */
abstract class AbstractViewOutputDataFormat<T extends ViewDataFormatContext> implements OutputDataFormat {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractViewOutputDataFormat.class);

    private final T ctx;

    /**
     * The key columns are copied at construction; later key changes on the model are not seen.
     */
    private final IntHashSet keyIndizes;

    protected AbstractViewOutputDataFormat(T ctx) {
        this.keyIndizes = new IntHashSet();
        this.ctx = ctx;

        final ViewModel viewModel = this.ctx.getViewModel();

        Arrays.stream(viewModel.getKeyIndizes()).forEach(keyIndizes::add);

        // Listeners stay off for the whole write, so each setValueAt fires no events; close must
        // run to turn them back on.
        viewModel.disableListeners(true);
    }

    protected final T getViewOutputDataFormatContext() {
        return ctx;
    }

    protected final boolean isKeyIndex(int index) {
        return keyIndizes.contains(index);
    }

    /**
     * {@inheritDoc}
     *
     * Re-enables the listeners by calling {@link ViewModel#disableListeners(boolean) ViewModel.disableListeners(false)}.
     *
     * @see ViewModel#disableListeners(boolean)
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    public void close() {
        // Subclasses overriding close must call this, or the view model keeps its listeners
        // disabled.
        ctx.getViewModel().disableListeners(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback() {
    }

    /**
     * Writes data object to view model row.
     *
     * @param dob The data object
     * @param row The row index
     */
    protected final void writeToRow(DataObject dob, int row) {
        writeToRow(dob, row, column -> true);
    }

    /**
     * Writes data object to view model row.
     *
     * @param dob The data object
     * @param row The row index
     * @param columnFilter Column filter predicate
     */
    protected final void writeToRow(DataObject dob, int row, IntPredicate columnFilter) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("row {}: {} ", row, dob.dump());
        }

        // Writes go to the base model, so row and column are base-model indexes, not those of a
        // filtered or sorted view.
        final ViewModel viewModel = getViewOutputDataFormatContext().getViewModel().getBaseModel();
        final DataObjectMetaData metaData = dob.getMetaData();

        for (int i = 0, count = metaData.getAttributeCount(); i < count; i++) {
            final String name = metaData.getAttributeName(i);
            final int column = viewModel.findColumn(name);

            if (column == -1) {
                LOGGER.trace("Discard data object attribute '{}'.", name);
            } else if (!columnFilter.test(column)) {
                LOGGER.trace("Skip data object attribute '{}' on unmatched filter predicate.", name);
            } else if (!dob.containsObject(i)) {
                LOGGER.trace("Skip data object attribute '{}' due to absent value.", name);
            } else {
                final Object value = dob.getObject(i);

                // null values are never written into key columns
                if (!(value == null && keyIndizes.contains(column))) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Override view model cell value '{}' of column '{}' with '{}' from data object.", viewModel.getValueAt(row, column), viewModel.getColumnDesc(column).getColumnLabel(), value);
                    }

                    try {
                        viewModel.setValueAt(value, row, column);
                    } catch (final Exception failure) {
                        final AbstractColumnDesc columnDesc = viewModel.getColumnDesc(column);

                        throw new IllegalArgumentException("Unzulässiger Wert für Attribut " + columnDesc.getColumnLabel() + "(" + columnDesc.getColumnName() + ").", failure);
                    }
                }
            }
        }
    }
}
