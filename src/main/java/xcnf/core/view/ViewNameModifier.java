/*
 * Declares a single-method hook, usable as a lambda, that turns a view name into another string.
 */
package xcnf.core.view;

@FunctionalInterface
public interface ViewNameModifier {

  String modifyViewName(String viewName);
}
