package xcnf.core.view.model;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import xcnf.core.context.ViewContext;

/**
 * View model that sorts data in blocks of a fixed number of rows. Blocks are compared by the value
 * of one row within each block and are moved as a whole.
 * 
 * <p>Supported parameters string: <strong>&lt;Sort size&gt; (&lt;Column&gt; &lt;Sort Base&gt;)+</strong>
 * <ul>
 * <li>Sort size: number of rows per block
 * <li>Column: column name to be compared
 * <li>Sort base: 0 based offset of the row within each block whose value is compared
 * </ul>
 */
public final class CombiSortModel extends SimpleViewModel {

	private static final long serialVersionUID = 1L;
	
	private String myParams;
	
	private int[] sortBases;
	
	private int sortSize;
	
	private int[] enabledColumns;

	/**
	 * @deprecated since 17.0, use {@link #CombiSortModel(ViewContext)} instead.
	 */
	@Deprecated(since="17.0", forRemoval=true)
	public CombiSortModel() {
	}
	
	@ConfigurableConstructor
	public CombiSortModel(
			@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT)
			ViewContext viewContext) {
		super(viewContext);
	}

	@Override
	public final void parseParams(String params) {
		myParams = params;
	}
	
	@Override
	public final void configure() {
		super.configure();

		// Expects the sort size followed by pairs of column name and sort base. An odd number of
		// tokens after the size throws a NoSuchElementException here.
		StringTokenizer tokenizer = new StringTokenizer(myParams);

		// Rows per block
		sortSize = Integer.parseInt(tokenizer.nextToken());
		
		// Collect the column name - sort base pairs
		List<String> tokens = new ArrayList<>();
		while (tokenizer.hasMoreTokens()) {
			tokens.add(tokenizer.nextToken());
			tokens.add(tokenizer.nextToken());
		}
		
		// Parse the column name - sort base pairs
		int size = tokens.size() / 2;
		enabledColumns = new int[size];
		sortBases = new int[size];
		int count = 0;
		for(int i=0 ; i < size ; i++) {
			// Map column names to indizes once
			enabledColumns[i] = findColumn( tokens.get( count++ ) );
			sortBases[i] = Integer.parseInt( tokens.get( count++ ) );
		}
	}
	
	@Override
	protected final boolean internalSort(int columnIndex, boolean ascending) {
		boolean b = doSort(columnIndex, ascending);
		
		fireTableDataChanged();
		
		return b;
	}
	
	/**
	 * Bubble sorts the blocks by the value of their sort base row.
	 * 
	 * @return {@code true} if the column is not configured for block sorting
	 */
	private final boolean doSort(int columnIndex, boolean ascending) {
		int index = mustCombiSort(columnIndex);
		if (index == -1)
			return true;
		
		int sortBase = sortBases[index];
		boolean moreToSort = true;
		// Indexes below lastSwap still have a full next block after them. Each pass stops at the
		// last swap, because the blocks after it are already in order.
		int lastSwap = myRowCount - 2 * sortSize + sortBase + 1;
		
		while (moreToSort) {
			moreToSort = false;
			for (int max = lastSwap, i = sortBase ; i < max; i += sortSize) {
				// Compare the sort base row of this block with that of the next block
				int result = myComparator.compare(getValue(i, columnIndex),	getValue(i + sortSize, columnIndex));
				// Equal values are not swapped, so the sort is stable for ties.
				if (ascending ? result > 0 : result < 0) {
					// Swap the two blocks row by row
					for (int x = 0; x < sortSize; x++) {
						// Only the row map is swapped; the underlying data is not moved.
						int mappedRow = myRowMap[i - sortBase + x];
						myRowMap[i - sortBase + x] = myRowMap[i - sortBase + x + sortSize];
						myRowMap[i - sortBase + x + sortSize] = mappedRow;
					}
					lastSwap = i;
					moreToSort = true;
				}
			}
		}
		
		return false;
	}
	
	private final int mustCombiSort(int columnIndex) {
		for (int i = 0; i < enabledColumns.length; i++) {
			if (enabledColumns[i] == columnIndex)
				return i;
		}
		return -1;
	}
	
}
