package xcnf.core.diagramm;

import org.jfree.chart.renderer.AbstractRenderer;

/**
 * Post-processes the renderer a curve description creates; the renderer may be null.
 */
@FunctionalInterface
public interface RendererInitializer {
    /**
     * Implementations must accept a null renderer.
     */
    void init(AbstractRenderer renderer);
}
