/*
 * One row per Rotation constant in declaration order. getId fills the integer KEY column and
 * toString fills the VALUE text column.
 */
package xcnf.core.keylist;

import java.util.Arrays;

import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.Rotation;

public final class DiagrammRotationKeyList extends BuildinKeylist<Integer, String> {

	DiagrammRotationKeyList(final ViewContext context, final String name) {
		super(context, name, Arrays.stream(Rotation.values()).map(value -> new Object[] { value.getId(), value.toString() }).toArray(Object[][]::new));
	}

}
