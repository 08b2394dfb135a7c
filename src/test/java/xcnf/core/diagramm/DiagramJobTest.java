/*
 * Exercises the demo diagrams. DiagrammUtilities.makeDiagramm and loadData build JFreeChart plots
 * whose datasets, renderers, colours and axes are checked. Deleting points in the EditPanel
 * empties the matching view model cells. The "Drucken" button writes a one-page PDF. A helper
 * thread answers its modal save and progress dialogs while the event thread is busy with the
 * click. Other tests cover the diagram view's command buttons and split pane height, the gridline
 * range and the selection criterion a new curve creates. The find helpers search Swing component
 * trees depth first.
 */
package xcnf.core.diagramm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openpdf.text.pdf.PdfReader;

import xcnf.core.DemoSession;
import xcnf.core.TestDatabase;
import xcnf.core.app.view.ReportedFailures;
import xcnf.core.diagramm.jfreechart.EditPanel;
import xcnf.core.diagramm.jfreechart.EditableChartPanel;
import xcnf.core.diagramm.jfreechart.XYKurvenSource;
import xcnf.core.diagramm.jfreechart.TableXYSource;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/** Draws the demo diagram 1 (DEMO_ORDER amounts per customer over time, 41_report.sql). */
class DiagramJobTest extends DemoSession {

