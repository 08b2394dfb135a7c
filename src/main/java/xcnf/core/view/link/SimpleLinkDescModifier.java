package xcnf.core.view.link;

import com.google.common.base.MoreObjects;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

import org.eclipse.collections.api.set.primitive.CharSet;
import org.eclipse.collections.impl.set.mutable.primitive.CharHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescString;

/**
 * Modifies attributes of link descriptions as given by a parameter string.
 *
 */
public record SimpleLinkDescModifier(String params) implements LinkDescModifier {

	private static final Logger logger = LoggerFactory.getLogger(SimpleLinkDescModifier.class);

	/// Characters separating the tokens of the parameter string
	private static final CharSet DELIMITER_CHARACTRES = CharHashSet.newSetWith(' ', '\t', '\n', '\f');

	/**
	 * Column descriptions for Boolean, Integer and String.
	 */
	private static final AbstractColumnDesc CD_BOOLEAN = new ColumnDescBoolean();
	private static final AbstractColumnDesc CD_INTEGER = new ColumnDescInteger();
	private static final AbstractColumnDesc CD_STRING = new ColumnDescString();

	private record Parameter(String name, boolean found) {
	}

	/**
	 * Skips delimiter tokens and returns the next real token; found is false only when the
	 * tokenizer runs out first, so a trailing partial instruction ends parsing quietly.
	 */
	private static Parameter readParameter(StringTokenizer tokenizer) {
		String parameterValue = null;
		boolean parameterFound = false;
		while (tokenizer.hasMoreTokens() && !parameterFound) {
			parameterValue = tokenizer.nextToken();
			if (!isDelimiter(parameterValue.charAt(0))) {	// parameter name
				parameterFound = true;
			}
		}
		return new Parameter(parameterValue, parameterFound);
	}

	/**
	 * <p>
	 * Modifies the attributes of links in the list of link descriptions.
	 * The parameter string is a sequence of:
	 * </p>
	 * <dl>
	 * <dt>parameterDescriptor =</dt>
	 * <dd>&lt; Link name &gt; &lt; Attribute &gt; &lt; New value &gt;</dd>
	 * </dl>
	 * <p>
	 * A new value may be quoted with ' or ", preceded by + to append it to the old string value,
	 * or be $null. The attribute - marks the link as deleted.
	 * </p>
	 */
	@Override
	public void modifyLinkDescs(String viewName, final LinkDesc[] linkDescs) {
		// Delimiters are returned as tokens, so quoted values keep their inner whitespace when
		// joinStringValueFrom rejoins them.
		StringTokenizer tokenizer = new StringTokenizer(params, DELIMITER_CHARACTRES.makeString(""), true);
		while (tokenizer.hasMoreTokens()) {
			Parameter linkParameter = readParameter(tokenizer);
			Parameter attributeParameter = readParameter(tokenizer);
			String value = null;
			boolean valueFound = false;
			boolean add = false;
			// A leading '+' token only sets the append flag and the loop goes on, so "+ abc" and
			// "+abc" differ: the second keeps the '+' as part of the value.
			while (tokenizer.hasMoreTokens() && !valueFound) {	// new parameter value
				value = tokenizer.nextToken();
				if (isDelimiter(value.charAt(0))) {
					continue;
				}

				switch (value.charAt(0)) {
					case '+' :
						// concatenate with old value
						if (value.length() == 1) {
							add = true;
						} else {
							valueFound = true;
						}
						break;
					case '\'' :
					case '\"' :
						// original string is quoted in one parameter until the next quote
						value = joinStringValueFrom(tokenizer, value, value.charAt(0));
						valueFound = true;
						break;
					default :
						valueFound = true;
						break;
				}
			}
			// A missing link or attribute name ends parsing without error; a missing value after
			// both names throws below.
			if (!linkParameter.found() || !attributeParameter.found()) {
				break;
			}
			if (!valueFound) {
				// no value for this parameter
				throw new IllegalArgumentException(
						"can't modify with " + params + "  attribute: '" + attributeParameter.name() + "'");
			} else {
				// gültige Anweisung
				modifyValue(linkParameter.name(), linkDescs, attributeParameter.name(), value, add);
			}
		}

	}

	/**
	 * Whether the character separates tokens.
	 */
	private static boolean isDelimiter(char character) {
		return DELIMITER_CHARACTRES.contains(character);
	}

	/**
	 * Reads in one quoted string.
	 *
	 * @param startOfStringValue initial portion
	 * @param quoteCharacter     the quote character
	 * @return the whole string value
	 */
	private static String joinStringValueFrom(StringTokenizer tokenizer, String startOfStringValue, char quoteCharacter) {
		StringBuilder buf = new StringBuilder();
		buf.append(startOfStringValue.substring(1));
		if (startOfStringValue.length() > 1 && startOfStringValue.endsWith(String.valueOf(quoteCharacter))) {
			buf.setLength(buf.length() - 1);
			return buf.toString();
		}
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			buf.append(token);
			// The quote is only checked at a token end, so a single token such as 'x' both opens
			// and closes the value.
			if (token.endsWith(String.valueOf(quoteCharacter))) {
				buf.setLength(buf.length() - 1);
				return buf.toString();
			}
		}
		// Reached when the input ends before the closing quote.
		throw new IllegalArgumentException("missing end-of-string");
	}

	/**
	 * Sets the attribute with the name attribute to the passed value for the link.
	 * The attribute "-" marks the link as deleted by setting its linkName to "$deleted".
	 *
	 * @param linkName    The name of the link whose attribute is to be modified
	 * @param attribute   The attribute that is to be modified
	 * @param value       The new value of the attribute
	 * @param append      flag whether value is to be linked to the old value
	 */
	private void modifyValue(String linkName, final LinkDesc[] linkDesc, String attribute, String value, boolean append) {
		LinkDesc linkDescrizione = LinkDescs.getlLinkDesc(linkDesc, linkName);

		// The "-" attribute never touches a field; it only renames the link so it counts as
		// deleted.
		if ("-".equals(attribute)) {
			linkDescrizione.linkName = "$deleted";
			return;
		}
		try {
			// getField only finds public fields, including inherited ones; any other attribute
			// name ends in IllegalStateException.
			Field field = linkDescrizione.getClass().getField(attribute);
			Object feldWert = field.get(linkDescrizione);
			// "$null" stores null and skips conversion, even for append.
			Object neuerWert = "$null".equals(value) ? null : value;
			if (neuerWert != null) {
				// The target type comes from the current field value; a null field is treated as a
				// string, and other types get the raw string unconverted.
				AbstractColumnDesc columnDesc = switch (feldWert) {
					case null -> CD_STRING;
					case Boolean ignored1 -> CD_BOOLEAN;
					case Integer ignored -> CD_INTEGER;
					case String ignored -> CD_STRING;
					default -> null;
				};
				if (columnDesc != null) {
					Object loadInitialValue = columnDesc.loadInitialValue(
							append && feldWert instanceof String feldString ?
								feldString + " " + neuerWert :
								neuerWert
							);
					neuerWert = loadInitialValue;
				}
			}
			logger.debug("{}: set attribute {} to {}", this, attribute, neuerWert);
			field.set(linkDescrizione, neuerWert);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException failure) {
			throw new IllegalStateException(failure);
		}
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("params", params).toString();
	}

}
