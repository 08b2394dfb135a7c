package xcnf.core.awt;

/**
 * The vertical flow layout of a command panel docked on the left side of a view panel; the type
 * marks panels whose components were already rearranged.
 */
public class VerticalFlowLayoutCmdLeft extends VerticalFlowLayout {

	/**
	 * This adds no behaviour; only its type tells these panels apart.
	 */
	private static final long serialVersionUID = 1L;
}
