/*
 * Adds configurable constraints to the overlayable number editor: an "unsigned" flag, an optional
 * regular expression and an error text shared by its checks. The inner Editor puts a document
 * pattern check (from regex and error) and a range check (from the error and a subclass-supplied
 * predicate) ahead of any subclass checks. It passes the combined array to the number editor base,
 * which puts its own two number-format checks in front. Key events go through a forwarding
 * listener that delegates to the base editor's key handler.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.event.KeyListener;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractConstraintNumberEditor<T extends Number> extends AbstractOverlayableNumberEditor<T> {

    /**
     * Optional boolean read from the JSON field "unsigned"; it is protected, so subclasses can
     * read it directly.
     */
    @ConfigurableField(editor = EditorBoolean.class, optional = true,
            jsonField = "unsigned", label = "unsigned",
            description = "Die Eingabe erlaubt nur Werte ohne Vorzeichen.")
    @EditorBoolean.EdOptsBool
    protected boolean unsigned;

    /**
     * Read only when an Editor is constructed, so reassigning it later does not affect editors
     * that already exist.
     */
    @ConfigurableField(editor = EditorString.class, optional = true,
            jsonField = "regex", label = "Eingabemuster",
            description = "Regulärer Ausdruck zum Überprüfen der Eingabe auf Gültigkeit.")
    @EditorString.EdOptsString
    private String regex;

    /**
     * The same text becomes the message of both the document pattern check and the range check.
     */
    @ConfigurableField(editor = EditorString.class, optional = true,
            jsonField = "error", label = "Fehlerausgabe",
            description = "Text zur Fehlerausgabe.")
    @EditorString.EdOptsString
    private String error;

    public abstract class Editor extends AbstractOverlayableNumberEditor<T>.Editor {
        private static final long serialVersionUID = 1L;

        private final KeyListener keyPressHandler;

        /**
         * Final check order is number input pattern, number pattern, document pattern, range, then
         * the caller's checks. Because AbstractOverlayableEditor.Editor reports the first failing
         * check, text that fails the number pattern shows that message rather than the configured
         * error.
         */
        protected Editor(final Pattern numberInputPattern, final Pattern numberPattern, final Predicate<String> rangeTest, final EditorContentCheck... checks) {
            super(numberInputPattern, numberPattern,
                    ArrayUtils.addAll(
                            new EditorContentCheck[] {
                                new DocumentPatternCheck(AbstractConstraintNumberEditor.this.regex,
                                        AbstractConstraintNumberEditor.this.error),
                                new RangeCheck(AbstractConstraintNumberEditor.this.error, rangeTest)
                            },
                            checks
                    )
            );

            // Built once in the constructor, so getKeyListener returns the same instance for
            // addKeyListener and removeKeyListener and removal in removeListeners succeeds.
            this.keyPressHandler = new ForwardingKeyListenerEditor(this) {
                @Override
                protected KeyListener delegate() {
                    // Editor.super is required here; this.getKeyListener() would return this
                    // wrapper and make it delegate to itself.
                    return Editor.super.getKeyListener();
                }
            };
        }

        @Override
        protected KeyListener getKeyListener() {
            return this.keyPressHandler;
        }

        /**
         * Empty or null text always passes, so a cleared field is never reported as out of range;
         * any other text passes only if the predicate accepts it.
         */
        private static class RangeCheck implements EditorContentCheck {
              private final String errorMessage;
              private final Predicate<String> rangeTest;

              RangeCheck(String errorMessage, Predicate<String> rangeTest) {
                  this.errorMessage = errorMessage;
                  this.rangeTest = rangeTest;
              }

              @Override
              public CheckResult checkText(String newText, String replacementText) {
                  return CheckResult.of(
                          Strings.isNullOrEmpty(newText) || rangeTest.test(newText),
                          errorMessage, replacementText);
              }
        }
    }
}
