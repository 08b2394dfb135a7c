/*
 * Lays out filter panels in a grid (one row by default) whose cells share the available width,
 * except that check filters, current-date filters and a navigation panel can keep their preferred
 * width. Preferred and minimum sizes follow the plain grid formula, with every cell sized to the
 * largest component. layoutContainer first measures the fixed-width components, then either places
 * every component in equal cells or hands off to the mixed layout, which divides the remaining
 * width among the other components. Both layouts mirror their placement for right-to-left
 * orientation, and LayoutParameter carries the computed geometry between the static helpers.
 */
package xcnf.core.view.panel.filter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * Grid layout for filter panels (1 row, 3 columns by default); check filters
 * and the navigation panel keep their preferred width.
 *
 */
final class FilterLayout extends GridLayout {

    /**
     * serial version uid.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a grid layout manager with the specified number of rows and
     * columns.
     *
     * @param rows
     *            the rows, with the value zero meaning any number of rows.
     * @param cols
     *            the columns, with the value zero meaning any number of
     *            columns.
     * @param hgap
     *            the horizontal gap between components.
     * @param vgap
     *            the vertical gap between components.
     */
    private FilterLayout(int rows, int cols, int hgap, int vgap) {
        super(rows, cols, hgap, vgap);
    }

    /**
     * @return new Instance of FilterLayout.
     */
    public static final FilterLayout newFilterLayout() {
        // One row, three configured columns, 12 pixels between columns and 10 between rows. While
        // the row count stays positive, the column count actually used is derived from the number
        // of components, so the 3 has no effect on sizing or placement.
        return new FilterLayout(1, 3, 12, 10);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {

        // Measured under the AWT tree lock, the same lock that adding and removing components
        // takes.
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int nrows = getRows();
            int ncols = getColumns();

            // Ceiling division: one row with 5 components gives ncols = (5 + 1 - 1) / 1 = 5; zero
            // rows with 3 columns and 7 components gives nrows = (7 + 3 - 1) / 3 = 3. GridLayout
            // rejects rows and columns that are both zero, so the divisor is positive.
            if (nrows > 0) {
                ncols = (ncomponents + nrows - 1) / nrows;
            } else {
                nrows = (ncomponents + ncols - 1) / ncols;
            }
            int width = 0;
            int height = 0;

            // Find the maximum component size.
            for (Component comp : parent.getComponents()) {

                Dimension prefSize = comp.getPreferredSize();

                width = Math.max(width, prefSize.width);

                height = Math.max(height, prefSize.height);
            }

            int vgap = getVgap();
            int hgap = getHgap();

            // Every cell gets the widest preferred width, so fixed-width check and navigation
            // panels are measured like the rest here: 3 components at most 150 wide give 3 * 150 +
            // 2 * 12 = 474 plus the insets.
            width = insets.left + insets.right + ncols * width + (ncols - 1) * hgap;
            height = insets.top + insets.bottom + nrows * height + (nrows - 1) * vgap;

            return new Dimension(width, height);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // Same computation as preferredLayoutSize, using minimum sizes instead.
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int nrows = getRows();
            int ncols = getColumns();

            if (nrows > 0) {
                ncols = (ncomponents + nrows - 1) / nrows;
            } else {
                nrows = (ncomponents + ncols - 1) / ncols;
            }

            int width = 0;
            int height = 0;

            // Find the maximum component size.
            for (Component comp : parent.getComponents()) {

                Dimension minSize = comp.getMinimumSize();

                width = Math.max(width, minSize.width);

                height = Math.max(height, minSize.height);

            }

            int vgap = getVgap();
            int hgap = getHgap();

            width = insets.left + insets.right + ncols * width + (ncols - 1) * hgap;
            height = insets.top + insets.bottom + nrows * height + (nrows - 1) * vgap;

            return new Dimension(width, height);

        }

    }

    /**
     * Plain grid placement: the component at index row * ncols + column gets a cell of the shared
     * width and height, starting at the left inset. Cells past the last component stay empty.
     */
    private static void layoutContainerLefToRight(LayoutParameter parameter) {

        Insets insets = parameter.parent().getInsets();
        int xBound = insets.left;
        for (int column = 0; column < parameter.ncols(); column++) {
            int i = insets.top;
            for (int row = 0; row < parameter.nrows(); row++) {
                int componentIndex = row * parameter.ncols() + column;
                if (componentIndex < parameter.parent().getComponentCount()) {
                    parameter.parent().getComponent(componentIndex).setBounds(xBound, i, parameter.width(),
                            parameter.height());
                }
                i += parameter.height() + parameter.vgap();
            }
            xBound += parameter.width() + parameter.hgap();
        }
    }

