/*
 * Base for SqlTermParser implementations, holding the attribute name that subclasses write into
 * the SQL they build.
 */
package xcnf.core.parser;

abstract class AbstractSubTermParser implements SqlTermParser {
    private final String attribute;

    AbstractSubTermParser(String attribute) {
        this.attribute = attribute;
    }

    protected final String getAttribute() {
        return attribute;
    }
}
