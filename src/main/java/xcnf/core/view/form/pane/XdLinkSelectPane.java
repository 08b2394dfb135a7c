package xcnf.core.view.form.pane;

/**
 * Link select pane used as a pane type of its own in the view layout.
 */
public final class XdLinkSelectPane extends LinkSelectPane {
}
