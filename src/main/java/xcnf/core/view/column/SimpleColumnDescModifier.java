/*
 * Applies a configured parameter string to a view's column descriptions, one change at a time.
 * Each change is a column name, an attribute name and a value. modifyColumnDescs tokenizes the
 * string and calls doModification repeatedly; doModification reads one triple, where a quoted
 * value may contain whitespace, a leading '+' asks to append, and "$null" clears. modifyValue
 * converts the value by the attribute's type and writes it through a getter/setter pair for a
 * fixed set of attributes, or otherwise into a public field by reflection. modifyType then handles
 * two attributes: a changed dataType replaces the array element with a fresh description carrying
 * the old attributes, and changed typeParams are re-parsed.
 */
package xcnf.core.view.column;

import com.google.common.base.MoreObjects;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.lang.reflect.Field;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;

/**
 * Simple implementation of a {@link ColumnDescModifier}.
 *
 */
public final class SimpleColumnDescModifier implements ColumnDescModifier, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

	private static final Logger logger = LoggerFactory.getLogger(SimpleColumnDescModifier.class);

	/**
	 * Delimiter set for the tokenizer; isDelimitingWhitespace also uses it to recognise the
	 * single-character delimiter tokens the tokenizer returns.
	 */
	private static final String DELIMITING_WHITESPACE = " \t\n\r\f";
	/**
	 * Shared instances used only as value converters through loadInitialValue, chosen by the
	 * target field's type in modifyValue.
	 */
	private static final ColumnDescBoolean CD_BOOLEAN = new ColumnDescBoolean();
	private static final AbstractColumnDesc CD_INTEGER = new ColumnDescInteger();
	private static final AbstractColumnDesc CD_STRING = new ColumnDescString();

	private static final String INIT_PARAMS = "initParams";
	private static final String INIT_SELECT = "initSelect";
	private static final String INIT_TYPE = "initType";
	private static final String SELECT_ENABLED = "selectEnabled";
	private static final String SELECTABLE = "selectable";
	private static final String UPDATE_PARAMS = "updateParams";
	private static final String UPDATE_TYPE = "updateType";

	/**
	 * Parameter string of whitespace-separated triples such as name label "first name"; null means
	 * there is nothing to modify.
	 */
	@ConfigurableField(editor = EditorString.class)
	@EditorString.EdOptsString
	private String params;

	public SimpleColumnDescModifier() {
	}

	/**
	 * Blank or whitespace-only input becomes null, so modifyColumnDescs then does nothing.
	 */
	protected SimpleColumnDescModifier(String params) {
		logger.trace("Parameters: '{}'", params);
		this.params = StringUtils.trimToNull(params);
	}

	/**
	 * Performs the modification of column descriptions.
	 *
	 * @param viewName the name of the view which is modified
	 * @param columnDescs all column descriptions of the view which may be altered
	 * @throws IllegalArgumentException in case of an invalid parameter string
	 * @throws NoSuchElementException in case of an column name that doesn't exist in the parameter string
	 * @throws IllegalStateException in case that the field is not public
	 */
	@Override
	public void modifyColumnDescs(String viewName, AbstractColumnDesc[] columnDescs) {

		if (params == null) {
			return;
		}
		boolean cancelModification = false;
		// Delimiters are returned as tokens (third argument true) so that joinStringValueFrom can
		// rebuild the exact whitespace inside a quoted value.
		StringTokenizer tokenizer = new StringTokenizer(params, DELIMITING_WHITESPACE, true);

		// Each pass consumes one column/attribute/value triple; the loop ends when doModification
		// reports that no further column and attribute could be read.
		do {
			cancelModification = doModification(tokenizer, columnDescs);
		} while (!cancelModification && tokenizer.hasMoreTokens());
	}

	@SuppressWarnings("null")
	private boolean doModification(StringTokenizer tokenizer, AbstractColumnDesc[] columnDescs) {

		final String column = readParameter(tokenizer);
		final String attribute = readParameter(tokenizer);
		// Running out of tokens before a full column/attribute pair is the normal end of the
		// parameter string, not an error.
		if (column == null || attribute == null) {
			return true;
		}

		// Stays null if no value token follows; the valueFound check below throws before it is
		// used.
		String value = null; // must not be reused (may contain multiple token)
		boolean valueFound = false;
		boolean add = false;
		while (!valueFound && tokenizer.hasMoreTokens()) {
			value = tokenizer.nextToken();
			if (isDelimitingWhitespace(value)) {
				continue;
			}
			switch (value.charAt(0)) {
				case '"' -> {
					value = joinStringValueFrom(tokenizer, value);
					valueFound = true;
				}
				// A '+' standing alone only sets add, and the loop reads the next token as the
				// value; "+text" or "+"quoted text"" carries the value in the same token.
				case '+' -> {
					add = true;
					if (value.length() > 1) {
						value = value.charAt(1) == '"' ? joinStringValueFrom(tokenizer, value.substring(1)) : value.substring(1);
						valueFound = true;
					}
				}
				case '$' -> valueFound = true;
				// A value starting with '$' (such as "$null") is taken as it stands, like any
				// other unquoted token.
				default -> valueFound = true;
			}
		}
		// Reached when the attribute has no value after it, e.g. "col attr" or "col attr +".
		if (!valueFound) {
			throw new IllegalArgumentException("Can't modify with '%s' attribute: '%s'".formatted(params, attribute));
		}

		try {
			// modifyValue has to run first: modifyType reads the dataType or typeParams value that
			// modifyValue has just stored.
			modifyValue(column, columnDescs, attribute, value, add); // may throw NoSuchFieldException and IllegalAccessException
			modifyType(column, columnDescs, attribute, value);
			// continue
			return false;
		} catch (IllegalAccessException | NoSuchFieldException exc) {
			throw new IllegalStateException(exc);
		}
	}

	private static void modifyType(String column, AbstractColumnDesc[] columnDescs, String attribute, String value) throws IllegalAccessException {

		if ("dataType".equals(attribute)) {
			int columnIndex = findColumnIndex(columnDescs, column);
			// The new instance is built from the old one's context, name and sqlType, together
			// with the dataType and typeParams just set, so its class matches the new type.
			AbstractColumnDesc columnDesc = columnDescs[columnIndex];
			// new instance of type
			columnDescs[columnIndex] = ColumnDescs.makeColumnDesc(
				columnDesc.getViewContext(),
				columnDesc.getColumnName(),
				columnDesc.dataType,
				columnDesc.typeParams,
				columnDesc.sqlType);
			// copy attributes
			copyAttr(columnDesc, columnDescs[columnIndex]);
		} else if ("typeParams".equals(attribute)) {
			int columnIndex = findColumnIndex(columnDescs, column);
			AbstractColumnDesc columnDesc = columnDescs[columnIndex];
			// The raw value is stored again, without conversion, and parseParams re-reads it so
			// derived settings follow the new parameters.
			columnDesc.typeParams = "$null".equals(value) ? null : value;
			columnDesc.parseParams(); // re-parse
		}
	}

	private static String readParameter(StringTokenizer tokenizer) {
		while (tokenizer.hasMoreTokens()) {
			String value = tokenizer.nextToken();
			if (!isDelimitingWhitespace(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * True only for a token that is one of the delimiter characters (or empty), which is the form
	 * the tokenizer returns delimiters in.
	 */
	private static boolean isDelimitingWhitespace(String charToCheck) {
		return DELIMITING_WHITESPACE.contains(charToCheck);
	}

	private static int findColumnIndex(AbstractColumnDesc[] columnDescs, String columnName) {
		int columnIndex = ColumnDescs.findColumnIndexByName(columnDescs, columnName);
		if (columnIndex == -1) {
			throw newColumnNotFoundNoSuchElementException(columnName);
		}
		return columnIndex;
	}

	private static void copyAttr(AbstractColumnDesc src, AbstractColumnDesc dst) throws IllegalAccessException {

		var srcFields = src.getClass().getFields();
		var dstFields = dst.getClass().getFields();

		// copy all public non-static attributes
		for (var dstField : dstFields) {
			// Public fields are matched by name between the two classes, and the value is copied
			// only where the destination field is non-static.
			if ((dstField.getModifiers() & java.lang.reflect.Modifier.STATIC) == 0) {
				var name = dstField.getName();
				for (var srcField : srcFields) {
					if (name.equals(srcField.getName())) {
						Object value = srcField.get(src);
						dstField.set(dst, value);
					}
				}
			}
		}

		// copy all non public attributes with getter and setter (standard properties)
		dst.setColumnExpression(src.getColumnExpression());
		// Properties held behind accessors are not reached by getFields, so each one is copied
		// explicitly.
		dst.setNotNull(src.isNotNull());
		dst.setUsrNotNull(src.isUsrNotNull());
		dst.setInitSelect(src.getInitSelect());
		dst.setSelectable(src.isSelectable());
		dst.setMeditable(src.isMeditable());
		dst.setTableSyn(src.getTableSyn());
		dst.setInitType(src.getInitType());
		dst.setInitParams(src.getInitParams());
		dst.setUpdateType(src.getUpdateType());
		dst.setUpdateParams(src.getUpdateParams());
	}

	/**
	 * Joins tokens until one ends with a quote and returns the text between the quotes with its
	 * original whitespace. Example: tokens "\"first", " ", "name\"" give "first name".
	 */
	private static String joinStringValueFrom(StringTokenizer tokenizer, String startOfStringValue) {
		StringBuilder valueStringBuilder;
		valueStringBuilder = new StringBuilder();
		// Drops the opening quote. A value written as "abc" in one token also ends with a quote
		// and is closed at once.
		if (startOfStringValue.length() > 1 && startOfStringValue.endsWith("\"")) {
			return startOfStringValue.substring(1, startOfStringValue.length() - 1);
		}
		valueStringBuilder.append(startOfStringValue.substring(1));

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			valueStringBuilder.append(token);

			if (token.endsWith("\"")) {
				valueStringBuilder.setLength(valueStringBuilder.length() - 1);
				return valueStringBuilder.toString();
			}
		}

		// An opening quote with no closing quote before the tokens run out is rejected as an
		// invalid parameter string.
		throw new IllegalArgumentException("missing end-of-string");
	}

	@SuppressWarnings("null")
	private void modifyValue(String columnName, AbstractColumnDesc[] columnDescs, String attribute, String value, boolean append)
		throws NoSuchFieldException, IllegalAccessException {

		int columnIndex = ColumnDescs.findColumnIndexByName(columnDescs, columnName);
		if (columnIndex == -1) {
			throw newColumnNotFoundNoSuchElementException(columnName);
		}

		final AbstractColumnDesc columnDesc = columnDescs[columnIndex];
		final Field field;
		final Class<?> fieldType;
		final Object oldValue;
		// Attributes held behind getters and setters take their type and old value from the
		// accessors; any other name has to be a public field of the column description's class, or
		// getField throws NoSuchFieldException.
		switch (attribute) {
			case INIT_SELECT -> {
				field = null;
				fieldType = String.class;
				oldValue = columnDesc.getInitSelect();
			}
			case INIT_PARAMS -> {
				field = null;
				fieldType = String.class;
				oldValue = columnDesc.getInitParams();
			}
			case INIT_TYPE -> {
				field = null;
				fieldType = String.class;
				oldValue = columnDesc.getInitType();
			}
			case SELECT_ENABLED -> {
				field = null;
				fieldType = Boolean.class;
				oldValue = columnDesc.isSelectEnabled();
			}
			case SELECTABLE -> {
				field = null;
				fieldType = Boolean.class;
				oldValue = columnDesc.isSelectable();
			}
			case UPDATE_PARAMS -> {
				field = null;
				fieldType = String.class;
				oldValue = columnDesc.getUpdateParams();
			}
			case UPDATE_TYPE -> {
				field = null;
				fieldType = String.class;
				oldValue = columnDesc.getUpdateType();
			}
			default -> {
				field = columnDesc.getClass().getField(attribute);
				fieldType = field.getType();
				oldValue = field.get(columnDesc);
			}
		}

		Object newValue = "$null".equals(value) ? null : value;

		if (newValue != null) {
			// convert new value
			AbstractColumnDesc columnDescToInitalize;
			// The conversion is chosen by target type. Boolean and integer fields are parsed;
			// string or unset fields go through the string converter; other types keep the raw
			// string.
			if (boolean.class.equals(fieldType) || Boolean.class.equals(fieldType)) {
				columnDescToInitalize = CD_BOOLEAN;
			} else if (int.class.equals(fieldType) || Integer.class.equals(fieldType)) {
				columnDescToInitalize = CD_INTEGER;
			} else if (oldValue == null || (oldValue instanceof String)) {
				columnDescToInitalize = CD_STRING;
			} else {
				// omit conversion
				columnDescToInitalize = null;
			}

			if (columnDescToInitalize != null) {
				// Appending works only on an existing String value: old "a b" plus "+c" gives "a b
				// c". For booleans, integers or a null old value, the '+' has no effect.
				if (oldValue instanceof String oldString && append) {
					newValue = columnDescToInitalize.loadInitialValue(oldString + " " + newValue);
				} else {
					newValue = columnDescToInitalize.loadInitialValue(newValue);
				}
			}
		}

		logger.debug("{}: set attribute {} to {}", this, attribute, newValue);

		// set new value
		switch (attribute) {
			case INIT_SELECT -> columnDesc.setInitSelect((String) newValue);
			case INIT_PARAMS -> columnDesc.setInitParams((String) newValue);
			case INIT_TYPE -> columnDesc.setInitType((String) newValue);
			// Stores false unless the converted value is Boolean true, so "$null" switches the
			// attribute off.
			case SELECT_ENABLED -> columnDesc.setSelectEnabled(newValue instanceof Boolean booleanValue && Boolean.valueOf(booleanValue));
			case SELECTABLE -> columnDesc.setSelectable(newValue instanceof Boolean booleanValue && Boolean.valueOf(booleanValue));
			case UPDATE_PARAMS -> columnDesc.setUpdateParams((String) newValue);
			case UPDATE_TYPE -> columnDesc.setUpdateType((String) newValue);
			default -> field.set(columnDesc, newValue);
		}
	}

	/**
	 * Shared by modifyValue and findColumnIndex so that an unknown column always reports the same
	 * message.
	 */
	private static final NoSuchElementException newColumnNotFoundNoSuchElementException(String columnName) {
		return new NoSuchElementException("Can't find column '%s'.".formatted(columnName));
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("params", params)
			.toString();
	}
}
