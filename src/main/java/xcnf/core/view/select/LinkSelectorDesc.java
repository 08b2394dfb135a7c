/*
 * Selects master rows through a link to a detail view. The condition tests a tuple of master
 * columns with in, or with not in when the link is negated, against a subquery rebuilt from the
 * detail model's select query, and it carries over that query's bindings. Enabling or disabling
 * passes the state to every column, selector and link selector of the detail model, and the
 * descriptor counts as enabled while any of them is. Links with key columns pair master and detail
 * columns; links without them fall back to the master's primary key, matched against the master
 * table joined under a fixed alias. A where template, with @ marking master column names, can add
 * a further condition.
 */
package xcnf.core.view.select;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import xcnf.core.configurable.ConfigTypeLinkWhereTemplateBuilder;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.parser.SqlSplitter;
import xcnf.core.util.Utilities;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.link.LinkColumnDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkWhereTemplateBuilder;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.ViewQuery;

public final class LinkSelectorDesc extends SelectorDesc {

	/**
	 * Alias of the master table in the fallback subquery, and the qualifier for template columns
	 * when select is true.
	 */
	private static final String TABLE_ALIAS = "X_X_X";
	private static final String WHERE = " where ";
	private static final String FROM = " from ";
	private static final String AND = " and ";

	private final ViewModel myMasterModel;
	private final LinkDesc myLinkDesc;
	private final ViewModel myDetailModel;

	public LinkSelectorDesc(ViewModel masterModel, LinkDesc linkDesc, ViewModel detailModel) {
		this.myMasterModel = masterModel;
		this.myLinkDesc = linkDesc;
		this.myDetailModel = detailModel;
	}

