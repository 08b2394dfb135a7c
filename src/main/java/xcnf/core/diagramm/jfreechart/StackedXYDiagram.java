package xcnf.core.diagramm.jfreechart;

import xcnf.core.diagramm.Diagramm;

/**
 * Stapeldiagramm über der Zeitachse; the stacking comes from the renderers of its
 * {@link StackedXYKurve curves}.
 */
public final class StackedXYDiagram extends XYChart {

    /**
     * Adds nothing to XYChart; every curve decides on stacking itself.
     */
    public StackedXYDiagram(Diagramm diagramm) {
        super(diagramm);
    }
}
