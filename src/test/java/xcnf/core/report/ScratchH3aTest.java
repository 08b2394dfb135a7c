package xcnf.core.report;

import org.junit.jupiter.api.Test;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.*;

class ScratchH3aTest {
    @Test
    void d() throws Exception {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        Global.setViewContext(ctx);
        for (long b = 1; b <= 4; b++) {
            Diagramm d = DiagrammUtilities.makeDiagramm(ctx, b, null);
            d.loadData(false);
            for (KurvenBeschreibung k : d.getKurvenBeschreibungen())
                System.out.println("XX " + b + " aktiv=" + k.isAktiv() + " rows=" + (k.getDataViewModel() == null ? -1 : k.getDataViewModel().getRowCount()) + " kurven=" + k.getKurven().size());
            var chart = d.getChart();
            System.out.println("XX chart " + chart + " plot=" + (chart == null ? null : chart.getPlot()));
            if (chart != null && chart.getPlot() instanceof org.jfree.chart.plot.XYPlot xp) { System.out.println("XX datasets " + xp.getDatasetCount() + " d0=" + xp.getDataset(0) + " vis=" + d.getKurvenBeschreibungen().get(0).isVisible());
              for (var k : d.getKurven()) System.out.println("XX src " + k.getSource() + " items=" + k.getSource().getDataRowCount()); }
            if (chart != null) org.jfree.chart.ChartUtils.saveChartAsPNG(new java.io.File("/tmp/h3a-chart" + b + ".png"), chart, 600, 300);
        }
    }
}
