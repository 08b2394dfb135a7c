package xcnf.core.view.updater;

import xcnf.core.annotation.Internal;
import xcnf.core.view.model.ViewModel;

/**
 * Stores additional custom logic for the processing of the storage (-ies) of the viewmodel
 */
public sealed interface Updater permits UpdaterAdapter {
  /** A shared {@link Updater updater} implementation which does nothing */
  static final Updater NOP_UPDATER =
      new @Internal UpdaterAdapter() {

        // Nothing
      };

  /** @return A shared {@link Updater updater} implementation which does nothing */
  static Updater nop() {
    return NOP_UPDATER;
  }

  /** Change the state of the updater in some way. Use params similar to arguments */
  void parseParams(final String params) throws IllegalArgumentException;

  /**
   * @param model Viewmodel in an 'after transaction started'-state
   */
  void updateBeforeStore(final ViewModel model) throws UpdaterException;

  /**
   * @param model Viewmodel in an 'after transaction started'-state
   */
  void updateAfterStore(final ViewModel model) throws UpdaterException;

  /**
   * @param model Viewmodel in an 'after transaction commited'-state
   */
  void updateAfterCommit(final ViewModel model) throws UpdaterException;
}