    private static void layoutContainerRightToLeft(LayoutParameter parameter) {

        Insets insets = parameter.parent().getInsets();
        // Starts with the rightmost cell against the right inset and moves left by one cell plus a
        // gap per column, so component 0 ends up rightmost.
        int xBound = parameter.parent().getWidth() - insets.right - parameter.width();
        for (int column = 0; column < parameter.ncols(); column++) {
            int i = insets.top;
            for (int row = 0; row < parameter.nrows(); row++) {
                int componentIndex = row * parameter.ncols() + column;
                if (componentIndex < parameter.parent().getComponentCount()) {
                    parameter.parent().getComponent(componentIndex).setBounds(xBound, i, parameter.width(),
                            parameter.height());
                }
                i += parameter.height() + parameter.vgap();
            }
            xBound -= parameter.width() + parameter.hgap();
        }
    }

    private static void layoutContainerFor(LayoutParameter parameter) {
        if (parameter.parent().getComponentOrientation().isLeftToRight()) {
            layoutContainerLefToRight(parameter);
        } else {
            layoutContainerRightToLeft(parameter);
        }
    }

    /**
     * x advances after each placed component rather than once per column, so a fixed-width
     * component takes only its preferred width and the next component starts right after it plus
     * hgap.
     */
    private static void layoutContainerWithNaviLeftToRight(LayoutParameter parameter) {

        Insets insets = parameter.parent().getInsets();
        int xBound = insets.left;
        for (int column = 0; column < parameter.ncols(); column++) {
            int yBound = insets.top;
            for (int row = 0; row < parameter.nrows(); row++) {
                int componentIndex = row * parameter.ncols() + column;
                if (componentIndex < parameter.parent().getComponentCount()) {
                    // Check filters, date filters and the navigation panel keep their preferred
                    // width but take the shared cell height.
                    if (isCheckFilter(parameter.parent().getComponent(componentIndex))
                            || isNavi(parameter.parent().getComponent(componentIndex))) {
                        Dimension dim = parameter.parent().getComponent(componentIndex).getPreferredSize();
                        parameter.parent().getComponent(componentIndex).setBounds(xBound, yBound, dim.width,
                                parameter.height());
                        xBound += dim.width + parameter.hgap();
                    } else {
                        parameter.parent().getComponent(componentIndex).setBounds(xBound, yBound, parameter.width(),
                                parameter.height());
                        xBound += parameter.width() + parameter.hgap();
                    }
                }
                yBound += parameter.height() + parameter.vgap();
            }

        }
    }

    private static void layoutContainerWithNaviRightToLeft(LayoutParameter parameter) {

        Insets insets = parameter.parent().getInsets();
        // Begins at the inner right edge, so component 0 is right-aligned against the right inset.
        int xBound = parameter.parent().getWidth() - insets.right;
        for (int column = 0; column < parameter.ncols(); column++) {
            int yBound = insets.top;
            for (int row = 0; row < parameter.nrows(); row++) {
                int componentIndex = row * parameter.ncols() + column;
                if (componentIndex < parameter.parent().getComponentCount()) {
                    if (isCheckFilter(parameter.parent().getComponent(componentIndex))
                            || isNavi(parameter.parent().getComponent(componentIndex))) {
                        Dimension dim = parameter.parent().getComponent(componentIndex).getPreferredSize();
                        parameter.parent().getComponent(componentIndex).setBounds(xBound - dim.width, yBound, dim.width,
                                parameter.height());
                        // Each step moves left by the width of the component just placed; x is the
                        // right edge of the next component.
                        xBound -= dim.width + parameter.hgap();
                    } else {
                        parameter.parent().getComponent(componentIndex).setBounds(xBound - parameter.width(), yBound,
                                parameter.width(), parameter.height());
                        xBound -= parameter.width() + parameter.hgap();
                    }
                }
                yBound += parameter.height() + parameter.vgap();
            }

        }
    }

