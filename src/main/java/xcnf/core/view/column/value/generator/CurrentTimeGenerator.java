package xcnf.core.view.column.value.generator;

import java.util.Date;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;

/**
 * Serves as its own factory: newGenerator returns a new instance configured with the given
 * parameters, so each caller keeps its own type.
 */
public class CurrentTimeGenerator implements ValueGeneratorFactory, ValueGenerator {

	private static final int TIME_DATE = 1;
	private static final int TIME_STRING = 2;
	private static final int TIME_LONG = 3;

	private int type = TIME_DATE;

	@Override
	public ValueGenerator newGenerator(final ViewContext ctx, final String params) {
		CurrentTimeGenerator gen = new CurrentTimeGenerator();
		if (params != null) {
			// Any non-null params other than exactly "Long" selects the formatted string; null
			// keeps the default type, Date.
			gen.type = "Long".equals(params) ? TIME_LONG : TIME_STRING;
		}
		return gen;
	}

	@Override
	public Object makeValue(final ViewModel model, final int row, final int column, final Object value) {
		// A fresh timestamp is taken on every call, so each generated value reflects the moment of
		// generation.
		Date val = new Date();
		Object o;
		switch (type) {
		case TIME_STRING:
			o = XCNFSettings.getDateTimeFormat().format(val);
			break;
		case TIME_LONG:
			o = Long.valueOf(val.getTime());
			break;
		case TIME_DATE:
		default:
			o = val;
		}
		return o;
	}
}
