/*
 * One row per DiagramType constant in declaration order. getId fills the integer KEY column and
 * toString fills the VALUE text column.
 */
package xcnf.core.keylist;

import java.util.Arrays;

import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.DiagramType;

public final class DiagrammTypeKeyList extends BuildinKeylist<Integer, String> {

	DiagrammTypeKeyList(final ViewContext context, final String name) {
		super(context, name, Arrays.stream(DiagramType.values()).map(value -> new Object[] { value.getId(), value.toString() }).toArray(Object[][]::new));
	}

}
