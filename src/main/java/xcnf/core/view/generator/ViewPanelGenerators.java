package xcnf.core.view.generator;

import xcnf.core.context.ViewContext;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.panel.ViewPanel;

/**
 * Shortcuts to generate initialised view panels.
 */
public final class ViewPanelGenerators {

  private ViewPanelGenerators() {
  }

  /**
   * Generates, initialises and starts the panel of a view.
   */
  public static ViewPanel generateViewPanel(ViewContext ctx, String viewName, boolean noData)
      throws ViewGeneratorException {
    ViewPanel viewPanel = ViewPanelGenerator.generator(ctx).viewName(viewName).noData(noData).generateViewPanel();
    // Initialised before started. Callers get a panel that is already running.
    viewPanel.init();
    viewPanel.start();
    return viewPanel;
  }

  /**
   * Generates, initialises and starts the panel of the detail view of a link, showing the rows
   * linked to the selected rows of the master panel.
   */
  public static ViewPanel generateLinkedViewPanel(ViewPanel masterPanel, String linkName)
      throws ViewGeneratorException {
    // Throws NoSuchElementException if the master has no link of that name, before any generator
    // is made.
    LinkDesc linkDesc = LinkDescs.getLinkDesc(masterPanel, linkName);
    ViewPanelGenerator<?> generator = ViewPanelGenerator.generator(masterPanel.getViewContext())
        .viewName(linkDesc.detailView)
        .masterPanel(masterPanel, linkDesc);
    // Used only when the link names a modifier. The master panel turns that specification into the
    // modifier.
    linkDesc.getViewModifier().ifPresent(spec -> generator.viewModifier(masterPanel.getLinkModifier(spec)));
    ViewPanel viewPanel = generator.generateViewPanel();
    viewPanel.init();
    viewPanel.start();
    return viewPanel;
  }
}
