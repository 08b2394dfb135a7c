/*
 * One row per LegendPosition constant in declaration order. getId fills the integer KEY column and
 * toString fills the VALUE text column.
 */
package xcnf.core.keylist;

import java.util.Arrays;

import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.LegendPosition;

public final class DiagrammPositionKeyList extends BuildinKeylist<Integer, String> {

	DiagrammPositionKeyList(final ViewContext context, final String name) {
		super(context, name, Arrays.stream(LegendPosition.values()).map(value -> new Object[] { value.getId(), value.toString() }).toArray(Object[][]::new));
	}

}
