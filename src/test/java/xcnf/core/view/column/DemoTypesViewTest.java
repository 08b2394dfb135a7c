/*
 * Opens the demo view DEMO_TYPES the way its menu entry does and checks how each column type is
 * rendered, edited, checked and generated. Most tests take the JTable from a generated view frame.
 * The helpers turn a column name into a view index and ask the table's own renderer for the
 * component it would paint. Mask fields are driven directly through a column's editor:
 * newDataField, setModel, loadValue, then getMaskCellEditorComponent. A modal dialog opened by
 * saving is closed by a Swing timer that records its texts. Changes are either left unsaved,
 * refused, or deleted again, so the three demo rows stay as other tests expect them.
 */
package xcnf.core.view.column;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.column.field.OverlayableTextComponentField;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.StdFunc;

/** Opens the demo view DEMO_TYPES of 21_columns.sql in a view frame, as the program does from its menu. */
class DemoTypesViewTest extends DemoSession {

    private static JTable openTable() {
        // orElseThrow fails the test at once if the panel has no table.
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewFrame();
        return frame.getViewPanel().getOptionalJTable().orElseThrow();
    }

    private static int column(JTable table, String name) {
        // findColumn gives the model index. The table may order its columns differently, so the
        // index is converted to the view index that JTable calls expect.
        return table.convertColumnIndexToView(((ViewModel) table.getModel()).findColumn(name));
    }

    private static Component cell(JTable table, int row, String name) {
        final int col = column(table, name);
        // prepareRenderer returns the component as the table would paint it, with the value,
        // formatting and colours of that cell applied.
        return table.prepareRenderer(table.getCellRenderer(row, col), row, col);
    }

    private static String text(JTable table, int row, String name) {
        // Only usable for columns rendered by a JLabel. FLAG, for example, renders as a button and
        // is checked through cell instead.
        return ((JLabel) cell(table, row, name)).getText();
    }

