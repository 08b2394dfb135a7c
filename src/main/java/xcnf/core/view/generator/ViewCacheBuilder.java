/*
 * Fluent builder for ViewCache: caching stays on unless enable(false) is called, and the view
 * context stays null if viewContext is never set.
 */
package xcnf.core.view.generator;

import xcnf.core.context.ViewContext;

/**
 * Builds the {@link ViewCache} of a view context.
 */
public final class ViewCacheBuilder {

  private ViewContext viewContext;
  private boolean enabled = true;

  private ViewCacheBuilder() {
  }

  public static ViewCacheBuilder builder() {
    return new ViewCacheBuilder();
  }

  public ViewCacheBuilder viewContext(ViewContext viewContext) {
    this.viewContext = viewContext;
    return this;
  }

  public ViewCacheBuilder enable(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Each call makes a new cache with the current settings.
   */
  public ViewCache build() {
    return new ViewCache(viewContext, enabled);
  }
}
