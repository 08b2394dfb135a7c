/*
 * One row per LineStyle constant in declaration order. getId fills the integer KEY column and
 * toString fills the VALUE text column.
 */
package xcnf.core.keylist;

import java.util.Arrays;

import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.LineStyle;

public final class DiagrammLineStyleKeyList extends BuildinKeylist<Integer, String> {

	DiagrammLineStyleKeyList(final ViewContext context, final String name) {
		super(context, name, Arrays.stream(LineStyle.values()).map(value -> new Object[] { value.getId(), value.toString() }).toArray(Object[][]::new));
	}

}