    @Test
    void diagramIsDrawnItsCurvesEditedAndPrintedToPdf(@TempDir Path dir) throws Exception {
        // as the diagram command panel shows it for editing ("graf.Datenkorrektur")
        final Diagramm diagramm = DiagrammUtilities.makeDiagramm(ctx, 1L, null);
        diagramm.loadData(false);
        diagramm.setEditable(true);
        final EditPanel[] edit = new EditPanel[1];
        // getContent builds Swing components, so it runs on the event thread; the array carries
        // the EditPanel back.
        SwingUtilities.invokeAndWait(() -> edit[0] = (EditPanel) diagramm.getContent());
        final XYPlot plot = assertInstanceOf(XYPlot.class, diagramm.getChart().getPlot());
        final XYKurvenSource source = (XYKurvenSource) plot.getDataset(0);
        // one curve per customer (KEY_PARAMS CUSTOMER_ID): customer 1 with two orders, customer 2 with one
        assertEquals(2, plot.getDatasetCount());
        // Dataset 0 is the first customer's curve, with one point per order.
        assertEquals(2, source.getItemCount(0));
        assertEquals("Bestellungen im Zeitverlauf", diagramm.getChart().getTitle().getText());
        // the time axis shows the points of every curve, customer 2's order of 01.03.2024 too
        final XYKurvenSource second = (XYKurvenSource) plot.getDataset(1);
        // The range text is the failure message, showing which bounds left the point out.
        assertTrue(plot.getDomainAxis().getRange().contains(second.getXValue(0, 0)), plot.getDomainAxis().getRange().toString());

        SwingUtilities.invokeAndWait(() -> {
            // switch to single value editing, pick the first curve (selects all its points) and empty them
            button(edit[0], "Einzelnen Wert anpassen").doClick();
            edit[0].setSelected(source);
            ((EditableChartPanel) diagramm.getChartPanel()).delete();
        });
        // Maps series 0, item 0 back to its row in the view model, where AMOUNT is now null and
        // the point counts as modified.
        final int row = source.getViewModelRowIndex(0, 0);
        assertNull(ViewModels.getValueAt(source.getViewModel(), row, "AMOUNT", Object.class));
        assertTrue(source.isModified(0, 0));
        // Destroyed before the printing part, which works on a separate view panel.
        diagramm.destroy();

        // "Drucken" under the diagram tab of "Bestellungen mit Diagramm" on the selected order, the file chosen in its save dialog
        final Path pdf = dir.resolve("diagramm.pdf");
        final ViewPanel[] orders = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            orders[0] = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER_DIAGRAMM", false);
            // Selects row 0 so the diagram tab has an order to print.
            ViewPanels.selectModelRowOf(orders[0], 0, true);
        });
        // A separate thread, because the click below keeps the event thread busy while the save
        // dialog is modal. The thread finds the chooser and approves it; join waits until it has
        // also closed the progress dialog.
        final Thread chooser = new Thread(() -> approveFileChooser(pdf));
        chooser.start();
        SwingUtilities.invokeAndWait(button((Container) orders[0].getComponent(), "Drucken")::doClick);
        chooser.join();
        SwingUtilities.invokeAndWait(orders[0]::close);

        final PdfReader reader = new PdfReader(Files.readAllBytes(pdf));
        assertEquals(1, reader.getNumberOfPages());
        // "Do" is the PDF operator that paints an XObject such as an image. ISO-8859-1 maps each
        // content byte to one character, so the operator can be found as text.
        assertTrue(new String(reader.getPageContent(1), "ISO-8859-1").contains("Do"), "page shows the chart image");
        reader.close();
    }

    @Test
    void diagramViewShowsTheEditAndExportButtonsOfItsConfiguration() throws Exception {
        // CMD_PANEL_PARAMS of XD_DIAGRAMM_KONFIGURATION: XDiagrammCmdPanel with canEdit and canExport
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel diagrams = ViewPanelGenerators.generateViewPanel(ctx, "XD_DIAGRAMM_KONFIGURATION", false);
            final Container cmdPanel = assertInstanceOf(XDiagrammCmdPanel.class, diagrams.getCmdPanel());
            // button throws when nothing matches, so these two calls alone assert that both
            // buttons exist.
            button(cmdPanel, "graf.Datenkorrektur");
            button(cmdPanel, "Export");
            diagrams.close();
        });
    }

    @Test
    void diagramViewOpensWithItsDiagramsShown() throws Exception {
        // the menu entry "Diagramme": the frame is packed, so the split divider starts below the diagram list's height
        XcnfInternalFrame.setDesktop(new JDesktopPane());
        final ViewFrame frame = (ViewFrame) TestDatabase.application(ctx).openXCnfViewFrame("XD_DIAGRAMM_KONFIGURATION", null, (ViewDescModifier) null);
        // The preferred height of the split pane's top component, the diagram list, must be at
        // least 300 px.
        final int listHeight = find(frame, JSplitPane.class).orElseThrow().getTopComponent().getPreferredSize().height;
        assertTrue(listHeight >= 300, "diagram list " + listHeight + " px high");
        SwingUtilities.invokeAndWait(frame::close);
    }

    @Test
    void curvesAreDrawnWithTheRendererOfTheirConfiguration() throws Exception {
        // RENDERER of curve 2 (category axis) and curve 5 (time axis, its KURVEN_SOURCE), as "Diagramm anzeigen" draws them
        final Diagramm category = DiagrammUtilities.makeDiagramm(ctx, 2L, null);
        category.loadData(false);
        final LineAndShapeRenderer lines = assertInstanceOf(LineAndShapeRenderer.class, ((CategoryPlot) category.getChart().getPlot()).getRenderer(0));
        // Series 0 is painted in the colour set in the curve's RENDERER configuration.
        assertEquals(new Color(0x008000), lines.getSeriesPaint(0));
        final Diagramm time = DiagrammUtilities.makeDiagramm(ctx, 5L, null);
        time.loadData(false);
        final XYLineAndShapeRenderer points = assertInstanceOf(XYLineAndShapeRenderer.class, ((XYPlot) time.getChart().getPlot()).getRenderer(0));
        assertEquals(new Color(0xC00000), points.getSeriesPaint(0));
        // The time curve takes its data from the KURVEN_SOURCE named in its configuration, here a
        // TableXYSource.
        assertInstanceOf(TableXYSource.class, ((XYPlot) time.getChart().getPlot()).getDataset(0));
        category.destroy();
        time.destroy();
    }

    @Test
    void gridlineRangeTakesConstantAndNegativeValues() throws Exception {
        // diagram 5 with a maximum of 5 gridlines (ANZ_GITTERLINIEN)
        final ViewModel config = ViewModelGenerators.generateViewModel(ctx, "XD_DIAGRAMM_KONFIGURATION", "B.BDO_NR=5");
        // Set in row 0 before DiagrammBeschreibung reads the configuration.
        ViewModels.setValueAt(config, 5, 0, "ANZ_GITTERLINIEN");
        final DiagrammBeschreibung description = new DiagrammBeschreibung(config);
        final XYSeries credit = new XYSeries("Kreditrahmen");
        credit.add(1, 250);
        credit.add(2, 250);
        final NumberAxis axis = new NumberAxis();
        // Building the plot attaches axis as its range axis over the series. setRangeWithGridlines
        // can then reach the data through the axis; the plot itself need not be kept.
        new XYPlot(new XYSeriesCollection(credit), new NumberAxis(), axis, null);
        Utils.setRangeWithGridlines(axis, description);
        // Both values are 250, so the data has no spread, yet the range must still contain it.
        assertTrue(axis.getRange().contains(250), axis.getRange().toString());
        credit.add(3, -30);
        credit.add(4, 350);
        // After adding -30 and 350, the new range must reach down to at least -30.
        Utils.setRangeWithGridlines(axis, description);
        assertTrue(axis.getLowerBound() <= -30, axis.getRange().toString());
    }

    @Test
    void newCurveGetsItsSelectCriterionWhichGoesWithTheCurve() throws Exception {
        // Counts criterion rows whose context number is 7, the number of the curve inserted below.
        final String criteria = "select count(*) from XCNF_SELECT_CRITERIA where CONTEXT_NR=7 and CRITERIA_NAME='$CASE_DIFF'";
        final ViewPanel curves = ViewPanelGenerators.generateViewPanel(ctx, "XD_KURVE", false);
        final ViewModel model = curves.getViewModel();
        final int row = model.insertRow();
        ViewModels.setValueAt(model, 7L, row, "KURVE_NR");
        ViewModels.setValueAt(model, 5L, row, "DIAGRAMM_NR");
        ViewModels.setValueAt(model, "DEMO_CUSTOMER", row, "VIEW_NAME");
        // An empty string means the commit reported no failure.
        assertEquals("", ReportedFailures.reportedFailureOf(curves::doCommit));
        assertEquals(1, jdbc.queryForObject(criteria, Integer.class));
        // XKurvenUpdater reads the number of the deleted curve before the store
        model.deleteRow(ViewModels.findRowByValue(model, "KURVE_NR", 7L));
        // Committing the deletion must remove the curve's criterion again.
        assertEquals("", ReportedFailures.reportedFailureOf(curves::doCommit));
        assertEquals(0, jdbc.queryForObject(criteria, Integer.class));
    }

    /**
     * Searches the showing windows up to 200 times at 50 ms, about 10 seconds, for a JFileChooser.
     * It sets the file and approves it on the event thread, then handles the progress dialog. An
     * interrupt ends the search without approving.
     */
    private static void approveFileChooser(Path file) {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                final Optional<JFileChooser> found = window.isShowing() ? find(window, JFileChooser.class) : Optional.empty();
                if (found.isPresent()) {
                    // invokeLater because Swing components are touched only on the event thread;
                    // this thread goes on without waiting.
                    SwingUtilities.invokeLater(() -> {
                        found.get().setSelectedFile(file.toFile());
                        found.get().approveSelection();
                    });
                    closeProgressDialogWhenWritten(file);
                    return;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exc) {
                return;
            }
        }
    }

    /** The progress dialog stays open after the task for its messages to be read; the user closes it. */
    private static void closeProgressDialogWhenWritten(Path file) {
        try {
            // Waits up to 10 seconds until the PDF exists and is not empty, then pauses another
            // 500 ms before closing the dialog.
            for (int i = 0; i < 200 && !(Files.exists(file) && Files.size(file) > 0); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(500);
        } catch (Exception exc) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            for (Window window : Window.getWindows()) {
                // Only the dialog with this title is closed; other showing windows stay.
                if (window instanceof java.awt.Dialog dialog && dialog.isShowing() && "Schreiben von Pdf".equals(dialog.getTitle())) {
                    dialog.dispose();
                }
            }
        });
    }

    private static AbstractButton button(Container container, String text) {
        // Throws NoSuchElementException when no matching button exists.
        return find(container, AbstractButton.class, text).orElseThrow();
    }

    private static <T extends Component> Optional<T> find(Container container, Class<T> type) {
        return find(container, type, null);
    }

    private static <T extends Component> Optional<T> find(Container container, Class<T> type, String text) {
        // Depth first in component order: the first match wins, before any later sibling is looked
        // at.
        for (Component component : container.getComponents()) {
            // A text is only meaningful with button types, because the match casts the component
            // to AbstractButton to read it.
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return Optional.of(type.cast(component));
            }
            if (component instanceof Container inner) {
                final Optional<T> found = find(inner, type, text);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
}
