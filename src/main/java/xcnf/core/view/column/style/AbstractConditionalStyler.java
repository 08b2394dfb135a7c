package xcnf.core.view.column.style;

import xcnf.core.view.model.ViewModel;

public abstract class AbstractConditionalStyler extends AbstractStyler {

// Constructors
	protected AbstractConditionalStyler(String columnName) {
		super(columnName);
	}


	/**
	 * Konvertiert den Wert aus der <em>View-Column</em> von einer bekannten Menge an Typen in ein {@link Double}.
	 *
	 * @param viewModel  das Modell
	 * @param rowIndex  der Zeilenindex (<em>View-Index</em>)
	 *
	 * @return Wert der Zelle als {@code Double},
	 * 	oder {@code null} bei unbekanntem Datentyp
	 */
	public final Double getCellValueAsDouble(ViewModel viewModel, int rowIndex) {
		// A non-numeric String gives null. Null and
		// unknown types give null.
		return switch (getCellValue(viewModel, rowIndex)) {
			case Double doubleValue -> doubleValue;
			case Number numberValue -> numberValue.doubleValue();
			case Boolean boolValue -> boolValue ? 1d : 0d;
			case String stringValue -> {
				try {
					yield Double.valueOf(stringValue);
				} catch (NumberFormatException e) {
					yield null;
				}
			}
			case null, default -> null;
		};
	}

}
