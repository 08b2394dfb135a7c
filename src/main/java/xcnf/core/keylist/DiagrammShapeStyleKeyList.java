/*
 * One row per ShapeStyle constant in declaration order. getId fills the integer KEY column and
 * toString fills the VALUE text column.
 */
package xcnf.core.keylist;

import java.util.Arrays;

import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.ShapeStyle;

public final class DiagrammShapeStyleKeyList extends BuildinKeylist<Integer, String> {

	DiagrammShapeStyleKeyList(final ViewContext context, final String name) {
		super(context, name, Arrays.stream(ShapeStyle.values()).map(value -> new Object[] { value.getId(), value.toString() }).toArray(Object[][]::new));
	}

}
