/*
 * Tests that editing and saving view models through their updaters reaches the database and, for
 * app properties, the running program. The views covered are app properties, view sets with their
 * linked views, parameters with their history, and customer credit and turnover sorted in pairs.
 * Each test opens a model by view name, edits rows with the ViewModels helpers, saves with
 * saveWithUpdater and checks the tables through jdbc. Both jdbc and ctx are inherited from
 * DemoSession.
 */
package xcnf.core.view.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.context.XCNFProperties;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.query.Condition;

/** The views of the menu entries "Anwendungseigenschaften", "Ansichtsgruppen", "Parameter" and "Kredit und Umsatz" (24_core.sql) with their updaters and models. */
class CoreUpdatersTest extends DemoSession {

    /**
     * Builds the model for a view name from the shared context's generator, with no description
     * modifiers.
     */
    private static ViewModel open(final String viewName) {
        return ViewModelGenerator.generator(ctx).viewName(viewName).generateViewModel();
    }

    @Test
    void appPropertiesReachTheRunningProgramAfterSaveAndLeaveItWhenDeleted() throws Exception {
        final XCNFProperties properties = ctx.getInstance(XCNFProperties.class);
        final ViewModel props = open("XCNF_APP_PROPERTY");
        // insertRow gives the index of the new row, and the following setValueAt calls address its
        // cells by that index.
        final int row = props.insertRow();
        ViewModels.setValueAt(props, "demo.hinweis", row, "NAME");
        ViewModels.setValueAt(props, "Hallo", row, "VALUE");
        ViewModels.saveWithUpdater(props, true);
        // The XCNFProperties instance was fetched before the save, so this checks that the updater
        // pushes the new value into the running instance.
        assertEquals("Hallo", properties.getProperty("demo.hinweis"));

        props.deleteRow(ViewModels.findRowByValue(props, "NAME", "demo.hinweis"));
        ViewModels.saveWithUpdater(props, true);
        assertNull(properties.getProperty("demo.hinweis"));
    }

    @Test
    void deletedPropertyShownUntilSaveLeavesTheOtherRowsAfterSorting() throws Exception {
        final ViewModel props = open("XCNF_APP_PROPERTY");
        for (final String name : List.of("demo.a", "demo.b")) {
            final int row = props.insertRow();
            ViewModels.setValueAt(props, name, row, "NAME");
            ViewModels.setValueAt(props, "x", row, "VALUE");
        }
        ViewModels.saveWithUpdater(props, true);
        // With deleted rows shown, demo.a stays in the model after deleteRow until the save
        // removes it.
        props.setShowDeletedRows(true);
        props.sort(props.findColumn("NAME"), false);
        props.deleteRow(ViewModels.findRowByValue(props, "NAME", "demo.a"));
        ViewModels.saveWithUpdater(props, true);
        final List<String> names = IntStream.range(0, props.getRowCount()).mapToObj(row -> ViewModels.getValueAt(props, row, "NAME", String.class)).toList();
        // The table is read in descending name order, so after the deletion is saved the remaining
        // rows must keep the descending sort set above.
        assertEquals(jdbc.queryForList("select NAME from XCNF_APP_PROPERTY order by NAME desc", String.class), names);
        // Removes demo.b as well, so neither row added by this test stays in XCNF_APP_PROPERTY.
        props.deleteRow(ViewModels.findRowByValue(props, "NAME", "demo.b"));
        ViewModels.saveWithUpdater(props, true);
    }

    @Test
    void renamedSetKeepsItsViewsAndNewViewTakesItsNameAsLabel() throws Exception {
        final ViewModel sets = open("XCNF_VIEWSET");
        ViewModels.setValueAt(sets, "Verkauf", ViewModels.findRowByValue(sets, "SET_NAME", "Vertrieb"), "SET_NAME");
        ViewModels.saveWithUpdater(sets, true);
        // The rename carries over to the link table: both linked rows now hold Verkauf, none is
        // left under the old name.
        assertEquals(2, jdbc.queryForObject("select count(*) from XCNF_ZT_VIEWSET_VIEW where SET_NAME = ?", Integer.class, "Verkauf"));

        // VIEWS is generated as a detail model of the view-set model.
        final ViewModel views = ViewModelGenerators.generateViewModel(ctx, sets, "VIEWS");
        final int row = views.insertRow();
        ViewModels.setValueAt(views, "Verkauf", row, "SET_NAME");
        ViewModels.setValueAt(views, "DEMO_STATUS", row, "VIEW_NAME");
        ViewModels.saveWithUpdater(views, true);
        // LABEL is never set on the new row, so the updater fills it with the view name.
        assertEquals("DEMO_STATUS", jdbc.queryForObject("select LABEL from XCNF_ZT_VIEWSET_VIEW where VIEW_NAME = ?", String.class, "DEMO_STATUS"));
    }

