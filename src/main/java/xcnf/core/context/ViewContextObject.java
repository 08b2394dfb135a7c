package xcnf.core.context;

/**
 * Marks a class whose instances are registered in a {@link ViewContext} and live as long as it.
 */
public interface ViewContextObject {
}
