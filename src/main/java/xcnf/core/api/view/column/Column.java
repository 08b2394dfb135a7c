package xcnf.core.api.view.column;

/**
 * A column of a view as seen from outside the view core.
 */
public interface Column {
}