    @Test
    void eachTypeIsShownFormattedAndEditedInTableAndMask() {
        final JTable table = openTable();
        assertEquals("Erster", text(table, 0, "TXT"));
        assertEquals("42", text(table, 0, "NUM"));
        assertEquals("1.234,500", text(table, 0, "AMOUNT"));
        // The day is checked with startsWith because the rendered text may carry more after the
        // date.
        assertTrue(text(table, 0, "DAY").startsWith("17.05.2024"), text(table, 0, "DAY"));
        assertTrue(((AbstractButton) cell(table, 0, "FLAG")).isSelected());
        assertEquals("in Arbeit", text(table, 0, "STATUS_NR"));
        assertEquals("offen, erledigt, verworfen", text(table, 0, "CHOICES"));
        assertEquals(Color.RED, cell(table, 0, "COLOUR").getBackground());
        assertEquals("******", text(table, 0, "SECRET"));

        // table: the column's editor takes the typed text
        final ViewModel model = (ViewModel) table.getModel();
        // editCellAt with an action event starts the column's editor. The typed text goes into the
        // editor component, and stopCellEditing writes the parsed value 77 into row 1 of the
        // model.
        assertTrue(table.editCellAt(1, column(table, "NUM"), new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit")));
        ((JTextComponent) table.getEditorComponent()).setText("77");
        assertTrue(table.getCellEditor().stopCellEditing());
        assertEquals(77, ViewModels.getValueAt(model, 1, "NUM", Integer.class));
        // mask: the editor works on the column's mask field
        final int amount = model.findColumn("AMOUNT");
        final var editor = model.getColumnDesc(amount).getEditor();
        // In the mask, the same editor supplies the field. The text "2,5" uses a decimal comma and
        // is parsed to 2.5.
        final Component field = editor.getMaskCellEditorComponent(model, model.getValueAt(1, amount), false, 1, amount);
        ((JTextComponent) field).setText("2,5");
        final List<Object> stopped = new ArrayList<>();
        // The listener records getCellEditorValue at the moment editing stops, so the list shows
        // exactly what the editor hands back.
        editor.addCellEditorListener(new javax.swing.event.CellEditorListener() {
            @Override
            public void editingStopped(javax.swing.event.ChangeEvent e) {
                stopped.add(editor.getCellEditorValue());
            }

            @Override
            public void editingCanceled(javax.swing.event.ChangeEvent e) {
            }
        });
        assertTrue(editor.stopCellEditing());
        assertEquals(List.of(2.5), stopped);
        // the masked password: left without new input in table and mask, the stored one stays; typed, the new one
        assertTrue(table.editCellAt(0, column(table, "SECRET"), new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit")));
        assertEquals("******", ((JTextComponent) table.getEditorComponent()).getText());
        assertTrue(table.getCellEditor().stopCellEditing());
        assertEquals("geheim", ViewModels.getValueAt(model, 0, "SECRET"));
        final int secret = model.findColumn("SECRET");
        @SuppressWarnings("unchecked")
        final var secretEditor = (xcnf.core.view.column.editor.Editor<OverlayableTextComponentField<?>>) model.getColumnDesc(secret).getEditor();
        // These steps mirror how a mask field starts editing: build the field, bind it to the
        // model column, and load row 0.
        final OverlayableTextComponentField<?> maskField = secretEditor.newDataField();
        maskField.setModel(model, secret);
        maskField.loadValue(0);
        stopped.clear();
        secretEditor.addCellEditorListener(new javax.swing.event.CellEditorListener() {
            @Override
            public void editingStopped(javax.swing.event.ChangeEvent e) {
                stopped.add(secretEditor.getCellEditorValue());
            }

            @Override
            public void editingCanceled(javax.swing.event.ChangeEvent e) {
            }
        });
        // The first round stops without input and yields "geheim". The second round types "neu123"
        // into the field's actual component and yields it, which gives the expected list order.
        secretEditor.getMaskCellEditorComponent(model, model.getValueAt(0, secret), false, 0, secret, maskField);
        assertTrue(secretEditor.stopCellEditing());
        secretEditor.getMaskCellEditorComponent(model, model.getValueAt(0, secret), false, 0, secret, maskField);
        ((JTextComponent) maskField.getOverlayable().getActualComponent()).setText("neu123");
        assertTrue(secretEditor.stopCellEditing());
        assertEquals(List.of("geheim", "neu123"), stopped);
    }

    /** Types the text into the table cell's editor and returns the message the refusing editor shows on the cell. */
    private static String refusedInput(JTable table, String name, String input) {
        // Only row 0 is edited, so callers check refusals against the first demo row.
        assertTrue(table.editCellAt(0, column(table, name), new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit")));
        final JTextComponent field = (JTextComponent) table.getEditorComponent();
        field.setText(input);
        // A refusing editor returns false and stays open. Each caller must cancel it before it
        // starts another edit.
        assertFalse(table.getCellEditor().stopCellEditing());
        return field.getToolTipText();
    }

    @Test
    void wrongInputIsRefusedWithTheCheckersMessage() throws Exception {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewFrame();
        final JTable table = frame.getViewPanel().getOptionalJTable().orElseThrow();
        final ViewModel model = (ViewModel) table.getModel();
        final Action save = frame.getViewPanel().getAction(StdFunc.ActionType.SAVE);
        final List<String> messages = new CopyOnWriteArrayList<>();
        // Every 100 ms on the event thread, the timer records the title of each shown dialog, then
        // its message texts, and disposes it. Without it, the modal dialogs opened by save would
        // block the test.
        final Timer closer = new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    messages.add(dialog.getTitle());
                    collectMessages(dialog.getContentPane(), messages);
                    dialog.dispose();
                }
            }
        });
        closer.start();
        try {
            // NUM: ConstraintIntegerEditor with minValue 0, maxValue 100 and the error text of 21_columns.sql
            assertEquals("Nur Werte von 0 bis 100", refusedInput(table, "NUM", "200"));
            // Save runs on the event thread while the refused edit is still open. invokeAndWait
            // returns only after the timer has closed the dialog.
            SwingUtilities.invokeAndWait(() -> save.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "save")));
            // The open edit is cancelled so the next edit of NUM can start.
            table.getCellEditor().cancelCellEditing();
            // "-" is no number, so the format message appears instead of the range message.
            assertEquals("Ungültiges Eingabeformat", refusedInput(table, "NUM", "-"));
            table.getCellEditor().cancelCellEditing();
            // After both refusals, the model and the database still hold the demo value 42.
            assertEquals(42, ViewModels.getValueAt(model, 0, "NUM", Integer.class));
            assertEquals(42, jdbc.queryForObject("select NUM from DEMO_TYPES where ID=1", Integer.class));

            // TXT is required: the panel's not-null check refuses the new row before it reaches the database
            model.insertRow();
            // The new row has an empty TXT, so this save opens the second dialog.
            SwingUtilities.invokeAndWait(() -> save.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "save")));
        } finally {
            closer.stop();
        }
        // Each dialog adds its title followed by its message: first the refused edit, then the
        // empty required field.
        assertEquals(List.of("Daten nicht gespeichert", "Die Daten konnten nicht gespeichert werden!\nBitte Eingabe korrigieren.",
                "Speichern nicht möglich", "<html>Attribut \"Text\" darf nicht leer sein.</html>"), messages);
        // The count stays at the three demo rows, so the new row was never written.
        assertEquals(3, jdbc.queryForObject("select count(*) from DEMO_TYPES", Integer.class));
    }

    /**
     * Walks the component tree depth-first. An option pane adds its message and is not searched
     * further, so labels inside it are not added twice.
     */
    private static void collectMessages(Container container, List<String> texts) {
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane pane) {
                // String.valueOf also handles a message that is not a String.
                texts.add(String.valueOf(pane.getMessage()));
            } else if (component instanceof JLabel label && label.getText() != null && !label.getText().isEmpty()) {
                texts.add(label.getText());
            } else if (component instanceof Container inner) {
                collectMessages(inner, texts);
            }
        }
    }

    @Test
    void maskFieldOfAConstraintEditorChecksEachInput() {
        final ViewModel model = (ViewModel) openTable().getModel();
        final int num = model.findColumn("NUM");
        @SuppressWarnings("unchecked")
        final var editor = (xcnf.core.view.column.editor.Editor<OverlayableTextComponentField<?>>) model.getColumnDesc(num).getEditor();
        // as the mask field starts editing (AbstractMaskField.doEdit)
        final OverlayableTextComponentField<?> maskField = editor.newDataField();
        maskField.setModel(model, num);
        // The mask field is set up as it is when editing starts. Its text component is then
        // emptied, so each replaceSelection below acts like typing at the caret.
        editor.getMaskCellEditorComponent(model, model.getValueAt(0, num), false, 0, num, maskField);
        final JTextComponent field = (JTextComponent) maskField.getOverlayable().getActualComponent();
        field.setText("");
        // typing: what is no number is dropped without a message, a number out of range is kept and marked
        field.replaceSelection("a");
        assertEquals("", field.getText());
        assertEquals(0, maskField.getOverlayable().getOverlayComponents().length);
        field.replaceSelection("200");
        assertEquals("200", field.getText());
        assertEquals("Nur Werte von 0 bis 100", ((JLabel) maskField.getOverlayable().getOverlayComponents()[0]).getToolTipText());
        // Cancelling ends the edit session without writing 200 to the model.
        editor.cancelCellEditing();
    }

    @Test
    void newRowIsFilledByTheValueGenerators() throws Exception {
        final ViewModel model = ViewModelGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewModel();
        // insertRow runs the value generators: CATEGORY gets "Standard" and ID gets the next
        // sequence value.
        final int row = model.insertRow();
        assertEquals("Standard", ViewModels.getValueAt(model, row, "CATEGORY", String.class));
        final Integer id = ViewModels.getValueAt(model, row, "ID", Integer.class);
        assertTrue(id >= 100, "sequence DEMO_TYPES_SEQ starts with 100: " + id);
        ViewModels.setValueAt(model, "Neu", row, "TXT");
        // After the saved value is checked in the database, the row is deleted so the demo table
        // keeps its three rows.
        model.save(true);
        assertEquals("Standard", jdbc.queryForObject("select CATEGORY from DEMO_TYPES where ID=?", String.class, id));
        jdbc.update("delete from DEMO_TYPES where ID=?", id);
    }

    @Test
    void statusIsChosenInTheFilteringComboBoxAndStoredAsKey() {
        final JTable table = openTable();
        final ViewModel model = (ViewModel) table.getModel();
        assertTrue(table.editCellAt(1, column(table, "STATUS_NR"), new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit")));
        final JComboBox<?> combo = (JComboBox<?>) table.getEditorComponent();
        // The first entry is a blank " ", followed by the names of the keylist entries.
        assertEquals(List.of(" ", "offen", "in Arbeit", "erledigt"), items(combo));
        // the popup opens with the wildcard as filter text; typed text goes before it and filters the entries
        combo.firePopupMenuWillBecomeVisible();
        final JTextComponent field = (JTextComponent) combo.getEditor().getEditorComponent();
        field.replaceSelection("of");
        assertEquals(List.of("offen"), items(combo));
        // Index 0 is now "offen", and its key 1 is stored as a Long.
        combo.setSelectedIndex(0);
        assertTrue(table.getCellEditor().stopCellEditing());
        assertEquals(1L, ViewModels.getValueAt(model, 1, "STATUS_NR"));
    }

    private static List<String> items(JComboBox<?> combo) {
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            // String.valueOf gives the shown text of each entry, including the blank first one.
            items.add(String.valueOf(combo.getItemAt(i)));
        }
        return items;
    }

    @Test
    void priceTabFollowsItsDipExpressionAndCategoryItsGroovyChecker() throws Exception {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewFrame();
        final JTable table = frame.getViewPanel().getOptionalJTable().orElseThrow();
        final ViewModel model = (ViewModel) table.getModel();
        final var masks = ((xcnf.core.view.panel.SimpleViewPanel) frame.getViewPanel()).getHorizontalTabbedPane();
        // ":{if STATUS_NR >= 2}": "in Arbeit" shows the tab "Preis", a row without status does not
        assertTrue(masks.getMaskPanes().toList().get(1).enableStatus(0));
        assertFalse(masks.getMaskPanes().toList().get(1).enableStatus(2));
        // KategorieChecker of XCNF_SCRIPT: a known category is written with a capital, another one is refused
        final int category = model.findColumn("CATEGORY");
        // The checker returns a corrected value, "neu" to "Neu", and refuses an unknown category
        // with an IllegalArgumentException.
        assertEquals("Neu", model.checkValue("neu", 1, category));
        final Exception refused = org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class,
                () -> model.checkValue("xyz", 1, category));
        assertEquals("Kategorie \"xyz\" gibt es nicht (Standard, Sonder oder Neu).", refused.getMessage());
    }

    @Test
    void furtherColumnTypesAreShownAndCheckTheirInput() throws Exception {
        final JTable table = openTable();
        final ViewModel model = (ViewModel) table.getModel();
        assertEquals("123,45 €", text(table, 0, "PRICE"));
        assertEquals("13", text(table, 0, "QTY"));
        assertEquals("Sicht DEMO_CUSTOMER", text(table, 0, "VIEW_REF"));
        assertEquals("in Arbeit", text(table, 0, "NEXT_STATUS"));
        assertEquals("keiner", text(table, 1, "NEXT_STATUS"));
        assertEquals("offen, in Arbeit", text(table, 0, "TAGS"));
        assertNull(ViewModels.getValueAt(model, 1, "STATE"));
        // 2000 is above the PRICE range, so the editor refuses it with the column's own message.
        assertEquals("Nur Preise von 0 bis 1000", refusedInput(table, "PRICE", "2000"));
        table.getCellEditor().cancelCellEditing();
        // the article type is typed as key of the keylist DEMO_ITEM_TYPE (1, 2, 4)
        final AbstractColumnDesc type = model.getColumnDesc(model.findColumn("TYPE_CODE"));
        // checkValue accepts a key of the keylist, here "2". For "3", which is not in the list, it
        // throws NoSuchElementException.
        assertEquals("2", type.checkValue("2"));
        assertEquals("'3' ist kein definierter Schlüsselwert!",
                org.junit.jupiter.api.Assertions.assertThrows(java.util.NoSuchElementException.class, () -> type.checkValue("3")).getMessage());
        // a year as "Gültig von" is its first day and fills "Gültig bis" with its last second
        final int from = model.findColumn("GUELTIG_VON");
        // checkValue turns "2025" into the first moment of that year, and loadInitialValue
        // prepares it for the model. After setValueAt, "Gültig bis" shows the year's last second,
        // which the test reads through the renderer.
        model.setValueAt(model.getColumnDesc(from).loadInitialValue(model.getColumnDesc(from).checkValue("2025", model, 1, from)), 1, from);
        assertEquals("01.01.2025, 00:00:00", text(table, 1, "GUELTIG_VON"));
        assertEquals("31.12.2025, 23:59:59", text(table, 1, "GUELTIG_BIS"));
    }

    @Test
    void tagsAreShownOnlyWithoutEditOrCriterion() throws Exception {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewFrame();
        final JTable table = frame.getViewPanel().getOptionalJTable().orElseThrow();
        assertEquals("erledigt", text(table, 1, "TAGS"));
        // Row 1 still shows its tags, but the cell cannot be edited.
        assertFalse(table.isCellEditable(1, column(table, "TAGS")));
        // the select dialog shows the criterion "Stichwörter", but it can't be switched on
        final List<Boolean> enabled = new ArrayList<>();
        // The select dialog panel is built on the event thread. Every button labelled
        // "Stichwörter" adds its enabled flag.
        SwingUtilities.invokeAndWait(() -> toggles((Container) frame.getViewPanel().getSelectDialogPanel(null, true, false), enabled));
        // A distinct list equal to [false] proves that at least one such button exists and that
        // all of them are disabled.
        assertEquals(List.of(false), enabled.stream().distinct().toList());
    }

    @Test
    void tagsMaskFieldShowsTheTickedEntriesOfTheSelectedRow() throws Exception {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewFrame();
        final JTable table = frame.getViewPanel().getOptionalJTable().orElseThrow();
        final var masks = ((xcnf.core.view.panel.SimpleViewPanel) frame.getViewPanel()).getHorizontalTabbedPane();
        final List<String> shown = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // the user opens the tab "Weitere" of the field and selects the rows in turn
            masks.getTabbedPane().orElseThrow().setSelectedIndex(2);
            final JComboBox<?> field = (JComboBox<?>) masks.getFieldAt(2, ((ViewModel) table.getModel()).findColumn("TAGS")).getComponent();
            // Each row selection updates the field's text: row 0 "offen, in Arbeit", row 1
            // "erledigt", and row 2 empty.
            for (int row = 0; row < 3; row++) {
                table.setRowSelectionInterval(row, row);
                shown.add(((JTextComponent) field.getEditor().getEditorComponent()).getText());
            }
            // after its popup closes, the field offers all entries again
            table.setRowSelectionInterval(0, 0);
            // Opening and closing the popup resets the field's list, so items then returns all
            // three entries.
            field.firePopupMenuWillBecomeVisible();
            field.firePopupMenuWillBecomeInvisible();
            shown.addAll(items(field));
        });
        assertEquals(List.of("offen, in Arbeit", "erledigt", "", "offen", "in Arbeit", "erledigt"), shown);
    }

    private static void toggles(Container container, List<Boolean> enabled) {
        for (Component component : container.getComponents()) {
            // A matching button is recorded and not searched further. Other containers are
            // searched recursively.
            if (component instanceof AbstractButton button && "Stichwörter".equals(button.getText())) {
                enabled.add(button.isEnabled());
            } else if (component instanceof Container inner) {
                toggles(inner, enabled);
            }
        }
    }

    @Test
    void storedStatusSearchIsShownWithTheStatusNames() {
        final JTable table = openTable();
        // The stored search expression is shown with status names in place of keys, and an empty
        // one renders as "".
        assertEquals("offen or 'in Arbeit'", text(table, 0, "SEARCH_EXPR"));
        assertEquals("", text(table, 1, "SEARCH_EXPR"));
    }

    @Test
    void compoundModifierOfTheMenuAppliesItsModifiersInTurn() {
        // A JSON spec names a compound modifier that holds two simple modifiers. Each one gets a
        // parameter string of column, property and value, and both must take effect on TXT.
        final String spec = "{\"className\": \"xcnf.core.view.column.CompoundColumnDescModifier\", \"classConfig\": {\"modifiers\": ["
                + "{\"className\": \"xcnf.core.view.column.SimpleColumnDescModifier\", \"classConfig\": {\"params\": \"TXT columnLabel Bezeichnung\"}}, "
                + "{\"className\": \"xcnf.core.view.column.SimpleColumnDescModifier\", \"classConfig\": {\"params\": \"TXT maskLabel Bezeichnung\"}}]}}";
        final ViewModel model = ViewModelGenerator.generator(ctx).viewName("DEMO_TYPES").columnModifier(ColumnDescModifier.of(spec))
                .generateViewModel();
        final AbstractColumnDesc text = model.getColumnDesc(model.findColumn("TXT"));
        assertEquals("Bezeichnung", text.getColumnLabel());
        assertEquals("Bezeichnung", text.getMaskLabel());
    }

    @Test
    void trafficLightStylerColoursTheCellsByValue() {
        final JTable table = openTable();
        // The styler gives rows 0 to 2 green, yellow and red backgrounds, following their LEVEL_NR
        // values.
        assertEquals(Color.GREEN, cell(table, 0, "LEVEL_NR").getBackground());
        assertEquals(Color.YELLOW, cell(table, 1, "LEVEL_NR").getBackground());
        assertEquals(Color.RED, cell(table, 2, "LEVEL_NR").getBackground());
    }
}
