package xcnf.core.keylist;

import java.util.Arrays;

import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.Darstellung;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescString;

public final class DiagrammDarstellungKeyList extends BuildinKeylist<Integer, String> {

	DiagrammDarstellungKeyList(final ViewContext context, final String name) {
		// One row per Darstellung value. SYMBOL and STRICH_ART hold the ids of the shape and line
		// styles, or null when these are missing. VALUE holds the text, the other four columns are integers.
		super(context, name, Arrays.stream(Darstellung.values())
								   .map(value -> new Object[] { value.getId(), value.toString(), value.getShapeStyle() != null ? value.getShapeStyle().getId() : null, value.getThickness(),
															value.getLineStyle() != null ? value.getLineStyle().getId() : null }
								   )
								   .toArray(Object[][]::new), new AbstractColumnDesc[] { new ColumnDescInteger("KEY"), new ColumnDescString("VALUE"), new ColumnDescInteger("SYMBOL"),
																						 new ColumnDescInteger("LINIEN_STAERKE"), new ColumnDescInteger("STRICH_ART") });
	}

}
