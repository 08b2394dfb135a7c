/*
 * An extra export column whose value is null for every row; only its name and string descriptor
 * matter.
 */
package xcnf.core.view.export;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.model.ViewModel;

/**
 * Fuegt eine zusaetzliche Spalte mit leeren Werten ein.
 */
public final class EmptyColumn implements AdditionalColumn {

	private String columnName = "$EmptyColumn";
	/**
	 * The descriptor is built once, on the first makeCd call, with the name at that moment; a
	 * later parseParams changes getColumnName but not this descriptor.
	 */
	private final Supplier<AbstractColumnDesc> columnDescSupplier = Suppliers.memoize(()->
	{
		AbstractColumnDesc cd = new ColumnDescString(this.columnName);
		cd.columnLabel  = cd.getColumnName();
		cd.maskLabel = cd.getColumnName();
		return cd;
	}
	);
	@Override
	public void parseParams(String params) {
		// Appends the parameters to the current name, so each call makes it longer. Example: "1"
		// gives "$EmptyColumn1".
		this.columnName = this.columnName + params;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}
	@Override
	public AbstractColumnDesc makeCd(ViewModel model) {
		return columnDescSupplier.get();
	}

	@Override
	public Object makeValue(ViewModel model, int row) {
		return null;
	}

}
