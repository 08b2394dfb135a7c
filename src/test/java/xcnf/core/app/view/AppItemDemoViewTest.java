package xcnf.core.app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xcnf.core.view.column.editor.ChoiceBaseModel.SEL;
import static xcnf.core.view.column.editor.ChoiceBaseModel.SYMBOL;


import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.ColumnDescIdList;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.ChoiceDialog;
import xcnf.core.view.column.editor.MultiKeyEditor;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanel;

/** The demo view APP_ITEM_DEMO of 40_app.sql: app items with their keywords over APP_ITEM_ITEM_RELATION. */
class AppItemDemoViewTest {

    private static ViewContext ctx;

    @BeforeAll
    static void login() {
        TestDatabase.dataSource();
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

    @Test
    void keywordsAreShownAndSelected() throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "APP_ITEM_DEMO", false);
        final ViewModel model = panel.getViewModel();
        final int keywords = ViewModels.findColumn(model, "STICHWOERTER");
        final ColumnDescIdList columnDesc = (ColumnDescIdList) model.getColumnDesc(keywords);
        // shown: item 1 has the keywords 101 and 102, named through the keylist APP_KEYWORD
        assertEquals(3, model.getRowCount());
        assertEquals(List.of(101, 102), List.copyOf((java.util.Collection<?>) model.getValueAt(0, keywords)));
        assertEquals("Wasserstand | Temperatur", columnDesc.getValueForSort(0, model.getValueAt(0, keywords)));
        // edited: the cell chooses keyword ids in a dialog instead of taking typed text
        assertInstanceOf(MultiKeyEditor.class, columnDesc.getEditor());

        // selected: "|" (OR) finds the items with keyword 101
        columnDesc.setSelectValue(new LinkedHashSet<>(List.of(101)));
        columnDesc.setModifier(Modifier.OR);
        model.refresh(columnDesc.getCondition());
        assertEquals(2, model.getRowCount());
        // "&" (AND) uses Oracle's MINUS, which PostgreSQL does not know
        columnDesc.setModifier(Modifier.AND);
        assertThrows(Exception.class, () -> model.refresh(columnDesc.getCondition()));
    }

    @Test
    void savedKeywordsRunTheUpdaterWhoseFailureIsReported() throws Exception {
        final SimpleViewPanel panel = (SimpleViewPanel) ViewPanelGenerators.generateViewPanel(ctx, "APP_ITEM_DEMO", false);
        final ViewModel model = panel.getViewModel();
        model.setValueAt(new LinkedHashSet<>(List.of(101, 103)), 2, ViewModels.findColumn(model, "STICHWOERTER"));
        // the panel's save runs CollectionKeywordColumnUpdater after the store; its Oracle MERGE ... DELETE WHERE
        // fails on PostgreSQL, and the failure is reported through Global.err
        assertTrue(ReportedFailures.reportedFailureOf(panel::doCommit).contains("syntax error at or near \"DELETE\""));
    }

    @Test
    void keywordDialogShowsTheTickedKeywordsAndTakesOneMore() throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "APP_ITEM_DEMO", false);
        final JTable table = panel.getOptionalJTable().orElseThrow();
        final ViewModel model = panel.getViewModel();
        final int keywords = ViewModels.findColumn(model, "STICHWOERTER");
        final List<String> shown = new ArrayList<>();
        // in the dialog: note the keywords with their ticks, tick "Wasserstand" (101) and press OK
        final Timer user = new Timer(100, e -> Stream.of(Window.getWindows())
                .filter(w -> w instanceof ChoiceDialog && w.isShowing()).findFirst().ifPresent(dialog -> {
                    final JTable choices = components(dialog, JTable.class).getFirst();
                    for (int row = 0; row < choices.getRowCount(); row++) {
                        shown.add(choices.getModel().getValueAt(row, SYMBOL) + "=" + choices.getModel().getValueAt(row, SEL));
                        if ("Wasserstand".equals(choices.getModel().getValueAt(row, SYMBOL))) {
                            choices.getModel().setValueAt(Boolean.TRUE, row, SEL);
                        }
                    }
                    components(dialog, AbstractButton.class).stream().filter(b -> Labels.okLabel().equals(b.getText()))
                            .findFirst().orElseThrow().doClick();
                }));
        user.start();
        try {
            // a double click on the cell of row 2 (item 3, keyword 103) starts the editor, which opens the modal dialog
            final MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0L, 0, 0, 0, 2, false);
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(table.editCellAt(table.convertRowIndexToView(2), table.convertColumnIndexToView(keywords), click));
                table.getCellEditor().shouldSelectCell(click);
            });
            SwingUtilities.invokeAndWait(() -> { }); // the editor stops later on the event thread
        } finally {
            user.stop();
        }
        assertEquals(List.of("Hochwasser=true", "Temperatur=false", "Wasserstand=false"), shown);
        assertEquals(Set.of(101, 103), Set.copyOf((java.util.Collection<?>) model.getValueAt(2, keywords)));
    }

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
