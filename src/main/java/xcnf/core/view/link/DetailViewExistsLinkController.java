package xcnf.core.view.link;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.util.Throwables;
import xcnf.core.view.panel.TabbedViewPanel;

/**
 * A {@link LinkController} checking if the detail view exists
 * and enabling or disabling the connected {@link javax.swing.Action} / {@link xcnf.core.view.panel.TabbedPane} element
 * depending on the availability.
 */
public final class DetailViewExistsLinkController extends AbstractLinkController {

  private static final Logger logger = LoggerFactory.getLogger(DetailViewExistsLinkController.class);

  private final LinkControl linkControl = new SimpleLinkControl(this);

  @Override
  public void start() {
    logger.debug("control link");
    // Only tabbed view panels are checked, and start of the base class is reached only in that
    // case; for any other pane or an action the link is left as it is.
    if (getTabbedPane() instanceof TabbedViewPanel tabbedViewPanel) {
      boolean enable = false;
      try {
        // The detail panel is looked up one position before the tab index; finding it enables the
        // link.
        tabbedViewPanel.getPanel(getTabbedPaneIndex() - 1);
        enable = true; // ok, we really do have a detail panel
      } catch (Exception failure) {
        // A missing panel, shown by a NoSuchElementException anywhere in the cause chain, only
        // disables the link; any other failure is rethrown.
        if (!Throwables.isCausedBy(failure, NoSuchElementException.class)) {
          throw new IllegalStateException("unexpected failure", failure);
        }
        Loggers.logIgnoredThrowable(logger, failure);
      }
      linkControl.setEnabled(enable);
      super.start();
    }
  }

  @Override
  public void control() {
    // the detail view is only checked once in start()
  }
}
