package xcnf.core.diagramm.jfreechart;

/**
 * Pairs a plot key (header text) with the dataset of that subplot.
 */
record DatasetBundle(String key, StackedCategoryKurvenSourceWrapper dataset) {
}