    /**
     * Computes the width left for the flexible components and lays everything out in the parent's
     * orientation. Example: a parent 800 wide with no insets holds, in one row, a check filter of
     * preferred width 60, a navigation panel of 100 and two other filters (ncols 4); each of the
     * two gets (800 - 60 - 100 - 3 * 12) / 2 = 302.
     */
    private static void layoutContainerWithNavi(LayoutParameter parameter, int checkAnzahl, int checkSum, int naviWidth,
            int naviElemtCount) {

        Insets insets = parameter.parent().getInsets();
        int width = parameter.parent().getWidth() - (insets.left + insets.right) - checkSum - naviWidth;
        // When every component has a fixed width, the divisor is zero and the flexible width falls
        // back to 0 instead of dividing.
        int nenner = parameter.ncols() - checkAnzahl - naviElemtCount;
        width = ((nenner != 0) ? (width - (parameter.ncols() - 1) * parameter.hgap())
                / (parameter.ncols() - checkAnzahl - naviElemtCount) : 0);

        // The incoming cell width is discarded; the other geometry is copied into a new parameter
        // together with the recomputed width.
        if (parameter.parent().getComponentOrientation().isLeftToRight()) {
            layoutContainerWithNaviLeftToRight(new LayoutParameter(parameter.parent(), parameter.ncols(), width,
                    parameter.nrows(), parameter.height(), parameter.hgap(), parameter.vgap()));
        } else {
            layoutContainerWithNaviRightToLeft(new LayoutParameter(parameter.parent(), parameter.ncols(), width,
                    parameter.nrows(), parameter.height(), parameter.hgap(), parameter.vgap()));
        }

    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            // Placement runs under the tree lock, like the size methods.
            doLayoutContainer(parent);
        }
    }

    /**
     * Layout the containers components.
     *
     * @param parent
     */
    private void doLayoutContainer(Container parent) {

        int ncomponents = parent.getComponentCount();

        // Returning here also avoids a division by zero below, because with no components the
        // ceiling division gives zero columns or rows.
        if (ncomponents == 0) {
            return;
        }

        Insets insets = parent.getInsets();
        int nrows = getRows();
        int ncols = getColumns();
        int checkAnzahl = 0;
        int maxCheck = 0;
        int checkSum = 0;
        int naviWidth = 0;
        // A single pass collects the count, the widest and the summed preferred widths of check
        // and date filters, plus the preferred width of the navigation panel; with several
        // navigation panels, the width of the last one is kept.
        for (int i = 0; i < ncomponents; i++) {
            if (isCheckFilter(parent.getComponent(i))) {
                checkAnzahl++;
                Dimension dim = parent.getComponent(i).getPreferredSize();
                if (dim.width > maxCheck) {
                    maxCheck = dim.width;
                }
                checkSum += dim.width;
            } else {
                if (isNavi(parent.getComponent(i))) {
                    Dimension dim = parent.getComponent(i).getPreferredSize();
                    naviWidth = dim.width;
                }
            }
        }

        if (nrows > 0) {
            ncols = (ncomponents + nrows - 1) / nrows;
        } else {
            nrows = (ncomponents + ncols - 1) / ncols;
        }

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // Equal cells as in GridLayout: a parent 636 wide with no insets and three components
        // gives (636 - 2 * 12) / 3 = 204 per cell, and integer division drops any leftover pixels.
        int width = parentWidth - (insets.left + insets.right);
        int height = parentHeight - (insets.top + insets.bottom);
        int hgap = getHgap();
        int vgap = getVgap();

        // Adjust width/height to account for gap pixels
        width = (width - (ncols - 1) * hgap) / ncols;
        height = (height - (nrows - 1) * vgap) / nrows;
        // A navigation panel whose preferred width is 0 counts as absent, and at most one
        // navigation slot is reserved.
        int naviElemtCount = ((naviWidth != 0) ? 1 : 0);
        // The mixed layout is used whenever a navigation panel is present, or when there are check
        // filters, the widest of them fits in an equal cell and at least one component is not a
        // check filter. Otherwise, for example with only check filters, every component gets an
        // equal cell.
        if ((checkSum != 0 && maxCheck <= width && checkAnzahl != ncomponents) || naviElemtCount != 0) {
            layoutContainerWithNavi(new LayoutParameter(parent, ncols, width, nrows, height, hgap, vgap), checkAnzahl,
                    checkSum, naviWidth, naviElemtCount);
        } else {
            layoutContainerFor(new LayoutParameter(parent, ncols, width, nrows, height, hgap, vgap));
        }
    }

    private static boolean isCheckFilter(Component component) {
        // CurrentDateFilter is treated exactly like CheckFilter when widths are assigned.
        return (component instanceof CheckFilter || component instanceof CurrentDateFilter);
    }

    private static boolean isNavi(Component component) {
        return component instanceof NaviPanel;
    }

    /**
     * Bundles the target container with the column count, cell width, row count, cell height and
     * gaps that the static placement helpers read.
     */
    private record LayoutParameter(Container parent, int ncols, int width, int nrows, int height, int hgap, int vgap) {
    }
}
