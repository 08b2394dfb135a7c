package xcnf.core.swing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComboBox;

/** Combo box filter decorator that lets the space key select checkbox items. */
public final class CheckedComboBoxFilterDecorator<E> extends ComboBoxFilterDecorator<E> {
  protected CheckedComboBoxFilterDecorator(
      JComboBox<E> comboBox,
      BiPredicate<E, String> userFilter,
      Function<E, String> comboDisplayTextMapper,
      Supplier<String> initialFilterText) {

    // Constructs without registering any listeners; callers must use decorate, which calls init,
    // or the combo box stays undecorated.
    super(comboBox, userFilter, comboDisplayTextMapper, initialFilterText);
  }

  /**
   * Decorates your combo box with a filter: when user starts typing the value then the popup and
   * the combo box filter out all values so user sees only those items that meet the filtering
   * criteria.
   *
   * @param comboBox combo box to decorate
   * @param comboDisplayTextMapper maps combo item to text
   * @param userFilter the criteria by which to filter the combo box items: first argument is a combo box elem
   *                   and second is filter text
   * @param initialFilterText supplies initial filter text for empty {@link CheckedComboBoxFilterDecorator}
   */
  public static <E> CheckedComboBoxFilterDecorator<E> decorate(
      JComboBox<E> comboBox,
      Function<E, String> comboDisplayTextMapper,
      BiPredicate<E, String> userFilter,
      Supplier<String> initialFilterText) {

    CheckedComboBoxFilterDecorator<E> decorator =
        new CheckedComboBoxFilterDecorator<>(
            comboBox, userFilter, comboDisplayTextMapper, initialFilterText);
    // init must run after construction so the overridden newComboKeyListener is used and the
    // editor sees the items present now.
    decorator.init();
    return decorator;
  }

  /**
   * Swaps in the key listener whose space handling triggers the checkbox action instead of doing
   * nothing.
   */
  @Override
  protected CheckedComboKeyListener newComboKeyListener() {
    return new CheckedComboKeyListener();
  }

  /** Key listener that forwards the space key to the combo box checkbox selection action. */
  protected final class CheckedComboKeyListener extends ComboKeyListener {
    protected CheckedComboKeyListener() {
    }

    /**
     * The document filter drops any text ending in a space, so the space never reaches the editor;
     * this action is what toggles the item instead.
     */
    @Override
    protected void onSpaceKeyPressed(KeyEvent event) {
      // for JCheckBox to work
      getComboBox().getActionMap().get("checkbox-select").actionPerformed(new ActionEvent(event.getSource(), ActionEvent.ACTION_FIRST, null));
    }
  }

}
