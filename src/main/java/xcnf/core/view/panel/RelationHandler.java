/*
 * Copies or deletes the detail rows linked to one row of a master view panel, then saves them.
 * After setEnvironment stores the master panel, rows and link descriptors, insertCopy builds a
 * source and a destination detail model for each link marked cascadeCopy. It then copies every
 * source detail row into the destination, with the link columns set from the master's destination
 * row. delete instead builds a model for each cascade-delete link and removes all its rows. Both
 * fill dstDetailModels and linkCount, which save then walks, so save must follow one of them.
 */
package xcnf.core.view.panel;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Stream;

import xcnf.core.util.Utilities;
import xcnf.core.view.LinkModifier;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.link.LinkColumnDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.modifier.ViewDescModifiers;

final class RelationHandler {
    private ViewPanel masterViewPanel;
    private LinkDesc[] linkDescs;
    /**
     * srcRow is the master row whose detail rows are read and whose values fill the detail
     * queries; dstRow is the master row whose link column values are written into the copied rows.
     */
    private int srcRow, dstRow;

    /**
     * Number of entries in the detail model arrays: cascade-copy links after insertCopy,
     * cascade-delete links after delete. save uses it as its loop bound.
     */
    private int linkCount;

    private ViewModel[] srcDetailModels;
    private ViewModel[] dstDetailModels;
    private ViewDesc[] detailViewDesc;

    /**
     * Distinct master column names used by the cascade-copy links, kept parallel to
     * masterLinkIndex, which holds each name's column index in the master model.
     */
    private List<String> masterLinkColumn;
    private int[] masterLinkIndex;

    void setEnvironment(ViewPanel masterViewPanel, int srcRow, int dstRow, LinkDesc[] linkDescs) {
        this.masterViewPanel = masterViewPanel;
        this.srcRow = srcRow;
        this.dstRow = dstRow;
        // The array is cloned, so later changes to the caller's array do not change which links
        // are handled here.
        this.linkDescs = linkDescs.clone();
    }

    /**
     * The three setup calls must run in this order: the count sizes the arrays in buildModels and
     * lets initalizeMasterLink return early when no link cascades. The counter passed to
     * insertIntoModel numbers only cascade-copy links, matching the slots buildModels filled,
     * while i indexes linkDescs. The result is false on every path.
     */
    boolean insertCopy() {
        initalizeLinkCount();
        initalizeMasterLink();
        buildModels();

        int count = 0;
        for (int i = 0; i < linkDescs.length; i++) {
            if (linkDescs[i].cascadeCopy) {
                insertIntoModel(count++, i);
            }
        }
        return false;
    }

    private void initalizeLinkCount() {
        linkCount = 0;
        for (LinkDesc linkDesc : linkDescs) {
            if (linkDesc.cascadeCopy)
                linkCount++;
        }
    }

