package xcnf.core.view.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A table changed event fired by a view model itself, e.g. after a refresh, as opposed to one
 * fired for single edited cells.
 */
public class ViewTableModelEvent extends TableModelEvent {

  private static final long serialVersionUID = 1L;

  /**
   * This TableModelEvent constructor marks all rows and columns of the table as changed.
   */
  public ViewTableModelEvent(TableModel source) {
    super(source);
  }
}
