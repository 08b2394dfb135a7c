/*
 * Builds a stacked-bar JFreeChart from the category sources of all visible curve descriptions,
 * grouped by their header text. getChart picks the mode. In multi-diagram mode buildCombindeChart
 * makes one TitledCategoryPlot per group under a CombinedDomainCategoryPlot, after forcing every
 * group's dataset onto one date-sorted column order. Otherwise buildDataset() puts every source
 * into a single plot. Both paths get a fresh renderer per plot from createPlot and merge legend
 * items by label, so a repeated series name is listed once.
 */
package xcnf.core.diagramm.jfreechart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.renderer.category.StandardBarPainter;

import xcnf.core.diagramm.Diagramm;
import xcnf.core.diagramm.DiagrammBeschreibung;
import xcnf.core.diagramm.Kurve;
import xcnf.core.diagramm.KurvenBeschreibung;
import xcnf.core.diagramm.Multiple;
import xcnf.core.diagramm.Utils;

/**
 * Stacked diagram for category data.
 * - renders the categorical sources of all visible KurvenBeschreibungen
 * - groups series by the header text of their source
 * - For multi-diagram mode: each group gets its own subplot, its header is drawn inside that subplot.
 */
public final class StackedCategoryDiagram extends CategoryChart {

    public StackedCategoryDiagram(Diagramm diagramm) {
        super(diagramm);
    }

