package xcnf.core.view;

/**
 * The states a view model passes through from creation to destruction.
 */
public enum Lifecycle {
  /**
   * Reordering the constants changes their ordinal values and compareTo results.
   */
  NEW, INITIALIZING, INITIALIZED, DESTROYING, DESTROYED
}
