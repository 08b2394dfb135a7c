package xcnf.core.view.form.pane;

import xcnf.core.view.panel.ViewPanel;

/**
 * A mask pane that embeds the detail view panel of a link.
 */
public interface LinkPane extends MaskPane {

    /** The embedded detail panel, or null while it is not built. */
    ViewPanel getEmbeddedViewPanel();

    /** The embedded detail panel, built first when asked to. */
    ViewPanel getEmbeddedViewPanel(boolean build);

    String getLinkName();
}
