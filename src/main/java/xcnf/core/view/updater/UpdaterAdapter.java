/*
 * Base class for updaters in which each Updater callback does nothing, so subclasses override only
 * the store phases they need. nopUpdater returns one shared instance of an anonymous subclass that
 * overrides nothing.
 */
package xcnf.core.view.updater;

import com.google.common.base.MoreObjects;

import xcnf.core.view.model.ViewModel;

/** Default updater implementation which does nothing */
public abstract non-sealed class UpdaterAdapter implements Updater {
  private static final Updater NOP_UPDATER =
      new UpdaterAdapter() {

        // Nothing
      };

  public static Updater nopUpdater() {
    return NOP_UPDATER;
  }

  @Override
  public void parseParams(final String params) throws IllegalArgumentException {
    // Nothing
  }

  @Override
  public void updateBeforeStore(final ViewModel model) throws UpdaterException {
    // Nothing
  }

  @Override
  public void updateAfterStore(final ViewModel model) throws UpdaterException {
    // Nothing
  }

  @Override
  public void updateAfterCommit(final ViewModel model) throws UpdaterException {
    // Nothing
  }

  @Override
  public String toString() {
    // No fields are added to the helper, so the result is only the simple class name followed by
    // empty braces.
    return MoreObjects.toStringHelper(this).toString();
  }
}
