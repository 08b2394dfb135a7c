package xcnf.core.view.frame;

/**
 * Changes a view frame opened by a link.
 */
public interface ViewFrameModifier {

  /**
   * Called with the frame that was opened by the link.
   */
  void modifyViewFrame(ViewFrame viewFrame);
}