    private void buildModels() {
        int links = linkDescs.length;
        srcDetailModels = new ViewModel[linkCount];
        dstDetailModels = new ViewModel[linkCount];
        detailViewDesc = new ViewDesc[linkCount];

        // linkCount is reused here as the slot index and ends at the same value initalizeLinkCount
        // computed.
        linkCount = 0;
        for (int i = 0; i < links; i++) {
            String detailView = linkDescs[i].detailView;

            if (linkDescs[i].cascadeCopy) {
                String whereTemplate = linkDescs[i].whereTemplate;
                ViewFrameGenerator srcDetailGenerator = ViewFrameGenerator
                        .generator(masterViewPanel.getViewContext());
                if (linkDescs[i].viewModifier != null) {
                    srcDetailGenerator.viewModifier(
                            new LinkModifier(masterViewPanel.getViewModel(), srcRow, linkDescs[i].viewModifier));
                }
                if (linkDescs[i].columnModifier != null) {
                    srcDetailGenerator.columnModifier(ColumnDescModifier.of(linkDescs[i].columnModifier));
                }

                srcDetailGenerator.masterPanel(masterViewPanel, linkDescs[i]);
                srcDetailGenerator.noData();
                srcDetailGenerator.viewName(detailView);
                // Only templates starting with '@' are supported for copying; their markers are
                // replaced by column values from srcRow, and any other template aborts the copy.
                if (whereTemplate != null) {
                    if (whereTemplate.startsWith("@")) {
                        srcDetailGenerator.resolveQuery('@',
                                getReplace(whereTemplate, masterViewPanel.getViewModel(), srcRow));
                    } else {
                        throw new IllegalStateException(
                                "can't cascade for link with where-template to" + detailView);
                    }
                }
                srcDetailModels[linkCount] = srcDetailGenerator.generateViewModel();
                // The source model is tied to srcRow and then refreshed; an IOException is
                // rethrown as an IllegalStateException.
                try {
                    srcDetailModels[linkCount].setMasterRow(srcRow);
                    srcDetailModels[linkCount].refresh();
                } catch (IOException failure) {
                    throw new IllegalStateException("can't refresh detail model", failure);
                }

                detailViewDesc[linkCount] = srcDetailGenerator.getViewDesc();
                if (detailViewDesc[linkCount].getSortColumn() != null) {
                    // detail view has a sort column: build a separate destination model
                    ViewFrameGenerator dstDetailGenerator = ViewFrameGenerator
                            .generator(masterViewPanel.getViewContext());
                    if (linkDescs[i].viewModifier != null) {
                        dstDetailGenerator.viewModifier(
                                new LinkModifier(masterViewPanel.getViewModel(), srcRow, linkDescs[i].viewModifier));
                    }
                    dstDetailGenerator.masterPanel(masterViewPanel, linkDescs[i], srcRow);
                    dstDetailGenerator.viewName(detailView);
                    if (whereTemplate != null) {
                        if (whereTemplate.startsWith("@")) {
                            dstDetailGenerator.resolveQuery('@',
                                    getReplace(whereTemplate, masterViewPanel.getViewModel(), srcRow));
                        } else {
                            throw new IllegalStateException(
                                    "can't cascade for link with where-template to" + detailView);
                        }
                    }
                    dstDetailGenerator.noData();
                    dstDetailModels[linkCount] = dstDetailGenerator.generateViewModel();

                    dstDetailModels[linkCount].setMasterModel(masterViewPanel.getViewModel().getBaseModel(),
                            masterViewPanel.getViewModel().getBaseRow(srcRow), linkDescs[i]);
                } else {
                    // Without a sort column the destination is the source model itself, so copied
                    // rows are inserted into the model being read.
                    dstDetailModels[linkCount] = srcDetailModels[linkCount];
                }
                // Both models are bound to the master's base row for srcRow, found through the
                // base model rather than the view model.
                srcDetailModels[linkCount].setMasterModel(masterViewPanel.getViewModel().getBaseModel(),
                        masterViewPanel.getViewModel().getBaseRow(srcRow), linkDescs[i]);
                linkCount++;
            }
        }
    }

    private void initalizeMasterLink() {
        if (linkCount == 0)
            return;

        ViewModel masterModel = masterViewPanel.getViewModel();
        masterLinkColumn = new ArrayList<>();
        for (LinkDesc element : linkDescs) {
            if (element.cascadeCopy) {
                LinkColumnDesc[] lcd = element.linkColumn;
                for (LinkColumnDesc element2 : lcd) {
                    String name = element2.getMasterColumn();
                    if (masterLinkColumn.indexOf(name) == -1) {
                        masterLinkColumn.add(name);
                    }
                }
            }
        }

        int size = masterLinkColumn.size();
        masterLinkIndex = new int[size];
        for (int k = 0; k < size; k++) {
            String columnName = masterLinkColumn.get(k);
            masterLinkIndex[k] = masterModel.findColumn(columnName);
            // A master column absent from the master model stops the copy with an
            // IllegalStateException.
            if (masterLinkIndex[k] == -1) {
                throw new IllegalStateException("can't find detail column " + columnName);
            }
        }
    }

    private void insertIntoModel(int modelIndex, int linkIndex) {
        ViewModel srcDetailModel = srcDetailModels[modelIndex];

        LinkColumnDesc[] linkColumnDesc = linkDescs[linkIndex].linkColumn;

        int linkColumnCount = linkColumnDesc.length;
        int[] detailColumnIndex = new int[linkColumnCount];
        int[] masterColumnIndex = new int[linkColumnCount];
        // Detail column indices are looked up in the source model and then used on the destination
        // model; master indices come from the lists built by initalizeMasterLink.
        for (int i = 0; i < linkColumnCount; i++) {
            detailColumnIndex[i] = srcDetailModel.findColumn(linkColumnDesc[i].getDetailColumn());
            if (detailColumnIndex[i] == -1) {
                throw new IllegalStateException("can't find detail column " + linkColumnDesc[i].getDetailColumn());
            }
            masterColumnIndex[i] = masterLinkIndex[masterLinkColumn.indexOf(linkColumnDesc[i].getMasterColumn())];
        }

        boolean[] copyDetail = getDetailCopy(detailViewDesc[modelIndex], srcDetailModel);
        int dmColumns = srcDetailModel.getColumnCount();
        // The row count is read once before inserting, so when both models are the same object the
        // loop still runs exactly dmRows times.
        int dmRows = srcDetailModel.getRowCount();
        ViewModel dstDetailModel = dstDetailModels[modelIndex];
        for (int i = 0; i < dmRows; i++) {
            // Columns excluded by the dup-columns rule keep whatever insertRow gives them; the
            // link columns are then overwritten with the master's dstRow values, so the copied
            // details point at the new master row.
            int newRow = dstDetailModel.insertRow();
            for (int k = 0; k < dmColumns; k++) {
                if (copyDetail[k]) {
                    Object copyValue = srcDetailModel.getValueAt(i, k);
                    dstDetailModel.setValueAt(copyValue, newRow, k);
                }
            }
            ViewModel masterModel = masterViewPanel.getViewModel();
            for (int k = 0; k < linkColumnCount; k++) {
                Object value = masterModel.getValueAt(dstRow, masterColumnIndex[k]);
                dstDetailModel.setValueAt(value, newRow, detailColumnIndex[k]);
            }
        }
    }

