/*
 * Builds the demo view APP_ITEM_DEMO from the demo session and checks its keyword column. The
 * column shows sets of keyword ids with their names joined, edits them through a ChoiceDialog and
 * searches them with a modifier button. A new item gets its number and type. Two tests expect
 * failures the view reports when its SQL runs on PostgreSQL; ReportedFailures reads them. Modal
 * dialogs are answered by Swing timers, and work that opens dialogs runs on the event thread.
 */
package xcnf.core.app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xcnf.core.view.column.editor.ChoiceBaseModel.SEL;
import static xcnf.core.view.column.editor.ChoiceBaseModel.SYMBOL;


import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.DemoSession;
import xcnf.core.view.column.ColumnDescIdList;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.ChoiceDialog;
import xcnf.core.view.column.editor.MultiKeyEditor;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.select.ModifierButton;
import xcnf.core.view.select.SelectDialog;
import xcnf.core.view.select.SimpleSelectDialogPanel;

/** The demo view APP_ITEM_DEMO of 40_app.sql: app items with their keywords over APP_ITEM_ITEM_RELATION. */
class AppItemDemoViewTest extends DemoSession {

    @Test
    void keywordsAreShown() throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "APP_ITEM_DEMO", false);
        final ViewModel model = panel.getViewModel();
        final int keywords = ViewModels.findColumn(model, "STICHWOERTER");
        final ColumnDescIdList columnDesc = (ColumnDescIdList) model.getColumnDesc(keywords);
        // shown: item 1 has the keywords 101 and 102, named through the keylist APP_KEYWORD
        assertEquals(3, model.getRowCount());
        // The cell holds a collection; List.copyOf compares its ids in order, whatever the
        // collection's class.
        assertEquals(List.of(101, 102), List.copyOf((java.util.Collection<?>) model.getValueAt(0, keywords)));
        // For sorting, the ids become their names joined by " | " in the same order.
        assertEquals("Wasserstand | Temperatur", columnDesc.getValueForSort(0, model.getValueAt(0, keywords)));
        // edited: the cell chooses keyword ids in a dialog instead of taking typed text
        assertInstanceOf(MultiKeyEditor.class, columnDesc.getEditor());
    }

    @Test
    void newObjectIsSavedWithItsNumberAndType() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "APP_ITEM_DEMO", false);
            // The insert action is fired with event id 0 and command "insert".
            panel.getAction(StdFunc.ActionType.INSERT).actionPerformed(new ActionEvent(panel, 0, "insert"));
            final int row = ViewPanels.selectedModelRowOf(panel);
            // the number from APP_ITEM_SEQ, the type of the view's items
            assertEquals(List.of(1000, 1), List.of(ViewModels.getValueAt(panel.getViewModel(), row, "ID", Integer.class),
                    ViewModels.getValueAt(panel.getViewModel(), row, "TYPE", Integer.class)));
            // The name is what the database check and the cleanup select by.
            ViewModels.setValueAt(panel.getViewModel(), "Pegel West", row, "NAME");
            panel.getAction(StdFunc.ActionType.SAVE).actionPerformed(new ActionEvent(panel, 0, "save"));
        });
        try {
            // PostgreSQL returns unquoted column labels in lower case, hence the keys "id" and
            // "type".
            assertEquals(Map.of("id", 1000, "type", 1), jdbc.queryForMap("select ID, TYPE from APP_ITEM where NAME='Pegel West'"));
        } finally {
            // The saved row is deleted in finally, so reruns start from the same data.
            jdbc.update("delete from APP_ITEM where NAME='Pegel West'");
        }
    }

    @Test
    void keywordSearchOffersOrAndEqualsOfWhichOrRunsOnPostgres() throws Exception {
        // A one-element array, so the dialog built inside the lambda is still at hand after
        // invokeAndWait.
        final SelectDialog[] dialog = new SelectDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("APP_ITEM_DEMO").generateViewPanel();
            // The panel is initialised and started before its select dialog panel is asked for.
            panel.init();
            panel.start();
            final SimpleSelectDialogPanel dialogPanel = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
            dialog[0] = new SelectDialog(null, "APP_ITEM_DEMO", dialogPanel);
            final int keywords = ViewModels.findColumn(panel.getViewModel(), "STICHWOERTER");
            final EditDesc columnDesc = (EditDesc) panel.getViewModel().getColumnDesc(keywords);
            // the search field "Stichwörter" (on by its metadata) has a modifier button showing "|" (OR)
            final ModifierButton modifier = components(dialog[0].getContentPane(), ModifierButton.class).getFirst();
            assertEquals("|", modifier.getText());
            // keyword 101 chosen, OK: the items having it
            dialogPanel.getSelectModel().setValueAt(new LinkedHashSet<>(List.of(101)), 0, keywords);
            ok(dialog[0]);
            // Two items carry keyword 101 in the demo data.
            assertEquals(2, panel.getViewModel().getRowCount());
            // the button steps to AND and EQUALS and back to OR, each taken by the criterion
            final List<Modifier> taken = new ArrayList<>();
            // Each click is read at once, so the list records every state the criterion took.
            for (int i = 0; i < 4; i++) {
                modifier.doClick();
                taken.add(columnDesc.getModifier());
            }
            // OR to AND, EQUALS, OR, AND: the fourth click leaves AND set, the state the following
            // ok() runs with.
            assertEquals(List.of(Modifier.AND, Modifier.EQUALS, Modifier.OR, Modifier.AND), taken);
        });
        // AND runs the given Oracle MINUS, which PostgreSQL does not know: reported to the user
        assertTrue(ReportedFailures.reportedFailureOf(() -> ok(dialog[0])).contains("syntax error at or near \"MINUS\""));
    }

    @Test
    void savedKeywordsRunTheUpdaterWhoseFailureIsReported() throws Exception {
        final SimpleViewPanel panel = (SimpleViewPanel) ViewPanelGenerators.generateViewPanel(ctx, "APP_ITEM_DEMO", false);
        final ViewModel model = panel.getViewModel();
        // Item 3 in row 2 already has 103; 101 is added directly in the model, without the editor.
        model.setValueAt(new LinkedHashSet<>(List.of(101, 103)), 2, ViewModels.findColumn(model, "STICHWOERTER"));
        // the panel's save runs CollectionKeywordColumnUpdater after the store; its Oracle MERGE ... DELETE WHERE
        // fails on PostgreSQL, and the failure is reported through Global.err
        assertTrue(ReportedFailures.reportedFailureOf(panel::doCommit).contains("syntax error at or near \"DELETE\""));
    }

    @Test
    void keywordDialogShowsTheTickedKeywordsAndTakesOneMore() throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "APP_ITEM_DEMO", false);
        // The view must show a table; without one the test stops here.
        final JTable table = panel.getOptionalJTable().orElseThrow();
        final ViewModel model = panel.getViewModel();
        final int keywords = ViewModels.findColumn(model, "STICHWOERTER");
        final List<String> shown = new ArrayList<>();
        // in the dialog: note the keywords with their ticks, tick "Wasserstand" (101) and press OK
        final Timer user = new Timer(100, e -> Stream.of(Window.getWindows())
                .filter(w -> w instanceof ChoiceDialog && w.isShowing()).findFirst().ifPresent(dialog -> {
                    // The dialog's first table is the choice list, with SYMBOL and SEL columns.
                    final JTable choices = components(dialog, JTable.class).getFirst();
                    for (int row = 0; row < choices.getRowCount(); row++) {
                        // Each entry is noted before the tick, so shown records the state the
                        // dialog opened with.
                        shown.add(choices.getModel().getValueAt(row, SYMBOL) + "=" + choices.getModel().getValueAt(row, SEL));
                        if ("Wasserstand".equals(choices.getModel().getValueAt(row, SYMBOL))) {
                            choices.getModel().setValueAt(Boolean.TRUE, row, SEL);
                        }
                    }
                    // OK closes the modal dialog, so the cell edit can go on.
                    components(dialog, AbstractButton.class).stream().filter(b -> Labels.okLabel().equals(b.getText()))
                            .findFirst().orElseThrow().doClick();
                }));
        user.start();
        try {
            // a double click on the cell of row 2 (item 3, keyword 103) starts the editor, which opens the modal dialog
            final MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0L, 0, 0, 0, 2, false);
            SwingUtilities.invokeAndWait(() -> {
                // Model indexes are turned into view indexes, since sorting may reorder rows and
                // columns.
                assertTrue(table.editCellAt(table.convertRowIndexToView(2), table.convertColumnIndexToView(keywords), click));
                table.getCellEditor().shouldSelectCell(click);
            });
            SwingUtilities.invokeAndWait(() -> { }); // the editor stops later on the event thread
        } finally {
            user.stop();
        }
        // Only Hochwasser is ticked at opening, since item 3 holds just 103; Wasserstand shows
        // false because it was noted before the tick.
        assertEquals(List.of("Hochwasser=true", "Temperatur=false", "Wasserstand=false"), shown);
        // The kept 103 plus the ticked 101.
        assertEquals(Set.of(101, 103), Set.copyOf((java.util.Collection<?>) model.getValueAt(2, keywords)));
    }

    /**
     * Compares the trimmed button text with the OK label and clicks the first match; with none it
     * throws NoSuchElementException.
     */
    private static void ok(SelectDialog dialog) {
        components(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(button -> Labels.okLabel().equals(button.getText().trim())).findFirst().orElseThrow().doClick();
    }

    /**
     * Depth first in child order; the container passed in is itself never added.
     */
    private static <T> List<T> components(Container container, Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container inner) {
                found.addAll(components(inner, type));
            }
        }
        return found;
    }
}
