package xcnf.core.view.column.style;

import java.awt.Color;
import java.util.Optional;

/**
 * Colours a styler gives a cell.
 */
public interface Style {

	/** Background of the cell in a table. */
	Color getTableBackgroundColor();

	/** Background of the field in a mask. */
	Color getBackgroundColor();

	/** Foreground, if the style sets one. */
	Optional<Color> getForegroundColor();
}
