/*
 * Pastes source rows into a destination view while also writing fixed values into named
 * destination columns. parseParams splits the parameter text on whitespace into value/column-name
 * pairs, so it must run before paste. paste turns each pair into a typed constant, wraps the
 * source model once per constant so the constant appears as an extra source column, and appends
 * matching source/destination column indexes before handing everything to the destination model's
 * own paste.
 */
package xcnf.core.view.paster;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.table.TableModel;

import xcnf.core.swing.table.TableModelWithAdditionalConstantColumn;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * A {@linkplain Paster paster} that puts its {@linkplain #parseParams(String) parameters} into
 * each destination's row.
 */
public final class ConstantPaster extends PasterAdapter {

    private static final int PARAMETER_PAIR_SIZE = 2;

    private List<String> splittedParams;

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseParams(String params) {
        // Pairs are ordered value first, then column name; for example "42 amount" puts 42 into
        // column "amount".
        splittedParams = Splitter.on(CharMatcher.whitespace()).splitToList(
                Objects.requireNonNull(params, "params must not be null"));
        Preconditions.checkArgument(!splittedParams.isEmpty());
        // An odd count such as "42 amount 7" is rejected because the last value would have no
        // column.
        Preconditions.checkArgument(splittedParams.size() % PARAMETER_PAIR_SIZE == 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] paste(final ViewModel dstModel, final int[] dstSelected, final TableModel srcModel,
            final int[] srcSelected, final int[] srcIndex, final int[] dstIndex, final boolean noRowSelection,
            final boolean accessControl, final boolean mustPaste, final boolean ctrl) {

        final List<ColumnConstant> constants = resolveDestinationTypeCompatibleConstants(dstModel);

        TableModel decoractedSrcModel = srcModel;
        // Example: three mapped columns and two constants give arrays of length five, with the
        // constants at positions 3 and 4.
        final int[] decoractedSrcIndex = new int[srcIndex.length + constants.size()];
        final int[] decoractedDstIndex = new int[dstIndex.length + constants.size()];

        System.arraycopy(srcIndex, 0, decoractedSrcIndex, 0, srcIndex.length);
        System.arraycopy(dstIndex, 0, decoractedDstIndex, 0, dstIndex.length);

        int offset = 0;

        for (final ColumnConstant constant : constants) {
            // Each wrapper is built over the previous one, so earlier constant columns stay
            // reachable through the outermost model.
            final TableModelWithAdditionalConstantColumn extendedTableModel = new TableModelWithAdditionalConstantColumn(
                    decoractedSrcModel, constant.columnValue);
            decoractedSrcIndex[srcIndex.length + offset] = extendedTableModel.getConstantColumnIndex();
            decoractedDstIndex[dstIndex.length + offset] = constant.columnIndex;
            decoractedSrcModel = extendedTableModel;
            offset++;
        }

        return dstModel.paste(decoractedSrcModel, srcSelected, decoractedSrcIndex, decoractedDstIndex, accessControl,
                mustPaste);
    }

    private List<ColumnConstant> resolveDestinationTypeCompatibleConstants(final ViewModel dstModel) {

        final List<ColumnConstant> constants = new ArrayList<>();

        for (int i = 0; i < splittedParams.size(); i += PARAMETER_PAIR_SIZE) {

            final ColumnConstant constant = new ColumnConstant();

            constant.columnIndex = ViewModels.findColumn(dstModel, splittedParams.get(i + 1));
            // The raw text is converted by the destination column's description, so the pasted
            // value already has that column's type.
            constant.columnValue = dstModel.getColumnDesc(constant.columnIndex).apply(splittedParams.get(i));

            constants.add(constant);
        }

        return constants;
    }

    private static final class ColumnConstant {

        int columnIndex = -1;

        Object columnValue;
    }
}
