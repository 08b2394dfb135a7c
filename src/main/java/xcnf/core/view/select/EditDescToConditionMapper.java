package xcnf.core.view.select;

import java.util.function.Function;

import xcnf.core.view.column.EditDesc;
import xcnf.core.view.query.Condition;

/** Interface used to map editor descriptions to conditions. */
public interface EditDescToConditionMapper extends Function<EditDesc, Condition> {
}
