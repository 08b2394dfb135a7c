/*
 * A simple view panel that also acts as a history panel, returning its configured history
 * parameter string unchanged.
 */
package xcnf.core.view.panel;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

public class SimpleHistoryViewPanel extends SimpleViewPanel implements HistoryViewPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Read from the JSON field historyParameter and edited as a 15-line string.
     */
    @ConfigurableField(editor = EditorString.class, jsonField = "historyParameter")
    @EditorString.EdOptsString(lines = 15)
    private String historyParameter;

    @Override
    public String getHistoryParams() {
        return historyParameter;
    }

}
