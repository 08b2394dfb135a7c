package xcnf.core.view.column;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/** Opens the demo view DEMO_TYPES of 21_columns.sql in a view frame, as the program does from its menu. */
class DemoTypesViewTest {

    private static ViewContext ctx;
    private static JdbcTemplate jdbc;

    @BeforeAll
    static void login() {
        jdbc = new JdbcTemplate(TestDatabase.dataSource());
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ctx = XLogin.doLogin(2, "demo", "demo");
        assertNotNull(ctx);
        Global.setViewContext(ctx);
    }

    @AfterAll
    static void logout() {
        ctx.destroy();
    }

    private static JTable openTable() {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewFrame();
        return frame.getViewPanel().getOptionalJTable().orElseThrow();
    }

    private static int column(JTable table, String name) {
        return table.convertColumnIndexToView(((ViewModel) table.getModel()).findColumn(name));
    }

    private static Component cell(JTable table, int row, String name) {
        final int col = column(table, name);
        return table.prepareRenderer(table.getCellRenderer(row, col), row, col);
    }

    private static String text(JTable table, int row, String name) {
        return ((JLabel) cell(table, row, name)).getText();
    }

    @Test
    void eachTypeIsShownFormattedAndEditedInTableAndMask() {
        final JTable table = openTable();
        assertEquals("Erster", text(table, 0, "TXT"));
        assertEquals("42", text(table, 0, "NUM"));
        assertEquals("1.234,500", text(table, 0, "AMOUNT"));
        assertTrue(text(table, 0, "DAY").startsWith("17.05.2024"), text(table, 0, "DAY"));
        assertTrue(((AbstractButton) cell(table, 0, "FLAG")).isSelected());
        assertEquals("in Arbeit", text(table, 0, "STATUS_NR"));
        assertEquals("offen, erledigt, verworfen", text(table, 0, "CHOICES"));
        assertEquals(Color.RED, cell(table, 0, "COLOUR").getBackground());
        assertEquals("******", text(table, 0, "SECRET"));

        // table: the column's editor takes the typed text
        final ViewModel model = (ViewModel) table.getModel();
        assertTrue(table.editCellAt(1, column(table, "NUM"), new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit")));
        ((JTextComponent) table.getEditorComponent()).setText("77");
        assertTrue(table.getCellEditor().stopCellEditing());
        assertEquals(77, ViewModels.getValueAt(model, 1, "NUM", Integer.class));
        // mask: the editor works on the column's mask field
        final int amount = model.findColumn("AMOUNT");
        final var editor = model.getColumnDesc(amount).getEditor();
        final Component field = editor.getMaskCellEditorComponent(model, model.getValueAt(1, amount), false, 1, amount);
        ((JTextComponent) field).setText("2,5");
        final List<Object> stopped = new ArrayList<>();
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
    }

    /** Types the text into the table cell's editor and returns the message the refusing editor shows on the cell. */
    private static String refusedInput(JTable table, String name, String input) {
        assertTrue(table.editCellAt(0, column(table, name), new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit")));
        final JTextComponent field = (JTextComponent) table.getEditorComponent();
        field.setText(input);
        assertFalse(table.getCellEditor().stopCellEditing());
        table.getCellEditor().cancelCellEditing();
        return field.getToolTipText();
    }

    @Test
    void wrongInputIsRefusedWithTheCheckersMessage() throws Exception {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewFrame();
        final JTable table = frame.getViewPanel().getOptionalJTable().orElseThrow();
        final ViewModel model = (ViewModel) table.getModel();
        // NUM: ConstraintIntegerEditor with minValue 0, maxValue 100 and the error text of 21_columns.sql
        assertEquals("Nur Werte von 0 bis 100", refusedInput(table, "NUM", "200"));
        assertEquals("Ungültiges Eingabeformat", refusedInput(table, "NUM", "-"));
        frame.getViewPanel().save(true);
        assertEquals(42, ViewModels.getValueAt(model, 0, "NUM", Integer.class));
        assertEquals(42, jdbc.queryForObject("select NUM from DEMO_TYPES where ID=1", Integer.class));

        // TXT is required: the database refuses the new row and the panel reports it in its SQL error dialog
        final List<String> messages = new CopyOnWriteArrayList<>();
        final Timer closer = new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    messages.add(dialog.getTitle());
                    collectLabels(dialog.getContentPane(), messages);
                    dialog.dispose();
                }
            }
        });
        closer.start();
        try {
            model.insertRow();
            assertThrows(IOException.class, () -> frame.getViewPanel().save(true));
        } finally {
            closer.stop();
        }
        assertEquals(List.of("Datenbankfehler", "Unbekannter Datenbankfehler"), messages);
        assertEquals(3, jdbc.queryForObject("select count(*) from DEMO_TYPES", Integer.class));
    }

    private static void collectLabels(Container container, List<String> texts) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel label && label.getText() != null && !label.getText().isEmpty()) {
                texts.add(label.getText());
            } else if (component instanceof Container inner) {
                collectLabels(inner, texts);
            }
        }
    }

    @Test
    void newRowIsFilledByTheValueGenerators() throws Exception {
        final ViewModel model = ViewModelGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewModel();
        final int row = model.insertRow();
        assertEquals("Standard", ViewModels.getValueAt(model, row, "CATEGORY", String.class));
        final Integer id = ViewModels.getValueAt(model, row, "ID", Integer.class);
        assertTrue(id >= 100, "sequence DEMO_TYPES_SEQ starts with 100: " + id);
        ViewModels.setValueAt(model, "Neu", row, "TXT");
        model.save(true);
        assertEquals("Standard", jdbc.queryForObject("select CATEGORY from DEMO_TYPES where ID=?", String.class, id));
        jdbc.update("delete from DEMO_TYPES where ID=?", id);
    }

    @Test
    void trafficLightStylerColoursTheCellsByValue() {
        final JTable table = openTable();
        assertEquals(Color.GREEN, cell(table, 0, "LEVEL_NR").getBackground());
        assertEquals(Color.YELLOW, cell(table, 1, "LEVEL_NR").getBackground());
        assertEquals(Color.RED, cell(table, 2, "LEVEL_NR").getBackground());
    }
}
