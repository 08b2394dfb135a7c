/*
 * Keeps one shared set of input-field colours and a border in the static INSTANCE, reached through
 * getInstance and isConfigured. The setters fill it and setConfigured marks it done, and each
 * getter returns null until its setter has run. All members are package-private, so only code in
 * xcnf.core.app can read or change these values.
 */
package xcnf.core.app;

import java.awt.Color;

import javax.swing.border.Border;

/**
 * The colours and border of the input fields, set once by {@link XCNFSettingsConfigurator#configure()}.
 */
final class XCNFUISettings {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    static final XCNFUISettings INSTANCE = new XCNFUISettings();

    /**
     * Stays false until setConfigured(true) is called; isConfigured reads this flag on the shared
     * instance only.
     */
    private boolean configured;
    private Color enabledColor;
    private Color editableColor;
    private Color readonlyColor;
    private Color readonlyBackgroundColor;
    private Color disabledColor;
    private Color editColor;
    private Border fieldBorder;

    private XCNFUISettings() {
    }

    static XCNFUISettings getInstance() {
        return INSTANCE;
    }

    /**
     * Static, so the flag can be checked without first getting the instance.
     */
    static boolean isConfigured() {
        return INSTANCE.configured;
    }

    void setConfigured(boolean configured) {
        this.configured = configured;
    }

    Color getEnabledColor() {
        return enabledColor;
    }

    void setEnabledColor(Color enabledColor) {
        this.enabledColor = enabledColor;
    }

    Color getEditableColor() {
        return editableColor;
    }

    void setEditableColor(Color editableColor) {
        this.editableColor = editableColor;
    }

    Color getReadonlyColor() {
        return readonlyColor;
    }

    void setReadonlyColor(Color readonlyColor) {
        this.readonlyColor = readonlyColor;
    }

    Color getreadonlyBackgroundColor() {
        return readonlyBackgroundColor;
    }

    void setreadonlyBackgroundColor(Color readonlyBackgroundColor) {
        this.readonlyBackgroundColor = readonlyBackgroundColor;
    }

    Color getDisabledColor() {
        return disabledColor;
    }

    void setDisabledColor(Color disabledColor) {
        this.disabledColor = disabledColor;
    }

    Color getEditColor() {
        return editColor;
    }

    void setEditColor(Color editColor) {
        this.editColor = editColor;
    }

    Border getFieldBorder() {
        return fieldBorder;
    }

    void setFieldBorder(Border fieldBorder) {
        this.fieldBorder = fieldBorder;
    }
}
