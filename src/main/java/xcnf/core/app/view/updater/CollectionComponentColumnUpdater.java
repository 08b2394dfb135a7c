/*
 * Writes a view column's component ids back as context relations to items of type 100; the
 * configurable column name tells the base updater which column to read.
 */
package xcnf.core.app.view.updater;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import xcnf.core.app.view.ComponentAppItemType;

public final class CollectionComponentColumnUpdater
        extends
            AbstractContextAppItemItemRelationColumnUpdater
        implements
            ComponentAppItemType {

    /**
     * Optional config; it defaults to KOMPONENTEN and names the view column whose cells hold the
     * related component ids.
     */
    @EditorString.EdOptsString(dflt = "KOMPONENTEN")
    @ConfigurableField(optional = true, label = "columnName", description = "The name of the column to use.", editor = EditorString.class)
    private String columnName;

    @Override
    protected String getColumnName() {
        return columnName;
    }

}
