/*
 * Column description whose cells hold ValueAdapter objects. Storing, formatting and sorting each
 * unwrap the adapter and delegate to the column description it carries. When the adapter carries
 * none, the inherited behaviour is applied to the raw value. Null cells go straight to the
 * inherited methods.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.value.ValueAdapter;

public abstract class ColumnDescAdapter extends AbstractColumnDesc {

  @Override
  public final Class<ValueAdapter> getColumnClass() {
    return ValueAdapter.class;
  }

  @Override
  public String getStoreValueFor(Object value) {
    if (value == null) {
      return super.getStoreValueFor(value);
    }
    // Any non-null value must be a ValueAdapter; anything else raises ClassCastException.
    ValueAdapter valueAdapter = (ValueAdapter) value;
    AbstractColumnDesc columnDesc = valueAdapter.getColumnDesc();
    // Like formatValue and getValueForSort, fall back to the default if the adapter has no column.
    return columnDesc == null ? super.getStoreValueFor(valueAdapter.getValue()) : columnDesc.getStoreValueFor(valueAdapter.getValue());
  }

  @Override
  public String formatValue(Object value) {
    if (value == null) {
      return super.formatValue(value);
    }
    ValueAdapter valueAdapter = (ValueAdapter) value;
    AbstractColumnDesc columnDesc = valueAdapter.getColumnDesc();
    return columnDesc == null ? super.formatValue(valueAdapter.getValue()) : columnDesc.formatValue(valueAdapter.getValue());
  }

  @Override
  public Object getValueForSort(int rowIndex, Object value) {
    if (value == null) {
      return super.getValueForSort(rowIndex, value);
    }
    ValueAdapter valueAdapter = (ValueAdapter) value;
    AbstractColumnDesc columnDesc = valueAdapter.getColumnDesc();
    // Without a column description, the raw wrapped value itself serves as the sort key.
    return columnDesc == null ? valueAdapter.getValue() : columnDesc.getValueForSort(rowIndex, valueAdapter.getValue());
  }
}
