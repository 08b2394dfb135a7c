package xcnf.core.view.model.filter;

import xcnf.core.view.model.ViewModel;

/**
 * A view model showing only the rows of another model that match all its enabled selectors.
 */
public interface FilterModel extends ViewModel {

  /**
   * Adds a selector, not yet enabled.
   *
   * @return the added selector
   */
  AbstractSelector addSelector(AbstractSelector selector);

  /**
   * Adds a standard selector on a column: 1 and 10 text, 2 boolean, 3 one of a list, 6 equal, 8 bits
   * in common, 9 not equal.
   *
   * @return the added selector
   */
  AbstractSelector addSelector(int columnIndex, int type);

  /**
   * @return the selector at the given position
   */
  AbstractSelector getSelector(int index);

  /**
   * Removing a selector re-evaluates the rows.
   */
  void removeSelector(AbstractSelector selector);

  /**
   * Puts a new selector at the place of an old one, on the old one's model and column.
   */
  void replaceSelector(AbstractSelector oldSelector, AbstractSelector newSelector);

  void clearSelectors();

  /**
   * Enabling keeps the selector value, and the rows follow only at the next evaluate.
   */
  void enableSelector(AbstractSelector selector);

  void enableSelector(AbstractSelector selector, Object value);

  /**
   * Takes effect at the next evaluate.
   */
  void disableSelector(AbstractSelector selector);

  void disableAllSelectors();

  /**
   * Applies the selectors.
   *
   * @return -1
   */
  int evaluate();

  /**
   * Applies the selectors.
   *
   * @param selectedRow a row selected before
   * @return the index of the selected row afterwards, -1 if it is filtered out
   */
  int evaluate(AbstractSelector selector, int selectedRow);

  /**
   * Enables a selector with a value and applies the selectors.
   *
   * @return see {@link #evaluate(AbstractSelector, int)}
   */
  int enableSelectorEvaluate(AbstractSelector selector, String value, int selectedRow);
}
