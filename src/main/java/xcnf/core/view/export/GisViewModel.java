package xcnf.core.view.export;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.SimpleViewModel;

/**
 * In-memory target of an export into a view (preview or GIS layer) that keeps the colours and
 * alignments the exporter gives each cell and column.
 */
public final class GisViewModel extends SimpleViewModel {

	private static final long serialVersionUID = 1L;

	/** true when the rows feed a GIS layer, false for a plain preview. */
	private final boolean gis;
	private final Map<Long, Color> fgColors = new HashMap<>();
	private final Map<Long, Color> tableColors = new HashMap<>();
	/**
	 * Keyed by column only, so one alignment holds for every row.
	 */
	private final Map<Integer, Integer> alignments = new HashMap<>();

	public GisViewModel(final ViewContext context, final boolean gis) {
		super(context);
		this.gis = gis;
	}

	private static long cell(final int row, final int column) {
		// Puts the row in the upper and the column in the lower 32 bits. The mask stops a negative
		// column from filling the row bits. Row 2, column 3 gives 0x0000000200000003.
		return ((long) row << 32) | (column & 0xffffffffL);
	}

	public void setFgColor(final Color color, final int row, final int column) {
		fgColors.put(cell(row, column), color);
	}

	public void setTableColor(final Color color, final int row, final int column) {
		tableColors.put(cell(row, column), color);
	}

	public void setAlignment(final int alignment, final int column) {
		alignments.put(column, alignment);
	}

	@Override
	public Optional<Color> getForegroundColor(final int row, final int column) {
		final Color color = fgColors.get(cell(row, column));
		// A cell without a colour of its own falls back to the base model.
		return color != null ? Optional.of(color) : super.getForegroundColor(row, column);
	}

	@Override
	public Color getTableColor(final int row, final int column) {
		final Color color = tableColors.get(cell(row, column));
		return color != null ? color : super.getTableColor(row, column);
	}

	@Override
	public int getAlignment(final int column) {
		final Integer alignment = alignments.get(column);
		return alignment != null ? alignment : super.getAlignment(column);
	}
}
