package xcnf.core.view.column.editor;

import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.column.field.EditField;

/**
 * Editor of a number: input is restricted by a document filter, the text is parsed on stop.
 */
public abstract class NumberEditor<T extends Number> extends AbstractBasicTextEditorFactory<EditField> {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(NumberEditor.class);

	private final NumberEditorConfiguration configuration;

	protected NumberEditor(final NumberEditorConfiguration configuration) {
		this.configuration = configuration;
	}

	protected final NumberEditorConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * @return filter letting pass only (partial) numbers
	 */
	abstract DocumentFilter getNumberFilter();

	/**
	 * @throws NumberFormatException if the text is no number
	 */
	protected abstract T parseValue(String string);

	/**
	 * The filter is installed after super has set up textField. Without a filter, select mode
	 * accepts free text.
	 */
	@Override
	protected void initEditorComponent() {
		super.initEditorComponent();
		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		// in select mode, search expressions (e.g. ranges) are entered
		if (!isSelectMode) {
			((AbstractDocument) textField.getDocument()).setDocumentFilter(getNumberFilter());
		}
	}

	/**
	 * Only String values are parsed, so a value that is already a number is kept. If parsing
	 * fails, myValue keeps the raw text for the value check.
	 */
	@Override
	protected void updateValue() {
		if (myValue instanceof String string) {
			try {
				myValue = isSelectMode ? getEditDesc().parseSelectValue(string) : parseValue(string);
			} catch (final NumberFormatException ignored) {
				// the check of the value reports the error
				Loggers.logIgnoredThrowable(logger, ignored);
			}
		}
		// The listeners are removed even after a parse failure.
		removeListeners();
	}

	/**
	 * Clears the number filter, so the document no longer restricts input once editing has
	 * stopped.
	 */
	@Override
	protected void removeListeners() {
		super.removeListeners();
		if (textField != null) {
			((AbstractDocument) textField.getDocument()).setDocumentFilter(null);
		}
	}

	/**
	 * Creates the settings of number editors.
	 */
	static final class NumberEditorFactory {

		/**
		 * One shared default configuration, which allows signed numbers.
		 */
		private static final NumberEditorConfiguration DEFAULT = new NumberEditorConfiguration(false);

		private NumberEditorFactory() {
		}

		static NumberEditorConfiguration getDefaultNumberEditorConfiguration() {
			return DEFAULT;
		}
	}
}
