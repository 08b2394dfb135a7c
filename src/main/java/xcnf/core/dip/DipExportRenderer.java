/*
 * Renders each exported value by evaluating a DIP expression taken from the configuration string.
 * The expression is parsed on the first renderString call, with an ExpParams bound to that call's
 * model. The tree and params are then reused, and each call only sets the value before evaluating.
 */
package xcnf.core.dip;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.export.renderer.PlainExportRenderer;
import xcnf.core.view.model.SequentialViewModel;

/**
 * Export renderer that renders each value through the configured DIP expression.
 */
@Deprecated(forRemoval = false)
public final class DipExportRenderer extends PlainExportRenderer {
    
    private static final Logger logger = LoggerFactory.getLogger(DipExportRenderer.class);
    
    private String spec;
    
    private DipNode node;
    
    private ExpParams expressionParams;
    
    public DipExportRenderer() {}
    
    @Override
    public void setConfigurationString(final String configurationString) {
        spec = configurationString;
    }
    
    @Override
    public String renderString(final SequentialViewModel model, final Object value, final int column) {
        try {
            // Parsing is lazy; if parsing fails, node stays null, so the next call parses again
            // with fresh params.
            if (node == null) {
                expressionParams = new ExpParams();
                expressionParams.setModel(model);
                node = DipParser.parseExpr(spec, expressionParams);
            }
            
            expressionParams.setX(value);
            final DipValue result = node.evaluate(expressionParams);
            // A null result renders as an empty string.
            return Objects.toString(result.getValue(), "");
        } catch (final DipException exc) {
            // Errors are logged and written into the cell text instead of ending the export.
            Loggers.logMaskedThrowable(logger, exc);
            return "Exception: " + exc.getMessage();
        }
    }
    
}
