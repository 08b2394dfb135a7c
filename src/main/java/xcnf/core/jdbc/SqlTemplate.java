/*
 * Builds SQL text from a template whose '%'-separated pieces alternate between literal SQL and
 * column names. Each column name is replaced by that column's value in one row of a RawModel. The
 * constructor splits the template once, and getSQL walks the pieces, looking up each name among
 * the view model's column descriptors.
 */
package xcnf.core.jdbc;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.RawModel;

final class SqlTemplate {
	
	private static final char SEPERATOR = '%';
	private final List<String> splitTemplate;
	
	SqlTemplate(String template) {
		splitTemplate = ImmutableList.copyOf(Splitter.on(SEPERATOR).split(template));
	}
	
	String getSQL(RawModel internalModel, int valueIndex) throws DbiException {
		StringBuilder sql = new StringBuilder();
		boolean expectAttribute = false;
		// Pieces alternate starting with literal text, so "a='%X%'" splits into ["a='", "X", "'"]
		// and X is the only attribute.
		for (String templateComponent : splitTemplate) {
			if (expectAttribute) {
				int rowColumn = resolveColumnIndexFor(internalModel.getViewModel(), templateComponent);
				if (rowColumn == -1) {
					StringBuilder message = 
							new StringBuilder("failed to generate SQL, can't resolve attribute ")
							.append(SEPERATOR).append(templateComponent).append(SEPERATOR)
							.append(" in template ");
					throw new DbiException(DbiException.Type.NON_SQL,
							Joiner.on(SEPERATOR).appendTo(message.append('['), splitTemplate).append(']').toString());
				}
				Object attValue = internalModel.getValue(valueIndex, rowColumn);
				sql.append(toSqlLiteralContent(attValue));
				expectAttribute = false;
			} else {
				sql.append(templateComponent);
				expectAttribute = true;
			}
		}
		return sql.toString();
	}
	
	private static String toSqlLiteralContent(Object value) {
		String text = String.valueOf(value);
		// Only quotes are doubled here; no surrounding quotes are added, so the template must
		// place them.
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return text;
		}
		return text.replace("'", "''");
	}
	
	private static int resolveColumnIndexFor(ViewModel viewModel, String columnName) {
		AbstractColumnDesc[] columnDescs = viewModel.getAllColumnDescs();
		// The first descriptor whose name matches exactly, with case counting, supplies the index.
		for (int i = 0; i < columnDescs.length; i++) {
			if (columnName.equals(columnDescs[i].getColumnName())) {
				return i;
			}
		}
		return -1;
	}
}
