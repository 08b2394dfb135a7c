/*
 * Number variant of the overlayable editor: its Editor puts an input-pattern check and a full
 * number-pattern check ahead of any subclass checks. It reads the field text, with empty text
 * treated as no value, and after a successful stop parses it through the column's edit
 * description. Subclasses supply the field type and are asked for it by newDataField.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;

import java.text.ParseException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.OverlayableTextComponentField;

public abstract class AbstractOverlayableNumberEditor<T extends Number>
        extends AbstractOverlayableEditor {

    private static final Logger logger = LoggerFactory.getLogger(AbstractOverlayableNumberEditor.class);

    public abstract class Editor extends AbstractOverlayableEditor.Editor {
        private static final long serialVersionUID = 1L;

        /**
         * Input-pattern check first, number-pattern check second, then the caller's checks.
         */
        protected Editor(final Pattern numberInputPattern, final Pattern numberPattern, final EditorContentCheck... checks) {
            super(ArrayUtils.addAll(
                    new EditorContentCheck[] {
                        new NumberInputPatternCheck(numberInputPattern),
                        new NumberPatternCheck(numberPattern)
                    },
                    checks
            ));
        }

        @Override
        public OverlayableTextComponentField<?> newDataField() {
            // The subclass supplies the field; init runs before it is handed out.
            OverlayableTextComponentField<?> maskField = this.getDataFieldForType();
            maskField.init();
            return maskField;
        }

        protected abstract OverlayableTextComponentField<?> getDataFieldForType();

        @Override
        protected String getNewValue() {
            // Empty text becomes null, so AbstractEditor.checkValue sees no value, and in select
            // mode it skips checkSelectValue.
            final String value = this.editorField.getText();
            return Strings.emptyToNull(value);
        }

        @Override
        protected void updateValue() {
            final String value = this.editorField.getText();

            // A parse failure only gets logged, and myValue keeps the value from checkValue;
            // listeners are removed in either case.
            if (value != null) {
                try {
                    this.myValue = this.isSelectMode ? parseSelectValue(value) :
                            parseValue(this.getEditDesc(), value);
                } catch (final NumberFormatException ignored) {
                    Loggers.logIgnoredThrowable(logger, ignored);
                }
            }

            this.removeListeners();
        }

        @Override
        protected boolean isAppendEnabled() {
            return false;
        }

        private Object parseSelectValue(final String string) {
            final EditDesc ed = this.myModel.getEditDesc(this.myColumn);
            return ed.parseSelectValue(string);
        }

        /**
         * The cast is unchecked, so the parsed type is not verified here. A ParseException is
         * rethrown as a NumberFormatException with its cause, so updateValue needs only one catch.
         */
        protected static <T> T parseValue(final EditDesc editDesc, final String string) {
            try {
                @SuppressWarnings("unchecked")
                T value = (T) editDesc.parseValue(string);
                return value;
            } catch (final ParseException failure) {
                throw (NumberFormatException) (new NumberFormatException()).initCause(failure);
            }
        }

        /**
         * The whole text must match; empty or null text passes, and a failure carries a fixed
         * message.
         */
        private static class NumberPatternCheck implements EditorContentCheck {
            private final Pattern numberPattern;

            NumberPatternCheck(Pattern numberPattern) {
                this.numberPattern = numberPattern;
            }

            @Override
            public CheckResult checkText(String newText, String replacementText) {
                return CheckResult.of(
                        Strings.isNullOrEmpty(newText)
                                || numberPattern.matcher(newText).matches(),
                        "Ungültiges Eingabeformat",
                        replacementText);
            }
        }

        /**
         * The whole text must match the input pattern. On success the replacement text is kept,
         * otherwise it becomes empty, and the two-argument CheckResult.of is used without a
         * message of its own.
         */
        private static class NumberInputPatternCheck implements EditorContentCheck {
            private final Pattern numberInputPattern;

            NumberInputPatternCheck(Pattern numberInputPattern) {
                this.numberInputPattern = numberInputPattern;
            }

            @Override
            public CheckResult checkText(String newText, String replacementText) {
                boolean validNumber = numberInputPattern.matcher(newText).matches();
                return CheckResult.of(
                        validNumber,
                        validNumber ? replacementText : "");
            }
        }
    }


}