    @Test
    void savedSetIsRenamedAgainWithItsViews() throws Exception {
        final ViewModel sets = open("XCNF_VIEWSET");
        final int row = sets.insertRow();
        ViewModels.setValueAt(sets, "Einkauf", row, "SET_NAME");
        ViewModels.saveWithUpdater(sets, true);
        // The link row is written directly with SQL, bypassing the model, so only the updater's
        // rename can move it.
        jdbc.update("insert into XCNF_ZT_VIEWSET_VIEW (SET_NAME, VIEW_NAME) values ('Einkauf', 'DEMO_CATEGORY')");
        // Two renames, each saved: Einkauf becomes Beschaffung, then Lager. The second one finds
        // the link only if the updater uses the name as last saved, not the name first inserted.
        for (final String name : List.of("Beschaffung", "Lager")) {
            ViewModels.setValueAt(sets, name, row, "SET_NAME");
            ViewModels.saveWithUpdater(sets, true);
        }
        assertEquals("Lager", jdbc.queryForObject("select SET_NAME from XCNF_ZT_VIEWSET_VIEW where VIEW_NAME = 'DEMO_CATEGORY'", String.class));
    }

    @Test
    void changedParameterIsKeptInItsHistory() throws Exception {
        final ViewModel params = open("XCNF_PARAMETER_LIST");
        final int hint = ViewModels.findRowByValue(params, "NAME", "Hinweis");
        ViewModels.setValueAt(params, "Projekte wöchentlich prüfen", hint, "VALUE");
        ViewModels.saveWithUpdater(params, true);
        // The history row keeps the value from before the change, with type UPD, not the new
        // weekly value.
        assertEquals(List.of("UPD Projekte monatlich prüfen"),
                jdbc.queryForList("select HIST_TYPE || ' ' || VALUE from XCNF_PARAMETER_HIST where NAME = 'Hinweis'", String.class));

        // ParameterModel: rows of another layout profile stay, a deletion is stored at once
        assertFalse(params.canDelete(ViewModels.findRowByValue(params, "NAME", "Liste")));
        params.deleteRow(ViewModels.findRowByValue(params, "NAME", "Hinweis"));
        // Checked without any save: with ParameterModel, deleteRow alone already removed the row.
        assertEquals(0, jdbc.queryForObject("select count(*) from XCNF_PARAMETER where NAME = 'Hinweis'", Integer.class));
    }

    @Test
    void deletedParameterIsKeptInItsHistory() throws Exception {
        // the parameters without ParameterModel, so the deletion is stored with the updater
        final ViewModel params = ViewModelGenerators.generateViewModel(ctx, "XCNF_PARAMETER_LIST", false, ViewDescModifier.of("modelParams $null"));
        params.deleteRow(ViewModels.findRowByValue(params, "NAME", "Bericht"));
        ViewModels.saveWithUpdater(params, true);
        // Exactly one DEL history row is expected for the deleted parameter.
        assertEquals(1, jdbc.queryForObject("select count(*) from XCNF_PARAMETER_HIST where HIST_TYPE = 'DEL' and NAME = 'Bericht'", Integer.class));
    }

    @Test
    void creditAndTurnoverSortInPairs() {
        final ViewModel sales = open("DEMO_CUSTOMER_SALES");
        // Each customer has two rows (KIND tells them apart), and both rows move as one pair.
        // Ascending by AMOUNT gives Adler, Schmidt, Müller; descending by NAME below gives
        // Schmidt, Müller, Adler.
        assertFalse(sales.sort(sales.findColumn("AMOUNT"), true));
        assertEquals(List.of("Adler AG", "Adler AG", "Schmidt & Co", "Schmidt & Co", "Müller GmbH", "Müller GmbH"), names(sales));
        assertFalse(sales.sort(sales.findColumn("NAME"), false));
        assertEquals(List.of("Schmidt & Co", "Schmidt & Co", "Müller GmbH", "Müller GmbH", "Adler AG", "Adler AG"), names(sales));
        assertTrue(sales.sort(sales.findColumn("KIND"), true));
    }

    @Test
    void creditAndTurnoverSortWithAnIncompletePair() throws Exception {
        final ViewModel sales = open("DEMO_CUSTOMER_SALES");
        sales.refresh(Condition.of("S.ID = 1 or S.ID = 3 and S.LINE = 1"));
        assertFalse(sales.sort(sales.findColumn("NAME"), true));
        assertEquals(List.of("Müller GmbH", "Müller GmbH", "Adler AG"), names(sales));
    }

    /**
     * Reads NAME for each row in the model's current display order, which is what the sort tests
     * compare against.
     */
    private static List<String> names(final ViewModel model) {
        return IntStream.range(0, model.getRowCount()).mapToObj(row -> ViewModels.getValueAt(model, row, "NAME", String.class)).toList();
    }
}