    /**
     * Collects the distinct header texts of visible category sources in order of first appearance;
     * this order becomes the subplot order and decides the single-plot header.
     */
    private Set<String> getPlotKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (KurvenBeschreibung beschr : mDiagramm.getKurvenBeschreibungen()) {
            if (!beschr.isVisible())
                continue;
            for (Kurve kurve : beschr.getKurven()) {
                if (kurve.getSource() instanceof CategoryKurvenSource src) {
                    keys.add(stackedPlotKey(src));
                }
            }
        }
        return keys;
    }

    /**
     * Sorts with the comparator Utils builds from the Date.toString pattern; the wrapper uses the
     * same pattern when no order is enforced.
     */
    private static List<String> sortAsDates(Collection<String> union) {
        DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
        return union.stream()
                .sorted(Utils.dateStringComparator(dateFormat))
                .toList();
    }

    private JFreeChart buildCombindeChart(DiagrammBeschreibung diagrammBeschreibung) {

        CategoryAxis sharedDomainAxis = diagrammBeschreibung.createCategoryDateAxis();
        CombinedDomainCategoryPlot combinedPlot = new CombinedDomainCategoryPlot(sharedDomainAxis);
        List<DatasetBundle> bundles = getPlotKeys()
                .stream()
                .map(key -> new DatasetBundle(key, buildDataset(key)))
                .toList();

        // Combined equal category axes across all subplots (sorted as dates, not alphabetical)
        LinkedHashSet<String> union = new LinkedHashSet<>();
        // Gathers every column key of every group so that all subplots get the same categories;
        // e.g. group A with {c1,c2} and group B with {c2,c3} both end up with c1,c2,c3, and A
        // reports null for c3 because its source lacks it.
        for (DatasetBundle bundle : bundles) {
            union.addAll(bundle.dataset().scanColumnKeys());
        }

        List<String> globalOrder = sortAsDates(union);

        // Runs after all bundles exist and before any plot reads its dataset; the enforced list
        // then serves as the columns instead of each wrapper's own union.
        for (DatasetBundle bundle : bundles) {
            bundle.dataset().enforceColumnOrder(globalOrder);
        }

        List<CategoryPlot> subplots = new ArrayList<>();
        for (DatasetBundle bundle : bundles) {
            CategoryPlot subplot = createPlot(bundle.dataset(), bundle.key());
            subplot.setRangePannable(true);
            combinedPlot.add(subplot);
            subplots.add(subplot);
        }

        // Fixed items replace the per-subplot legend collection, so a series drawn in several
        // subplots appears once; a hidden legend clears them, matching the flag passed to the
        // JFreeChart constructor.
        if(diagrammBeschreibung.isLegendVisible())
            combinedPlot.setFixedLegendItems(buildUnifiedLegend(subplots));
        else
            combinedPlot.setFixedLegendItems(null);

        String title = "";
        return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, combinedPlot, diagrammBeschreibung.isLegendVisible());
    }

    @Override
    public JFreeChart getChart() {
        DiagrammBeschreibung diagrammBeschreibung = mDiagramm.getDiagrammBeschreibung();
        boolean combined = diagrammBeschreibung.getMultible() == Multiple.MULTI_DIAGRAMM;

        if(combined)
            return buildCombindeChart(diagrammBeschreibung);

        StackedCategoryKurvenSourceWrapper dataset = buildDataset();

        // Single-axis stacked chart: the group header is drawn inside the plot,
        // but only if there is exactly one group.
        Set<String> keys = getPlotKeys();
        // With zero or several groups no single header fits, so none is drawn; headers "A" and "B"
        // give "", only "A" gives "A".
        String header = (keys.size() == 1) ? keys.iterator().next() : "";

        CategoryPlot plot = createPlot(dataset, header);
        plot.setRangePannable(true);
        if(diagrammBeschreibung.isLegendVisible())
            plot.setFixedLegendItems(buildUnifiedLegend(List.of(plot)));
        else
            plot.setFixedLegendItems(null);

        return new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, diagrammBeschreibung.isLegendVisible());
    }

    private StackedCategoryKurvenSourceWrapper buildDataset() {
        return buildDataset(null);
    }

    /**
     * A null filterKey keeps all sources, otherwise only those whose header text equals it, which
     * is how each subplot receives just its group.
     */
    private StackedCategoryKurvenSourceWrapper buildDataset(String filterKey) {

        StackedCategoryKurvenSourceWrapper wrapper = new StackedCategoryKurvenSourceWrapper();

        for (KurvenBeschreibung beschr : mDiagramm.getKurvenBeschreibungen()) {
            if (!beschr.isVisible())
                continue;
            for (var kurve : beschr.getKurven()) {
                if (kurve.getSource() instanceof CategoryKurvenSource src) {
                    String key = stackedPlotKey(src);

                    if (filterKey != null && !Objects.equals(filterKey, key))
                        continue;

                    wrapper.addSource(src);
                }
            }
        }

        return wrapper;
    }

    /**
     * Single point defining the grouping; getPlotKeys and buildDataset both use it, so subplot
     * keys and dataset filtering stay consistent.
     */
    private static String stackedPlotKey(CategoryKurvenSource src) {
        return src.getHeaderText();
    }

    /**
     * A new renderer per plot keeps one subplot's settings from touching another; maximum bar
     * width 0.1 caps each bar at ten percent of the axis length.
     */
    private static GroupColorRenderer createRenderer() {
        GroupColorRenderer renderer = new GroupColorRenderer();
        renderer.setDefaultToolTipGenerator(new StandardCategoryToolTipGenerator());
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);
        renderer.setMaximumBarWidth(0.1);
        return renderer;
    }

    /**
     * Each plot gets its own category axis from the diagram description and a value axis labelled
     * with the diagram title text.
     */
    private CategoryPlot createPlot(StackedCategoryKurvenSourceWrapper dataset, String header) {
        CategoryDateAxis domainAxis = mDiagramm.getDiagrammBeschreibung().createCategoryDateAxis();
        NumberAxis rangeAxis = new NumberAxis();
        rangeAxis.setLabel(mDiagramm.getDiagrammBeschreibung().getTitleText());

        GroupColorRenderer renderer = createRenderer();


        return new TitledCategoryPlot(dataset, domainAxis, rangeAxis, renderer, header);
    }

    /**
     * Keeps the first item seen for each label, walking plots and their items in order, so paint
     * and shape come from the earliest plot showing that series; null items or labels are skipped.
     */
    private static LegendItemCollection buildUnifiedLegend(List<CategoryPlot> plots) {
        LegendItemCollection result = new LegendItemCollection();
        Set<String> seen = new LinkedHashSet<>();

        for (CategoryPlot plot : plots) {
            LegendItemCollection items = plot.getLegendItems();

            for (int i = 0; i < items.getItemCount(); i++) {
                LegendItem legend = items.get(i);
                if (legend == null)
                    continue;

                String label = legend.getLabel();
                if (label == null)
                    continue;

                if (seen.add(label)) {
                    result.add(legend);
                }
            }
        }

        return result;
    }

}
