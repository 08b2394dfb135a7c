/*
 * Writes a view column's keyword ids back as context relations to items of type 110; the
 * configurable column name tells the base updater which column to read.
 */
package xcnf.core.app.view.updater;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import xcnf.core.app.view.KeywordAppItemType;

public final class CollectionKeywordColumnUpdater
        extends
            AbstractContextAppItemItemRelationColumnUpdater
        implements
            KeywordAppItemType {

    /**
     * Optional config; it defaults to STICHWOERTER and names the view column whose cells hold the
     * related keyword ids.
     */
    @EditorString.EdOptsString(dflt = "STICHWOERTER")
    @ConfigurableField(optional = true, label = "columnName", description = "The name of the column to use.", editor = EditorString.class)
    private String columnName;

    @Override
    protected String getColumnName() {
        return columnName;
    }

}
