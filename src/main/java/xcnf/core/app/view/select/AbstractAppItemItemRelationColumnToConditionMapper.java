/*
 * Turns a column's select value, a collection of related item ids, into a SQL condition on the
 * outer row's relations in APP_ITEM_ITEM_RELATION. apply picks an EQUALS, AND or OR subquery from
 * the edit modifier. The outer row is correlated through the configured relating id column, which
 * is pasted in with %s along with an IN list of the ids. The item type and relation type come from
 * the mixed-in interfaces and are passed as ? arguments in the order their placeholders appear in
 * the template.
 */
package xcnf.core.app.view.select;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import xcnf.core.app.view.AppItemRelationType;
import xcnf.core.app.view.AppItemType;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.ConfigurableEditDescToConditionMapper;

abstract class AbstractAppItemItemRelationColumnToConditionMapper
        implements
            AppItemRelationType,
            AppItemType,
            ConfigurableEditDescToConditionMapper {

    private static final String EQUALS_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL;

    private static final String AND_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL;

    private static final String OR_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL;

    static {
        // AND holds when no given id is missing from the row's related items of this type, so
        // every given id must be related; extra related items are allowed.
        AND_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL = "NOT EXISTS (SELECT id FROM APP_ITEM WHERE %s MINUS SELECT r.OTHER_ID FROM APP_ITEM_ITEM_RELATION  r JOIN APP_ITEM i ON r.OTHER_ID = i.ID AND i.TYPE = ? WHERE r.SELF_ID = %s AND r.TYPE = ?)";
        // OR holds when at least one related item of this item type and relation type has an id in
        // the given list.
        OR_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL = "EXISTS(SELECT 1 FROM APP_ITEM_ITEM_RELATION  r JOIN APP_ITEM i ON r.OTHER_ID = i.ID AND i.TYPE = ? WHERE     r.SELF_ID = %s AND r.TYPE = ? AND %s)";

        // the related items equal the given ids when neither set has an element missing from the other
        EQUALS_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL = "(     NOT EXISTS (SELECT r.OTHER_ID FROM APP_ITEM_ITEM_RELATION  r JOIN APP_ITEM i ON r.OTHER_ID = i.ID AND i.TYPE = ? WHERE r.SELF_ID = %s AND r.TYPE = ? MINUS SELECT id FROM APP_ITEM WHERE %s)AND NOT EXISTS (SELECT id FROM APP_ITEM WHERE %s MINUS SELECT r.OTHER_ID FROM APP_ITEM_ITEM_RELATION  r JOIN APP_ITEM i ON r.OTHER_ID = i.ID AND i.TYPE = ? WHERE r.SELF_ID = %s AND r.TYPE = ?))";

    }

    /**
     * Column of the outer query holding the row's own item id; it is read from the
     * "relatingItemIdColumn" config key and inserted as plain SQL text wherever r.SELF_ID is
     * matched.
     */
    @EditorString.EdOptsString
    @ConfigurableField(editor = EditorString.class, label = "column name of the relating item id", jsonField = "relatingItemIdColumn")
    private String relatingItemIdColumn;

    private String getRelatingItemIdColumn() {
        return relatingItemIdColumn;
    }

    @Override
    public Condition apply(EditDesc editDesc) {
        Condition condition;
        // Only an Iterable select value yields a filter; any other value, null included, fails the
        // pattern and gives the empty Condition.of().
        if (editDesc.getSelectValue() instanceof Iterable<?> relatedIds) {
            switch (editDesc.getModifier()) {
                case EQUALS:
                    condition = equalsCondition(relatedIds);
                    break;
                case AND:
                    condition = andCondition(relatedIds);
                    break;
                case OR:
                    condition = orCondition(relatedIds);
                    break;
                default:
                    // Modifiers other than EQUALS, AND and OR cannot be mapped and throw.
                    throw new IllegalStateException("illegal modifier used");
            }
        } else {
            condition = Condition.of();
        }
        return condition;
    }

    private Condition equalsCondition(Iterable<?> relatedIds) {
        String idInRelatedIds = SqlTools.toInCondition("id", relatedIds);
        // The %s slots come in the order column, id list, id list, column, and the ? slots in the
        // order item type, relation type, item type, relation type, matching the two halves of the
        // template.
        return Condition.of(
            EQUALS_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL.formatted(getRelatingItemIdColumn(),
                idInRelatedIds,
                idInRelatedIds,
                getRelatingItemIdColumn()),
            getItemType(),
            getRelationType(),
            getItemType(),
            getRelationType());
    }

    private Condition andCondition(Iterable<?> relatedIds) {
        String idInRelatedIds = SqlTools.toInCondition("id", relatedIds);
        // The id list comes first here because the AND template puts the APP_ITEM subquery before
        // the relation subquery.
        return Condition.of(
            AND_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL.formatted(idInRelatedIds,
                getRelatingItemIdColumn()),
            getItemType(),
            getRelationType());
    }

    private Condition orCondition(Iterable<?> relatedIds) {
        // The list targets r.OTHER_ID because the OR subquery filters relation rows directly
        // rather than selecting from APP_ITEM.
        String otherIdInRelatedIds = SqlTools.toInCondition("r.OTHER_ID", relatedIds);
        return Condition.of(
            OR_APP_ITEM_ITEM_RELATION_SELECT_TERM_SQL.formatted(getRelatingItemIdColumn(),
                otherIdInRelatedIds),
            getItemType(),
            getRelationType());
    }
    
}
