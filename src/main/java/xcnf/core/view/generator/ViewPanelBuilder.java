package xcnf.core.view.generator;

import xcnf.core.view.panel.ViewPanel;

/**
 * Builds the view panel of a frame or dialog.
 */
@FunctionalInterface
public interface ViewPanelBuilder {

  /**
   * Functional interface, so a lambda can supply the panel.
   */
  ViewPanel generateViewPanel() throws ViewGeneratorException;
}
