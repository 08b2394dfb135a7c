package xcnf.core.view.form.pane;

/**
 * Link pane shown as the header of a view panel; it follows the panel's own selection.
 */
public final class HeaderLinkPane extends SimpleLinkPane {
}