    /**
     * Decides per detail column whether its value is copied, from the space-separated dup-columns
     * setting. By default every column is copied and each named column is excluded. After the
     * token $p all flags are cleared, and each later named column is included instead. Parsing
     * stops at ':'. For example "a b" copies all but a and b, "$p a" copies only a, and "a $p b"
     * copies only b, because $p clears the earlier entry.
     */
    private static boolean[] getDetailCopy(ViewDesc detailViewDesc, ViewModel detailModel) {
        int columns = detailModel.getColumnCount();
        boolean[] detailCopy = new boolean[columns];
        Arrays.fill(detailCopy, true);

        if (detailViewDesc.getDupColumns() == null)
            return detailCopy;

        StringTokenizer tokenizer = new StringTokenizer(detailViewDesc.getDupColumns());
        boolean positive = false;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (":".equals(token)) {
                break;
            }
            if ("$p".equals(token)) {
                positive = true;
                Arrays.fill(detailCopy, false);
                continue;
            }
            int index = detailModel.findColumn(token);
            if (index == -1) {
                // An unknown column name in the setting throws rather than being ignored.
                throw new IllegalStateException("invalid master column " + token);
            } else {
                detailCopy[index] = positive;
            }
        }
        return detailCopy;
    }

    /**
     * Replaces dstDetailModels with one emptied model per cascade-delete link, so a later save
     * writes the deletions.
     */
    void delete(boolean refresh) {
        dstDetailModels = Stream.of(linkDescs)
                .filter(LinkDesc::isCascadeDeleteEnabled)
                .map(linkDesc -> {
                    return buidDetailModel(linkDesc, refresh);
                }).toArray(ViewModel[]::new);
        linkCount = dstDetailModels.length;
    }

    /**
     * Builds the detail model of srcRow for one link. Unlike buildModels, a where template without
     * '@' does not fail; it becomes an extra where clause built by Utilities.buildWhere.
     */
    private ViewModel buidDetailModel(LinkDesc linkDesc, boolean refresh) {
        try {
            final String whereTemplate = linkDesc.whereTemplate;

            ViewFrameGenerator generator = ViewFrameGenerator.generator(masterViewPanel.getViewContext());
            generator.masterPanel(masterViewPanel, linkDesc, srcRow);
            generator.viewName(linkDesc.detailView);
            generator.viewModifier(ViewDescModifiers.disableSelectFirst());
            generator.noData();
            if (whereTemplate != null) {
                if (whereTemplate.startsWith("@")) {
                    generator.resolveQuery('@', getReplace(whereTemplate, masterViewPanel.getViewModel(), srcRow));
                } else {
                    generator.andWhere(Utilities.buildWhere(whereTemplate, '@', masterViewPanel.getViewModel(), srcRow));
                }
            }
            final ViewModel viewModel = generator.generateViewModel();
            // The model is refreshed once before being bound to the master row and, when refresh
            // is true, again after binding. Every loaded row is then deleted.
            viewModel.setMasterRow(srcRow);
            viewModel.refresh();
            viewModel.setMasterModel(masterViewPanel.getViewModel().getBaseModel(),
                    masterViewPanel.getViewModel().getBaseRow(srcRow), generator.getLinkDesc());
            if (refresh) {
                viewModel.refresh();
            }
            ViewModels.deleteAllRows(viewModel);

            return viewModel;
        } catch (IOException failure) {
            throw new IllegalStateException("can't make detail model: " + linkDesc.detailView, failure);
        }
    }

    /**
     * Saves each model filled by the last insertCopy or delete, passing commit through; an
     * IOException from any model stops the loop.
     */
    void save(boolean commit) throws IOException {
        for (int i = 0; i < linkCount; i++) {
            dstDetailModels[i].save(commit);
        }
    }

    private static String[] getReplace(String template, ViewModel model, int row) {
        List<String> tokens = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToList(template);
        return tokens.stream()
                .map(token -> token.substring(1))
                .map(columnName -> {
                    AbstractColumnDesc columnDesc = ViewModels.findColumnDesc(model, columnName);
                    Object value = ViewModels.getValueAt(model, row, columnName);
                    return columnDesc.getStoreValueFor(value);
                }).toArray(String[]::new);
    }
}