	@Override
	public void setEnabled(boolean enable) {
		// Without a link or a detail model there is nothing to switch, and isEnabled reports
		// false.
		if (myLinkDesc == null || myDetailModel == null)
			return;

		for (AbstractColumnDesc columnDesc: myDetailModel.getAllColumnDescs()) {
			columnDesc.setEnabled(enable);
		}
		for (SelectorDesc selectorDesc: myDetailModel.getAllSelectorDescs()) {
			selectorDesc.setEnabled(enable);
		}
		List<SelectorDesc> linkSelectorDescs = myDetailModel.getLinkSelectorDescs();
		if (linkSelectorDescs != null) {
			for (SelectorDesc selectorDesc: linkSelectorDescs) {
				selectorDesc.setEnabled(enable);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		if (myLinkDesc == null || myDetailModel == null)
			return false;

		if (Stream.of(myDetailModel.getAllColumnDescs()).anyMatch(EditDesc::isEnabled))
			return true;
		if (Stream.of(myDetailModel.getAllSelectorDescs()).anyMatch(EditDesc::isEnabled))
			return true;
		List<SelectorDesc> linkSelectorDescs = myDetailModel.getLinkSelectorDescs();
		return linkSelectorDescs != null && linkSelectorDescs.stream().anyMatch(EditDesc::isEnabled);
	}

	@Override
	protected Condition getSelectTerm() {
		if (myLinkDesc == null || myDetailModel == null)
			return Condition.of();

		// link type 9: the detail model's own where clause is used directly
		if (myLinkDesc.getLinkType() == 9) {
			return myDetailModel.buildWhereUsr(null, false);
		}

		LinkColumnDesc[] lcd = myLinkDesc.linkColumn;
		if (lcd.length == 0) {
			return getXSQL();
		}

		ViewQuery query = myDetailModel.getSelectQuery(false);
		String select = query.getSQL();
		SqlSplitter sqlSplitter = new SqlSplitter();
		sqlSplitter.parseSql(select);

		StringBuilder buf = new StringBuilder();
		buf.append('(');
		int count = 0;
		// Only key links take part, and the master list here pairs with the detail list below in
		// the same order, since both loops walk the same key links. For master columns A and B
		// with table synonym m, and detail columns X and Y with synonym d, the result reads
		// (m.A,m.B)  in (\nselect d.X,d.Y from ... where ...), with any with clause of the detail
		// query placed before select.
		for (LinkColumnDesc element: lcd) {
			if (element.isKeyLink()) {
				String masterColumn = element.getMasterColumn();
				int masterColumnIndex = myMasterModel.findColumn(masterColumn);
				AbstractColumnDesc masterColumnDesc = myMasterModel.getColumnDesc(masterColumnIndex);
				if (count++ > 0) buf.append(',');
				// When a database column is set, it is used in place of the column name.
				appendColumnName(buf, masterColumnDesc.getTableSyn(), masterColumnDesc.dbColumn == null ? masterColumnDesc.getColumnName() : masterColumnDesc.dbColumn);
			}
		}
		buf.append(") ").append(myLinkDesc.selectNegated ? "not" : "").append(" in (")
				.append(sqlSplitter.getWith().orElse(""))
				.append("\nselect ");

		count = 0;
		for (LinkColumnDesc element: lcd) {
			if (element.isKeyLink()) {
				String detailColumn = element.getDetailColumn();
				int detailColumnIndex = myDetailModel.findColumn(detailColumn);
				AbstractColumnDesc detailColumnDesc = myDetailModel.getColumnDesc(detailColumnIndex);
				if (count++ != 0) buf.append(',');
				appendColumnName(buf, detailColumnDesc.getTableSyn(), detailColumnDesc.dbColumn == null ? detailColumnDesc.getColumnName() : detailColumnDesc.dbColumn);
			}
		}
		sqlSplitter.getSelect(true);
		buf.append(FROM).append(sqlSplitter.getFrom(false));

		String whereClause = sqlSplitter.getWhere(false);
		if (!whereClause.isEmpty()) {
			buf.append(WHERE).append(whereClause);
		}

		if (myLinkDesc.whereTemplate != null) {
			Optional<LinkWhereTemplateBuilder> optionalLinkWhereTemplateBuilder = ConfigTypes.initFrom(new ConfigTypeLinkWhereTemplateBuilder(), getViewContext(), myLinkDesc.whereTemplate);
			if (!optionalLinkWhereTemplateBuilder.isPresent()) {
				// The template is appended only when it does not resolve to a link where template
				// builder; when it does, nothing is appended here. The joining word depends on
				// whether the detail query had a where clause.
				buf.append(whereClause.isEmpty() ? WHERE : AND);
				appendSelectLink(buf, myLinkDesc.whereTemplate, '@', myMasterModel, false);
			}
		}
		buf.append(')');
		return Condition.of(buf.toString(), query.getBindings().toArray());
	}

	private Condition getXSQL() {
		AccessDesc[] accessDesc = myMasterModel.getAccessDescs();
		// Only the first access descriptor of the master is used. Its primary key columns form
		// both the outer tuple and the select list, and in the select list they are qualified by
		// X_X_X.
		int[] pkIndex = accessDesc[0].getPkIndex();
		String dbTable = accessDesc[0].getDbTable();

		ViewQuery query = myDetailModel.getSelectQuery(true);
		String select = query.getSQL();
		SqlSplitter sqlSplitter = new SqlSplitter();
		sqlSplitter.parseSql(select);

		StringBuilder buf = new StringBuilder();
		buf.append('(');
		for (int k = 0; k < pkIndex.length; k++) {
			if (k > 0) buf.append(',');
			AbstractColumnDesc columnDesc = myMasterModel.getColumnDesc(pkIndex[k]);
			String column = columnDesc.dbColumn == null ? columnDesc.getColumnName() : columnDesc.dbColumn;
			appendColumnName(buf, columnDesc.getTableSyn(), column);
		}
		buf.append(") ").append(myLinkDesc.selectNegated ? "not" : "").append(" in (")
				.append(sqlSplitter.getWith().orElse(""))
				.append("\nselect ");
		sqlSplitter.getSelect(true);

		for (int k = 0; k < pkIndex.length; k++) {
			if (k > 0) buf.append(',');
			AbstractColumnDesc columnDesc = myMasterModel.getColumnDesc(pkIndex[k]);
			String column = columnDesc.dbColumn == null ? columnDesc.getColumnName() : columnDesc.dbColumn;
			appendColumnName(buf, TABLE_ALIAS, column);
		}
		buf.append(FROM);
		// The master table joins the detail from list under the alias, as in from MASTER
		// X_X_X,<detail from>, so template columns qualified by the alias refer to this joined
		// copy.
		buf.append(dbTable).append(' ').append(TABLE_ALIAS).append(',');
		buf.append(sqlSplitter.getFrom(false));

		String whereClause = sqlSplitter.getWhere(false);
		if (!whereClause.isEmpty()) {
			buf.append(WHERE).append(whereClause);
		}

		if (myLinkDesc.whereTemplate != null) {
			buf.append(whereClause.isEmpty() ? WHERE : AND);
			appendSelectLink(buf, myLinkDesc.whereTemplate, '@', myMasterModel, true);
		}
		buf.append(')');
		return Condition.of(buf.toString(), query.getBindings().toArray());
	}

	private static StringBuilder appendSelectLink(StringBuilder result, String template, char escape, ViewModel model, boolean select) {
		String rest = template;
		while (true) {
			int index = rest.indexOf(escape);
			if (index == -1) {
				return result.append(rest);
			} else {
				result.append(rest.substring(0, index));

				String identifier = rest.substring(index + 1);
				int length = Utilities.getIdLength(identifier);
				identifier = rest.substring(index + 1, index + length + 1);
				String val = null;
				int columnIndex = model.findColumn(identifier);
				if (columnIndex != -1) {
					AbstractColumnDesc columnDesc = model.getColumnDesc(columnIndex);
					appendColumnName(result, select ? TABLE_ALIAS : columnDesc.getTableSyn(), columnDesc.dbColumn == null ? columnDesc.getColumnName() : columnDesc.dbColumn);
				} else {
					result.append(val);
				}
				// Scanning resumes after the identifier, so the text that follows it is kept.
				rest = rest.substring(index + length + 1);
			}
		}
	}

	private static StringBuilder appendColumnName(StringBuilder builder, String tableAlias, String columnName) {
		// A null or empty alias leaves the column name unqualified.
		return (Strings.isNullOrEmpty(tableAlias) ? builder : builder.append(tableAlias).append('.')).append(columnName);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this) //
				.add("linkDesc", myLinkDesc) //
				.addValue("...") //
				.toString() //
				+ "@" + Integer.toHexString(hashCode());
	}
}
