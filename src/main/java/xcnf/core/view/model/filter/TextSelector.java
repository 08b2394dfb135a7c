package xcnf.core.view.model.filter;

import java.util.Objects;
import java.util.regex.Pattern;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.model.ViewModel;

/**
 * Selects rows whose text matches a template: {@code *} and the wildcard of the settings stand
 * for any text, {@code ?} for one character; case is ignored and the template may match anywhere
 * unless anchored by the user.
 */
public class TextSelector extends AbstractSelector {

  /**
   * Compiled pattern, reused while the selector value stays equal to patternSource; a changed
   * value recompiles it on the next match.
   */
  private Pattern pattern;
  private Object patternSource;

  public TextSelector(ViewModel model, int columnIndex) {
    super(model, columnIndex);
  }

  /**
   * Translates a template with the wildcards {@code *}, the settings' wildcard and {@code ?} to a
   * regular expression matching the whole text.
   */
  public static String translateTemplate(String template) {
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (char c : template.toCharArray()) {
      if (c == '*' || c == '?' || c == XCNFSettings.getInstance().getWildcardSymbol()) {
        if (!literal.isEmpty()) {
          // Text between wildcards is quoted, so regex characters in the template match literally,
          // e.g. "a.b*c" gives \Qa.b\E.*\Qc\E.
          regex.append(Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        regex.append(c == '?' ? "." : ".*");
      } else {
        literal.append(c);
      }
    }
    if (!literal.isEmpty()) {
      regex.append(Pattern.quote(literal.toString()));
    }
    return regex.toString();
  }

  /**
   * @return whether the text contains the template
   */
  public boolean match(String text) {
    Object value = getSelectorValue();
    // A null or empty template matches every row, including rows whose text is null.
    if (value == null || value.toString().isEmpty()) {
      return true;
    }
    if (pattern == null || !Objects.equals(patternSource, value)) {
      // The ".*" on both sides turns matches() into "contains"; DOTALL lets the padding and
      // wildcards span line breaks.
      pattern = Pattern.compile(".*" + translateTemplate(value.toString()) + ".*",
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      patternSource = value;
    }
    return text != null && pattern.matcher(text).matches();
  }

  @Override
  public boolean match(int row) {
    // A null cell stays null instead of becoming the text "null", so it never matches a non-empty
    // template.
    return match(Objects.toString(getDiscriminatorCellValue(row), null));
  }

  @Override
  protected AbstractSelector makeEmptyClone() {
    return new TextSelector(getModel(), getColumnIndex());
  }
}
