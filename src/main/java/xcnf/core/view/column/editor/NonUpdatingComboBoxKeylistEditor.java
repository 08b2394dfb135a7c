/*
 * Keylist combo-box editor whose editor replaces the inherited updateValue without calling it.
 * Outside select mode only the dependent columns are updated, and in select mode updateValue does
 * nothing.
 */
package xcnf.core.view.column.editor;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;

@Deprecated(forRemoval = true, since = "17.1")
public final class NonUpdatingComboBoxKeylistEditor<KF, VF> extends ComboBoxKeylistEditor<KF, VF> {

  @Override
  public NonUpdatingComboBoxKeylistEditor<KF, VF>.Editor<KF, VF> getEditor(final ViewContext ctx, final EditDesc editDesc) {
    return new Editor<>(ctx, editDesc);
  }

  public final class Editor<K, V> extends ComboBoxKeylistEditor<K, V>.Editor<K, V> {

    private static final long serialVersionUID = 1L;

    Editor(final ViewContext ctx, final EditDesc editDesc) {
      super(ctx, editDesc);
    }

    @Override
    protected void updateValue() {
      if (!this.isSelectMode) {
        updateDependentColumns();
      }
    }

  }

}
