package xcnf.core.view.model;

/**
 * A user type specification "class params...": the class name is the first word.
 */
final class UsrType {

  private final String type;
  private final String params;

  UsrType(String spec) {
    String trimmed = spec.trim();
    // Only a space splits class and params; a tab after the class name stays in the type.
    int pos = trimmed.indexOf(' ');
    this.type = pos == -1 ? trimmed : trimmed.substring(0, pos);
    // "Cls a b" gives type "Cls" and params "a b"; "Cls" alone gives null params.
    this.params = pos == -1 ? null : trimmed.substring(pos + 1).trim();
  }

  String getType() {
    return type;
  }

  boolean hasParams() {
    return params != null && !params.isEmpty();
  }

  String getParams() {
    return params;
  }
}
