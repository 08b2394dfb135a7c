package xcnf.core.workspace;

import java.awt.Component;

/**
 * Creates the component (usually an internal frame) that shows a view object in the workspace.
 */
@FunctionalInterface
public interface UICreator {
    /**
     * A functional interface, so a lambda can serve as the creator.
     */
    Component createUI(Object view);
}
