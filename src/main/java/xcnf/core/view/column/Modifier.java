/*
 * Defines the modifiers a selector criterion can carry, each paired with the text it is stored and
 * parsed as. The of method maps that text back to a constant.
 */
package xcnf.core.view.column;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.NoSuchElementException;

public enum Modifier {
    NONE(""), EQUALS("="), AND("&"), OR("|"), NORMAL("*"), NUMBER("#"), DATE(":"), REPLACE("ersetzen"),
    APPEND_AFTER("danach anhängen"), INSERT_BEFORE("davor einfügen");

    private final String value;

    private Modifier(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Null or empty text gives NONE. Any other text must equal a constant's value exactly: "#"
     * gives NUMBER, while an unknown text such as "x" throws NoSuchElementException carrying that
     * text.
     */
    public static Modifier of(String value) {
        if (Strings.isNullOrEmpty(value))
            return NONE;
        return Arrays.stream(values())
                .filter(modifier -> modifier.value().equals(value))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(value));
    }
}
