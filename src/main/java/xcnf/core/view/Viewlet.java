package xcnf.core.view;

import java.io.IOException;

import xcnf.core.view.query.Condition;

/**
 * Basic operations of a view component: checking for modifications, validating, saving,
 * committing, refreshing and saving the layout.
 */
public interface Viewlet {

  /**
   * The result of checkForSave tells the caller what to do with pending changes.
   */
  enum SaveType {
    CANCEL, REFRESH, SAVE, NONE
  }

  /**
   * Checks if some data in this Viewlet has changed.
   *
   * @return {@code true} if some records in current view model has changed or a record has been
   *         deleted from persistence model
   */
  boolean checkForModification();

  /**
   * Checks whether modified data has to be saved.
   *
   * @param prompt
   * @return the requested save operation
   */
  SaveType checkForSave(boolean prompt);

  /**
   * Validates the current Viewlet.
   *
   * @param messages
   * @return {@code false}, if validation has failed,i.e. refresh/store should not be executed
   */
  boolean validate(boolean messages);

  boolean deepValidation();

  default void refresh() {
    // An empty condition refreshes without extra restrictions.
    refresh(Condition.of());
  }

  void refresh(Condition condition);

  /**
   * Confirms and commits records in current view.
   */
  void doCommit();

  /**
   * @param force
   * @return {@code true}, if the refresh operation is to be continued
   */
  boolean doRefresh(boolean force);

  /**
   * Saves layout information to persistence layer.
   */
  void doSaveLayout();

  /**
   * @param headerEventIndexes
   * @param showAll
   * @return {@code true}, if successful
   */
  boolean refreshLov(int[] headerEventIndexes, boolean showAll);

  /**
   * Conditionally saves any record changes made in current view.
   *
   * @param messages
   * @throws IOException
   */
  void save(boolean messages) throws IOException;

  /**
   * Stores working model data changes in a view.
   *
   * @throws IOException
   */
  void store() throws IOException;

  /**
   * Conditionally confirms any record changes made in current view.
   */
  void confirm();

  /**
   * Conditionally commits record changes in current view to persistence model.
   */
  void commit();

  /**
   * This is called after commit so that follow-up work can see the committed state.
   */
  void afterCommit();

}
