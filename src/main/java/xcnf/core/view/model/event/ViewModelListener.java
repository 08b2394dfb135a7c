package xcnf.core.view.model.event;

import java.util.EventListener;

import xcnf.core.view.model.ViewModelEvent;

/**
 * Told when a view model is cleared, refreshed or loaded.
 */
public interface ViewModelListener extends EventListener {

  /**
   * Each method gets an event whose source is the model concerned.
   */
  void viewModelCleared(ViewModelEvent event);

  void viewModelRefreshStarted(ViewModelEvent event);

  void viewModelRefreshEnded(ViewModelEvent event);

  void viewModelLoaded(ViewModelEvent event);
}
