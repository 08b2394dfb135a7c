/*
 * One row per Multiple constant in declaration order. getId fills the integer KEY column and
 * toString fills the VALUE text column.
 */
package xcnf.core.keylist;

import java.util.Arrays;

import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.Multiple;

public final class DiagrammMultipleKeyList extends BuildinKeylist<Integer, String> {

	DiagrammMultipleKeyList(final ViewContext context, final String name) {
		super(context, name, Arrays.stream(Multiple.values()).map(value -> new Object[] { value.getId(), value.toString() }).toArray(Object[][]::new));
	}

}
