/*
 * Evaluates an input string and a template, turns the template into a regular expression with
 * TextSelector.translateTemplate, and yields whether the whole input matches it.
 */
package xcnf.core.dip.func;

import java.util.regex.Pattern;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;
import xcnf.core.view.model.filter.TextSelector;

@Deprecated(forRemoval = false)
public final class Matches extends FunctionNode {
	private static final int STRING_ARG = 0;
	private static final int MATCH_TEMPLATE_ARG = 1;

	public final static String NAME = "matches";

	private final DipValue result = new SimpleDipValue(2);

	public Matches() {
		super(NAME);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		DipValue str, tpl;
		if ((str = args[STRING_ARG].evaluate(params)).getType() == 0) {
			return str;
		}
		if ((tpl = args[MATCH_TEMPLATE_ARG].evaluate(params)).getType() == 0) {
			return tpl;
		}
		final String translatedTpl = TextSelector.translateTemplate((String) tpl.getValue());
		// The pattern is compiled on every call. A translated pattern that is not a valid regular
		// expression makes Pattern.compile throw the unchecked PatternSyntaxException, which is
		// not wrapped in DipException.
		final Pattern pattern = Pattern.compile(translatedTpl);
		final String input = (String) str.getValue();
		result.setValue(pattern.matcher(input).matches());
		return result;
	}
}
