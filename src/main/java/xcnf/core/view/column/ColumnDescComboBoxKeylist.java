/*
 * Keylist column description edited through a combo box. The editor factory is created once
 * through createEditorFactory and memoized, and the data editor built from it is memoized too, so
 * getEditor returns the same instance each time. Data fields come from that editor. Select fields
 * get a fresh combo box field, built with the factory's distinct, highlight and tooltip settings
 * and wrapped in a select field.
 */
package xcnf.core.view.column;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import xcnf.core.keylist.Keylist;
import xcnf.core.view.column.editor.AbstractComboBoxKeylistEditor;
import xcnf.core.view.column.editor.ComboBoxKeylistEditor;
import xcnf.core.view.column.field.AbstractComboBoxKeylistField;
import xcnf.core.view.column.field.ComboBoxKeylistField;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.ComboBoxKeylistSelectField;

public class ColumnDescComboBoxKeylist<K, V> extends ColumnDescKeylist<K, V> {

  /**
   * Creation is deferred until first use, so createEditorFactory and getViewContext run after
   * construction and at most once per supplier.
   */
  private final Supplier<ComboBoxKeylistEditor<K, V>>           editorFactorySupplier = Suppliers.memoize(() -> (ComboBoxKeylistEditor<K, V>) createEditorFactory());
  private final Supplier<ComboBoxKeylistEditor<K, V>.Editor<K, V>> editorSupplier        = Suppliers.memoize(() -> editorFactorySupplier.get().getEditor(getViewContext(), this));

  /**
   * @see xcnf.core.view.column.AbstractColumnDesc#createDataField()
   */
  @Override
  public MaskField createDataField() {
    return createKeylistField();
  }

  /**
   * @see xcnf.core.view.column.AbstractColumnDesc#createSelectField()
   */
  @Override
  public MaskField createSelectField() {
    boolean distinctModus = editorFactorySupplier.get().isDistinctModus();
    boolean highlightModus = editorFactorySupplier.get().isHighlightModus();
    String tooltipColumnName = editorFactorySupplier.get().getTooltipColumnName();
    // The keylist comes from the select editor, so the select field offers the select editor's
    // entries.
    return new ComboBoxKeylistSelectField<>(getViewContext(), createKeylistField(getSelectEditor().getKeylist(), distinctModus, highlightModus, tooltipColumnName), distinctModus);
  }

  private ComboBoxKeylistField<K, V> createKeylistField(Keylist<K, V> keylist, boolean distinctModus, boolean highlightModus, String tooltipColumnName) {
    // The field allows an empty choice only when neither the column nor the user marks it as
    // not-null.
    ComboBoxKeylistField<K, V> keylistField = new ComboBoxKeylistField<>(keylist, !isNotNull() && !isUsrNotNull(), distinctModus, highlightModus, tooltipColumnName);
    keylistField.init();
    return keylistField;
  }

  private AbstractComboBoxKeylistField<K, V> createKeylistField() {
    return getEditor().newDataField();
  }

  @Override
  public ComboBoxKeylistEditor<K, V>.Editor<K, V> getEditor() {
    return editorSupplier.get();
  }

  @Override
  public AbstractComboBoxKeylistEditor<K, V>.AbstractChoiceEditor<K, V> getSelectEditor() {
    // Not memoized here: each call goes back to the factory.
    return editorFactorySupplier.get().getSelectEditor(getViewContext(), this);
  }

  @Override
  protected boolean isDistinctModus() {
    return editorFactorySupplier.get().isDistinctModus();
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 + super.hashCode();
  }
}
