/*
 * Tests the project view and its linked details: tasks, notes, long text, and the head. Each test
 * opens the projects with "Umzug" selected, builds the detail for one link, inserts or edits rows,
 * saves through the SAVE action on the event thread, and checks the database through the inherited
 * jdbc helper. A fresh projects panel is built for every detail, so the master is always project
 * 1.
 */
package xcnf.core.view.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.ColumnDescState;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/** The projects of the menu entry "Projekte" (24_core.sql) and their details, as the user works them. */
class ProjectViewsTest extends DemoSession {

    /** The demo rows stay as loaded for the other tests. */
    @AfterEach
    void restoreDemoRows() {
        // Tasks 1 and 2 are kept. TASK_COUNT of project 1 is reset to 2 below to match them.
        jdbc.update("delete from DEMO_TASK where TASK_ID > 2");
        jdbc.update("delete from DEMO_NOTE");
        jdbc.update("delete from DEMO_PROJECT_TEXT");
        jdbc.update("delete from DEMO_PROJECT_HIST");
        // Project 1 gets the name Umzug back and every other project gets Inventur; the
        // modification user and date are cleared.
        jdbc.update("update DEMO_PROJECT set NAME = case PROJECT_ID when 1 then 'Umzug' else 'Inventur' end, MOD_BENUTZER_NR = null, MOD_DATUM = null, TASK_COUNT = case PROJECT_ID when 1 then 2 else 0 end");
    }

    /** The projects with project 1 ("Umzug") selected, the view changed by the given modifier (null: none). */
    private static ViewPanel projects(ViewDescModifier viewModifier) {
        final ViewPanel projects = ViewPanelGenerator.generator(ctx).viewName("DEMO_PROJECT").viewModifier(viewModifier).generateViewPanel();
        projects.init();
        projects.start();
        final JTable table = projects.getOptionalJTable().orElseThrow();
        // The model row is converted to a view row because the table may be sorted.
        final int row = table.convertRowIndexToView(ViewModels.findRowByValue(projects.getViewModel(), "NAME", "Umzug"));
        table.setRowSelectionInterval(row, row);
        return projects;
    }

    /** The detail of the given link of the selected project. */
    private static ViewPanel detail(String link) throws Exception {
        return detail(link, null);
    }

    private static ViewPanel detail(String link, ViewDescModifier projectModifier) throws Exception {
        // The projects panel built here, with Umzug selected, becomes the master of the detail. A
        // modifier of null leaves the projects unchanged.
        final ViewPanel detail = ViewPanelGenerators.generateLinkedViewPanel(projects(projectModifier), link);
        // The selected project must reach the detail before refresh reads the detail's rows.
        detail.getViewModel().setMasterRows();
        detail.getViewModel().refresh();
        return detail;
    }

    private static int insert(ViewPanel panel, String column, Object value) {
        // doInsert selects the new row, so the selected model row is the inserted one.
        panel.doInsert();
        final int row = ViewPanels.selectedModelRowOf(panel);
        ViewModels.setValueAt(panel.getViewModel(), value, row, column);
        return row;
    }

