/*
 * Produces the next value of a named database sequence, one query per call, and copies it into the
 * configured dependent columns of the same row. The no-argument instance acts as a factory:
 * newGenerator parses a parameter string and builds a configured instance whose constructor fixes
 * the query text by database product. makeValue calls generateValue, then writes the same result
 * object into each dependent column before returning it.
 */
package xcnf.core.view.column.value.generator;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import xcnf.core.context.ViewContext;
import xcnf.core.context.XCNFDataSource;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

public final class SequenceNumber implements ValueGenerator, ValueGeneratorFactory {

	private ViewContext context;
	private boolean myIsInt;
	private List<String> myDepColumns;
	private String sql;

	public SequenceNumber() {
	}

	public SequenceNumber(final ViewContext ctx, final String name, final boolean isInt) {
		this(ctx, name, isInt, null);
	}

	public SequenceNumber(final ViewContext ctx, final String name, final boolean isInt, final Collection<String> depColumns) {
		// PostgreSQL gets the nextval function form; any other product gets the name.nextval from
		// dual form, and the name is placed into the SQL text as given.
		sql = (ctx.getDataSource().getDatabaseProduct() == XCNFDataSource.DatabaseProduct.POSTGRESQL) ?
				"select nextval('" + name + "')" : "select " + name + ".nextval from dual";
		myIsInt = isInt;
		// A null collection becomes an empty list, so makeValue can loop without a null check.
		myDepColumns = depColumns == null ? Collections.emptyList() : List.copyOf(depColumns);
		context = ctx;
	}

	@Override
	public SequenceNumber newGenerator(final ViewContext ctx, final String params) {
		// Tokens are split on whitespace runs with empty ones dropped, so at least one token is
		// needed for next() to succeed; for example "seq_a Long colX" gives name seq_a, a Long
		// result and colX as dependent column.
		Iterator<String> parameters = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(params).iterator();
		String name = parameters.next();
		String depColumn;
		List<String> depColumns = new ArrayList<>();
		boolean isInt = true;
		if (parameters.hasNext()) {
			// Only the second token is tested for "Long"; any later token, including "Long", is
			// added as a dependent column.
			String typeOrDepColumn = parameters.next();
			// Check if typeOrDepColumn is 'Long', otherwise assume it is a dependent column.
			if ("Long".equals(typeOrDepColumn)) {
				isInt = false;
			} else {
				depColumn = typeOrDepColumn;
				depColumns.add(depColumn);
			}
		}
		while (parameters.hasNext()) {
			depColumns.add(parameters.next());
		}
		return new SequenceNumber(ctx, name, isInt, depColumns);
	}

	/**
	 * Generates the next sequence value and copies it into the dependent columns.
	 */
	@Override
	public Object makeValue(final ViewModel model, final int row, final int column, final Object value) throws SQLException {
		Object result = generateValue();
		myDepColumns.stream().forEach(depColumn -> ViewModels.setValueAt(model, result, row, depColumn));
		return result;
	}

	public Number generateValue() throws SQLException {
		if (myIsInt) {
			// The isInt flag picks the Java type the single selected value is read as: Integer by
			// default, Long when the parameters said so.
			return SqlExecutor.selectSingleValue(context, sql, Integer.class);
		}
		return SqlExecutor.selectSingleValue(context, sql, Long.class);
	}

}
