package xcnf.core.view.column.style;

import java.awt.Color;
import java.util.Objects;
import java.util.Optional;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Styler of one column, deciding on the value of its own cell.
 */
public abstract class AbstractStyler implements Styler {

	private final String columnName;

	protected AbstractStyler(final String columnName) {
		// Rejected here so that lookups by column name never receive null.
		this.columnName = Objects.requireNonNull(columnName, "columnName must not be null");
	}

	public final String getColumnName() {
		return columnName;
	}

	/**
	 * @return value of the styled column in the given row
	 */
	public final Object getCellValue(final ViewModel viewModel, final int rowIndex) {
		// rowIndex is a view index, as given to styleOf.
		return ViewModels.getValueAt(viewModel, rowIndex, columnName);
	}

	/**
	 * Style that only sets the background colour, in table and mask alike.
	 */
	protected static final class BackgroundColorStyle implements Style {

		/**
		 * One shared instance is enough because the style holds only an immutable colour.
		 */
		private static final BackgroundColorStyle WHITE = new BackgroundColorStyle(Color.WHITE);

		private final Color color;

		private BackgroundColorStyle(final Color color) {
			this.color = Objects.requireNonNull(color, "color must not be null");
		}

		public static BackgroundColorStyle on(final Color color) {
			return new BackgroundColorStyle(color);
		}

		public static BackgroundColorStyle white() {
			return WHITE;
		}

		@Override
		public Color getTableBackgroundColor() {
			return color;
		}

		@Override
		public Color getBackgroundColor() {
			return color;
		}

		@Override
		public Optional<Color> getForegroundColor() {
			// Empty, so the cell keeps the foreground it gets elsewhere.
			return Optional.empty();
		}
	}
}
