package xcnf.core.diagramm;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;

/**
 * Command panel of a {@link GraphMaskPane}: chooses how the curves are combined and redraws the
 * graph with that choice.
 */
public class DefaultGraphCmdPanel extends AbstractCmdPanel {

    private static final long serialVersionUID = 1L;

    private final JComboBox<Multiple> mergeBox = new JComboBox<>(Multiple.values());
    /**
     * Transient, so it is not serialized with the panel.
     */
    private transient GraphMaskPane graphMaskPane;

    public DefaultGraphCmdPanel(final ViewPanel viewPanel) {
        super(viewPanel, new FlowLayout(FlowLayout.LEFT));
        add(new JLabel("Darstellung: "));
        add(mergeBox);
        // Also fires on programmatic selection changes. Without a pane nothing is redrawn.
        mergeBox.addActionListener(event -> {
            if (graphMaskPane != null) {
                graphMaskPane.setMergeGraphs((Multiple) mergeBox.getSelectedItem());
            }
        });
    }

    public void setGraphMaskPane(final GraphMaskPane graphMaskPane) {
        this.graphMaskPane = graphMaskPane;
    }

    /**
     * Shows the given mode without redrawing the graph.
     */
    public void setMerge(final Multiple merge) {
        final GraphMaskPane pane = graphMaskPane;
        // Clearing the pane makes the listener skip the redraw that setSelectedItem fires; it is
        // restored afterwards.
        graphMaskPane = null;
        mergeBox.setSelectedItem(merge);
        graphMaskPane = pane;
    }
}
