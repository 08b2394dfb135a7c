package xcnf.core.view.link;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A {@link LinkController} re-evaluating the connected {@link javax.swing.Action} / {@link xcnf.core.view.panel.TabbedPane}
 * on selection and table model changes of the connected {@link xcnf.core.view.panel.ViewPanel}.
 */
public abstract non-sealed class EventBasedLinkController extends AbstractLinkController {

  private ListSelectionListener newListSelectionListener() {
    return event -> {
      // Intermediate selection events while the user is still dragging are skipped, so control
      // runs once per finished change.
      if (!event.getValueIsAdjusting()) {
        control();
      }
    };
  }

  private TableModelListener newTableModelListener() {
    return event -> {
      // Only row updates are re-evaluated against the data; inserts, deletes and structure changes
      // reset the link through controlLink(false).
      if (event.getType() == TableModelEvent.UPDATE) {
        control();
      } else {
        controlLink(false);
      }
    };
  }

  /**
   * Registers the selection and table model listeners triggering {@link #control()} / {@link #controlLink}.
   */
  @Override
  @OverridingMethodsMustInvokeSuper
  public void start() {
    // The selection listener is only added when the panel has a table; the model listener is
    // always added.
    getControllingViewPanel()
      .getOptionalJTable()
        .ifPresent(table -> table.getSelectionModel().addListSelectionListener(newListSelectionListener()));
    getControllingViewPanel().getViewModel().addTableModelListener(newTableModelListener());
    super.start();
  }

  // Called with false whenever the table model changes other than by an update.
  protected abstract void controlLink(boolean initialState);
}
