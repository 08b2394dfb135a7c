package xcnf.core.view.structured;

/**
 * The view panel that a structured view names as its PANEL_TYPE.
 */
public class StructuredViewPanel extends AbstractStructuredViewPanel {

  /**
   * The class adds nothing; all panel behaviour comes from AbstractStructuredViewPanel.
   */
  private static final long serialVersionUID = 1L;
}
