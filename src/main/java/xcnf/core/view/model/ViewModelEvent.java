package xcnf.core.view.model;

import java.util.EventObject;

/**
 * Event of a view model told to {@link xcnf.core.view.model.event.ViewModelListener}s.
 */
public class ViewModelEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public ViewModelEvent(Object source) {
    super(source);
  }
}
