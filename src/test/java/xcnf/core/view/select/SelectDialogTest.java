/*
 * Tests the select dialog on demo views. Each test builds a view panel, takes its
 * SimpleSelectDialogPanel, wraps that in a SelectDialog and writes criteria straight into the
 * panel's SelectModel: the value goes in row 0, the on or off flag in row 1 and, for the OR
 * search, a Modifier in row 3. Buttons found by their trimmed label then run the search, and the
 * reloaded view model rows are compared in order. Further tests cover storing and reloading a
 * selection through XCNF_SEARCH_PREFERENCES, the mask tab's field buttons and the date interval
 * that SelectAnalyzer reads from the select.
 */
package xcnf.core.view.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;


import xcnf.core.Labels;
import xcnf.core.DemoSession;
import xcnf.core.swing.XJToggleTipButton;
import xcnf.core.view.column.DateValue;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;

/** The select dialog of the demo customers, built as the view panel's select button builds it. */
class SelectDialogTest extends DemoSession {

    /**
     * The customer panel is built by the generator and then has init and start called, in that
     * order, before it is used.
     */
    private static ViewPanel customers() {
        ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
        panel.init();
        panel.start();
        return panel;
    }

    /**
     * Collects, depth-first with the root first, every component of the type, so index 0 of the
     * result is the first such component in tree order.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static void pressOk(SelectDialog dialog) {
        // Labels are trimmed before being compared with the OK label, and the first matching
        // button in tree order is clicked; orElseThrow fails the test if there is none.
        find(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(button -> button.getText().trim().equals(Labels.okLabel()))
                .findFirst().orElseThrow().doClick();
    }

    /**
     * This does the same for any label, and it is used with the OK, all-off and cancel labels.
     */
    private static void press(SelectDialog dialog, String label) {
        find(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(button -> button.getText().trim().equals(label))
                .findFirst().orElseThrow().doClick();
    }

    /**
     * The NAME values come back in model row order, so the assertions compare the rows in their
     * loaded order as well as their content.
     */
    private static List<String> names(ViewModel model) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            names.add(ViewModels.getValueAt(model, row, "NAME", String.class));
        }
        return names;
    }

    /**
     * Column names are read in the table's column order.
     */
    private static List<String> columnNames(JTable table) {
        List<String> names = new ArrayList<>();
        for (int column = 0; column < table.getColumnCount(); column++) {
            names.add(table.getColumnName(column));
        }
        return names;
    }

    /** Sets text with wildcard, date range and keylist choice as the select pane's fields do. */
    private static void enterCriteria(SimpleSelectDialogPanel dialogPanel) {
        ViewModel model = dialogPanel.getViewPanel().getViewModel();
        SelectModel criteria = dialogPanel.getSelectModel();
        DateValue range = new DateValue();
        range.setVon("01.01.2019");
        range.setBis("31.12.2020");
        // The three criteria are a NAME containing "e" through the % wildcards, a SINCE range over
        // 2019 and 2020, and STATUS_NR limited to the keylist "(1,2)". Only Müller GmbH meets all
        // three.
        Object[][] values = {{"NAME", "%e%"}, {"SINCE", range}, {"STATUS_NR", "(1,2)"}};
        for (Object[] value : values) {
            // The view model's column index also addresses the select model, so the two are taken
            // to have the same column order.
            int column = model.findColumn((String) value[0]);
            criteria.setValueAt(value[1], 0, column);
            criteria.setValueAt(true, 1, column);
        }
    }

    @Test
    void criteriaOfSeveralColumnsReloadTheViewAndEmptyCriteriaLoadAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = customers();
            SimpleSelectDialogPanel dialogPanel = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
            SelectDialog dialog = new SelectDialog(null, "DEMO_CUSTOMER", dialogPanel);
            enterCriteria(dialogPanel);
            press(dialog, Labels.okLabel());
            assertEquals(List.of("Müller GmbH"), names(panel.getViewModel()));

            // All off switches every criterion off, so the next OK loads all three customers
            // again.
            press(dialog, Labels.allOffLabel());
            press(dialog, Labels.okLabel());
            assertEquals(List.of("Adler AG", "Müller GmbH", "Schmidt & Co"), names(panel.getViewModel()));
        });
    }

    @Test
    void cancelCanBePressedAgainAfterASearch() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SelectDialog dialog = new SelectDialog(null, "DEMO_CUSTOMER", (SimpleSelectDialogPanel) customers().getSelectDialogPanel(null, true, false));
            press(dialog, Labels.okLabel());
            // After a search has run, the cancel button must still be enabled.
            assertTrue(find(dialog.getContentPane(), AbstractButton.class).stream()
                    .filter(button -> button.getText().trim().equals(Labels.cancelLabel())).findFirst().orElseThrow().isEnabled());
        });
    }

    @Test
    void selectionSavedUnderANewNameIsLoadedAgain() throws Exception {
        // A one-element array lets the first event-thread block hand the saved ID to the second,
        // since a lambda can only capture effectively final locals.
        long[] id = new long[1];
        SwingUtilities.invokeAndWait(() -> {
            SimpleSelectDialogPanel saving = (SimpleSelectDialogPanel) customers().getSelectDialogPanel(null, true, false);
            SelectDialog dialog = new SelectDialog(null, "DEMO_CUSTOMER", saving);
            enterCriteria(saving);
            // the view of "Speichern": a new row with a name, as its insert button makes it
            ViewPanel preferences = dialog.makeSearchPreferencesViewPanel();
            // The preferences view must offer insert and show exactly the columns ID and NAME.
            assertTrue(StdFunc.hasAction(preferences.getViewDesc(), StdFunc.ActionType.INSERT));
            assertEquals(List.of("ID", "NAME"), columnNames(preferences.getOptionalJTable().orElseThrow()));
            ViewModel model = preferences.getViewModel();
            int row = model.insertRow();
            ViewModels.setValueAt(model, "Mit e", row, "NAME");
            // as SelectDialog.storeCriteria does for the chosen row
            id[0] = (Long) ViewModels.getValueAt(model, row, "ID");
            // The Runnable passed to invokeAndWait cannot throw the checked IOException, so it is
            // rethrown unchecked and still fails the test.
            try {
                model.save(false);
            } catch (java.io.IOException exc) {
                throw new IllegalStateException(exc);
            }
            // Here the flag is false, for storing, while the loading block below passes true; save
            // then writes the criteria entered above under the chosen ID.
            saving.setContext(id[0], false);
            saving.save();
        });
        // stored for the view and the user, whose own selections "Speichern" lists
        assertEquals(List.of(Map.of("context", "DEMO_CUSTOMER", "creator", 1)),
                jdbc.queryForList("select CONTEXT, CREATOR from XCNF_SEARCH_PREFERENCES where NAME='Mit e'"));
        // A second panel and dialog start with no criteria, so the Müller GmbH result below can
        // only come from the stored selection.
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = customers();
            SimpleSelectDialogPanel loading = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
            SelectDialog dialog = new SelectDialog(null, "DEMO_CUSTOMER", loading);
            // as SelectDialog.loadCriteria does
            loading.setContext(id[0], true);
            press(dialog, Labels.okLabel());
            assertEquals(List.of("Müller GmbH"), names(panel.getViewModel()));
        });
    }

    @Test
    void everyMaskTabOffersItsFieldsAndANewDialogIsUnchanged() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SimpleSelectDialogPanel dialogPanel = (SimpleSelectDialogPanel) customers().getSelectDialogPanel(null, true, false);
            // The first tabbed pane in the dialog panel holds the mask tabs, and "Stammdaten" is
            // picked by its title.
            JTabbedPane tabs = find(dialogPanel, JTabbedPane.class).get(0);
            // The field buttons are compared by text and in tree order, so both the set of fields
            // and their order are checked.
            Component tableMask = tabs.getComponentAt(tabs.indexOfTab("Stammdaten"));
            assertEquals(List.of("Name", "Status", "Kunde seit", "Kreditrahmen", "Aktiv"),
                    find(tableMask, XJToggleTipButton.class).stream().map(AbstractButton::getText).toList());
            // the fields shown first set their modifiers, which the dialog does not count as changes
            assertFalse(dialogPanel.getSelectModel().isModified());
        });
    }

    /**
     * Sets a criterion of the select dialog of a view, selects with it as OK does and gives the
     * values of a column; the criterion is switched off again, as the views share their selectors.
     */
    private static List<Object> selectWith(String viewName, String criterion, Object value, String column) {
        ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName(viewName).generateViewPanel();
        panel.init();
        panel.start();
        SimpleSelectDialogPanel dialogPanel = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
        SelectModel criteria = dialogPanel.getSelectModel();
        // The criterion is looked up by name in the select model, and names such as STATUS_LISTE
        // or KUNDE are selectors of the view and not shown columns.
        int index = criteria.findColumn(criterion);
        // With a null value, row 0 keeps whatever the selector preset, and only the flag switches
        // the criterion on.
        if (value != null) {
            criteria.setValueAt(value, 0, index);
        }
        criteria.setValueAt(true, 1, index);
        press(new SelectDialog(null, viewName, dialogPanel), Labels.okLabel());
        criteria.setValueAt(false, 1, index);
        ViewModel model = panel.getViewModel();
        List<Object> values = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            // The untyped getValueAt returns each value as the model holds it, so the callers
            // compare against Integer, String or bit values directly.
            values.add(ViewModels.getValueAt(model, row, column));
        }
        return values;
    }

    @Test
    void criteriaOfTheKriterienTabsNarrowTheRows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // the status chosen from its keylist (KeyListSelector), as the list gives it
            assertEquals(List.of("Schmidt & Co"), selectWith("DEMO_CUSTOMER", "STATUS_LISTE", "2", "NAME"));
            ViewModel customers = customers().getViewModel();
            SelectorDesc status = SelectorDesc.getByName(customers.getAllSelectorDescs(), "STATUS_LISTE");
            // Rendering key "2" of the status selector gives the quoted text 'in Arbeit'.
            assertEquals("'in Arbeit'", status.getRenderedValue(customers, 0, "2"));
            // the bit set of chosen states (MultipleChoiceSelector): "offen" is key 1
            List<Object> choices = selectWith("DEMO_TYPES", "AUSWAHL_ENTHAELT", 1, "CHOICES");
            // Without this check an empty result would pass the forEach below vacuously.
            assertFalse(choices.isEmpty());
            // The cast binds before &, so each Integer is masked with 1. For example 5 (binary
            // 101) gives 1 and passes, while 4 gives 0 and would fail.
            choices.forEach(bits -> assertEquals(1, (Integer) bits & 1));
            // the customer preset as "number newline name" (LovSelectorDesc)
            List<Object> customerIds = selectWith("DEMO_ORDER_LOV", "KUNDE", null, "CUSTOMER_ID");
            // As with the choices, an empty result would pass the forEach below without checking
            // anything.
            assertFalse(customerIds.isEmpty());
            customerIds.forEach(id -> assertEquals(1, id));
        });
    }

    @Test
    void dateCriterionAfterADayGivesItsOpenIntervalToTheDiagram() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = customers();
            SimpleSelectDialogPanel dialogPanel = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
            SelectDialog dialog = new SelectDialog(null, "DEMO_CUSTOMER", dialogPanel);
            ViewModel model = panel.getViewModel();
            int since = model.findColumn("SINCE");
            DateValue after = new DateValue();
            // The leading ">" means after the day, and of the three customers only Schmidt & Co
            // joined later.
            after.setVon(">01.01.2021");
            dialogPanel.getSelectModel().setValueAt(after, 0, since);
            dialogPanel.getSelectModel().setValueAt(true, 1, since);
            pressOk(dialog);
            assertEquals(List.of("Schmidt & Co"), names(model));
            // the bound as XYChart asks for it: the day itself excluded
            DateSelect.Result interval = new DateSelect.Result();
            try {
                // hasDateInterval fills the result from the date criterion on SINCE. Its checked
                // ReflectiveOperationException is turned into an AssertionError because the lambda
                // cannot throw it.
                assertTrue(SelectAnalyzer.hasDateInterval(model, new int[] {since}, interval));
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError(failure);
            }
            // The lower bound is the start of the given day, and it is marked as not included.
            assertEquals("01.01.2021 00:00:00", interval.getDatumVon());
            assertFalse(interval.isVonIncluded());
        });
    }

    @Test
    void activeCriterionFindsTheActiveOrTheInactiveCustomers() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // True and false on the same ACTIVE criterion split the three customers into two
            // active ones and one inactive one, each listed in model order.
            assertEquals(List.of("Müller GmbH", "Schmidt & Co"), selectWith("DEMO_CUSTOMER", "ACTIVE", true, "NAME"));
            assertEquals(List.of("Adler AG"), selectWith("DEMO_CUSTOMER", "ACTIVE", false, "NAME"));
        });
    }

    @Test
    void orSearchOfAKeylistDoubleColumnNarrowsTheRows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewPanel();
            panel.init();
            panel.start();
            SimpleSelectDialogPanel dialogPanel = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
            SelectDialog dialog = new SelectDialog(null, "DEMO_TYPES", dialogPanel);
            SelectModel criteria = dialogPanel.getSelectModel();
            int index = criteria.findColumn("STATUS_D");
            // the modifier "|" and the keys "offen" and "erledigt" as KeylistChoiceEditor gives them
            criteria.setValueAt(Modifier.OR, 3, index);
            // The value holds the two keys joined by "or", matching the OR modifier set in row 3.
            criteria.setValueAt("1 or 3", 0, index);
            criteria.setValueAt(true, 1, index);
            press(dialog, Labels.okLabel());
            // The flag is switched off again after the search, as selectWith also does.
            criteria.setValueAt(false, 1, index);
            ViewModel model = panel.getViewModel();
            List<Object> names = new ArrayList<>();
            for (int row = 0; row < model.getRowCount(); row++) {
                names.add(ViewModels.getValueAt(model, row, "TXT"));
            }
            // Only the rows whose STATUS_D matches either key are left, in model order.
            assertEquals(List.of("Erster", "Dritter"), names);
        });
    }
}