    private static void save(ViewPanel panel) throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.getAction(StdFunc.ActionType.SAVE).actionPerformed(new ActionEvent(panel, 0, "save")));
    }

    @Test
    void changedProjectShowsItsStateAndIsKeptInTheHistory() throws Exception {
        final ViewPanel projects = projects(null);
        final ViewModel model = projects.getViewModel();
        final int row = ViewModels.findRowByValue(model, "NAME", "Umzug");
        // The edit marks the row UPDATED. Saving clears the state to null.
        ViewModels.setValueAt(model, "Umzug Lager", row, "NAME");
        assertEquals(ColumnDescState.State.UPDATED, ViewModels.getValueAt(model, row, "STATE", Object.class));
        save(projects);
        assertNull(ViewModels.getValueAt(model, row, "STATE", Object.class));
        // The history row holds the name from before the change, "Umzug", not the new "Umzug
        // Lager".
        assertEquals(List.of("UPD Umzug"), jdbc.queryForList("select HIST_TYPE || ' ' || NAME from DEMO_PROJECT_HIST", String.class));
    }

    @Test
    void newTaskCountsInTheProject() throws Exception {
        final ViewPanel tasks = detail("TASKS");
        insert(tasks, "TITLE", "Möbel tragen");
        save(tasks);
        // One task is added to the two restored ones, so the count goes from 2 to 3. The project's
        // user and date columns are also filled by the save.
        assertEquals(3, jdbc.queryForObject("select TASK_COUNT from DEMO_PROJECT where PROJECT_ID = 1", Integer.class));
        assertEquals(1, jdbc.queryForObject("select count(*) from DEMO_PROJECT where PROJECT_ID = 1 and MOD_BENUTZER_NR is not null and MOD_DATUM is not null", Integer.class));
    }

    /** A project view whose table leaves out MOD_BENUTZER_NR still takes the date and count of a new task (it failed on the user). */
    @Test
    void newTaskCountsInAProjectViewThatDoesNotWriteTheUser() throws Exception {
        // Only the project's access description is replaced. The check then needs the user column
        // still null while the date and count are written.
        final ViewPanel tasks = detail("TASKS", (context, viewDesc) -> viewDesc.setAccesDescs(
                new AccessDesc[] {new AccessDesc("P", null, "DEMO_PROJECT", new int[] {1, 2, 4, 5}, new int[] {0})}));
        insert(tasks, "TITLE", "Möbel tragen");
        save(tasks);
        assertEquals(List.of(3), jdbc.queryForList("select TASK_COUNT from DEMO_PROJECT where PROJECT_ID = 1 and MOD_BENUTZER_NR is null and MOD_DATUM is not null", Integer.class));
    }

    /** SorterViewModel without sorter definitions passes the sort to its delegate (it failed on the empty definitions). */
    @Test
    void tasksSortByTitle() throws Exception {
        final ViewModel tasks = detail("TASKS").getViewModel();
        // The expected order puts "Wagen mieten" before "Kisten packen".
        assertFalse(tasks.sort(tasks.findColumn("TITLE"), false, false, false));
        assertEquals(List.of("Wagen mieten", "Kisten packen"), IntStream.range(0, tasks.getRowCount())
                .mapToObj(row -> ViewModels.getValueAt(tasks, row, "TITLE", String.class)).toList());
    }

    @Test
    void newNoteGetsItsTime() throws Exception {
        final ViewPanel notes = detail("NOTES");
        insert(notes, "NOTE", "Schlüssel abgeben");
        save(notes);
        // CREATED is filled by the save, since the insert set only NOTE.
        assertNotNull(jdbc.queryForObject("select CREATED from DEMO_NOTE where NOTE = ?", Object.class, "Schlüssel abgeben"));
    }

    @Test
    void longDescriptionIsSplitAndReadBack() throws Exception {
        final ViewPanel text = detail("TEXT");
        // 14 characters repeated 700 times give 9800; the first 9000 are kept.
        final String value = "Lager zählen. ".repeat(700).substring(0, 9000);
        insert(text, "VALUE", value);
        save(text);
        // The three parts V1, V2, V3 are ordered by N. For 9000 characters they hold 4000, 4000
        // and 1000.
        assertEquals(List.of(4000, 4000, 1000), jdbc.queryForList("select length(V) from (select V1 V, 1 N from DEMO_PROJECT_TEXT union all select V2, 2 from DEMO_PROJECT_TEXT"
                + " union all select V3, 3 from DEMO_PROJECT_TEXT) T where V is not null order by N", Integer.class));
        text.getViewModel().refresh();
        // After refresh, the parts read back must join to exactly the inserted text.
        assertEquals(value, ViewModels.getValueAt(text.getViewModel(), 0, "VALUE", String.class));
    }

    @Test
    void headEditsTheProject() throws Exception {
        final ViewPanel head = detail("INFO");
        ViewModels.setValueAt(head.getViewModel(), "Umzug Büro", 0, "NAME");
        // The head detail edits the row of its master project, so saving the projects panel stores
        // the new name.
        final ViewPanel projects = head.getMaster();
        save(projects);
        assertEquals("Umzug Büro", jdbc.queryForObject("select NAME from DEMO_PROJECT where PROJECT_ID = 1", String.class));
    }
}
