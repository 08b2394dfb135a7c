/*
 * Pastes rows from one view into another. When the source is a view model, it also copies each
 * pasted row's detail rows through links marked for cascade copy. Each source row is pasted on its
 * own, and the rows it adds become the master rows of a newly generated destination detail panel.
 * A source detail panel is generated for that single source row, and the destination detail's
 * paste description drives a CopyDesc that copies all source detail rows across. The destination
 * detail panel is then attached to the destination panel as a linked panel.
 */
package xcnf.core.view.panel;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.table.TableModel;

import xcnf.core.view.CopyDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.paster.PasterAdapter;

public final class CascadeCopyPaster extends PasterAdapter {

    @Override
    public int[] paste(ViewModel dstModel, int[] dstSelected, TableModel srcModel, int[] srcSelected, int[] srcIndex, int[] dstIndex, boolean noRowSelection, boolean accessControl, boolean mustPaste, boolean ctrl) {
        // Only view-model sources get cascade copy; any other table model falls through to a plain
        // paste of the selected rows.
        if (srcModel instanceof ViewModel srcViewModel) {
            final var srcLinkDescs = srcViewModel.getViewDesc().getLinkDescs(srcViewModel.getViewContext());
            // Names of source links with cascade copy enabled; destination links are matched
            // against these by name.
            final Set<String> linksToCopy = Arrays.stream(srcLinkDescs)
                                          .filter(LinkDesc::isCascadeCopyEnabled)
                                          .map(LinkDesc::getLinkName)
                                          .collect(Collectors.toSet());
            // Every source row is pasted one at a time, whatever srcSelected holds, so each pasted
            // row can be tied to its own details.
            IntStream.range(0, srcViewModel.getRowCount())
                    .forEach(rowIndex -> {
                        final var srcRow = new int[]{rowIndex};
                        final var rowCountBeforePaste = dstModel.getRowCount();
                        dstModel.paste(srcModel, srcRow, srcIndex, dstIndex, accessControl, mustPaste);

                        // Rows appended by this paste and flagged new. For example, a count of 5
                        // before and 6 after gives [5] if row 5 is new; the array is empty when
                        // nothing was added.
                        final var pastedMasterRows = IntStream.range(rowCountBeforePaste, dstModel.getRowCount()).filter(dstModel::isNew).toArray();
                        Arrays.stream(dstModel.getViewDesc().getLinkDescs(dstModel.getViewContext()))
                                .filter(linkDesc -> linksToCopy.contains(linkDesc.getLinkName()))
                                .forEach(linkDesc -> {
                                    final var srcDetailPanel = generateLinkPanel(srcViewModel, LinkDescs.getlLinkDesc(srcLinkDescs, linkDesc.getLinkName()), srcRow);
                                    final var dstDetailPanel = generateLinkPanel(dstModel, linkDesc, pastedMasterRows);

                                    final var trimmedPasteDesc = Strings.nullToEmpty(dstDetailPanel.getViewDesc().getPasteDesc()).trim();
                                    // Without a paste description no detail rows are copied, but
                                    // the detail panel is still attached below; that attach casts
                                    // the destination panel to SimpleViewPanel.
                                    if (!trimmedPasteDesc.isEmpty()) {
                                        final var copyDesc = new CopyDesc(dstDetailPanel.getViewContext());
                                        copyDesc.parseParams(trimmedPasteDesc);
                                        copyDesc.paste(null,
                                                IntStream.range(0, srcDetailPanel.getViewModel().getRowCount()).toArray(),
                                                srcDetailPanel.getViewDesc().getCopyDesc(), srcDetailPanel.getViewModel(), dstDetailPanel.getViewModel(), noRowSelection, accessControl, ctrl);
                                    }

                                    ((SimpleViewPanel)dstModel.getViewPanel()).addLinkedPanel(dstDetailPanel);
                                });
                    });
            // The cascade path reports no pasted row indices.
            return new int[0];
        } else {
            return dstModel.paste(srcModel, srcSelected, srcIndex, dstIndex, accessControl, mustPaste);
        }
    }

    private static ViewPanel generateLinkPanel(ViewModel masterViewModel, LinkDesc linkDesc, int[] selected) {
        try {
            // noData means no rows are loaded while the panel is generated.
            var panelGenerator = ViewPanelGenerator.generator(masterViewModel.getViewContext())
                                         .viewName(linkDesc.detailView)
                                         .masterModel(masterViewModel, linkDesc)
                                         .noData();
            linkDesc.getViewModifier().ifPresent(viewModifier -> panelGenerator.viewModifier(ViewDescModifier.of(viewModifier)));
            linkDesc.getColumnModifier().ifPresent(columnModifier -> panelGenerator.columnModifier(ColumnDescModifier.of(columnModifier)));
            var detailPanel = panelGenerator.generateViewPanel();

            // Detail rows are loaded only when master rows are given; with none, the panel stays
            // empty.
            if (selected.length > 0) {
                final var detailModel = detailPanel.getViewModel();
                detailModel.setMasterRows(selected);
                detailModel.refresh();
            }
            return detailPanel;
        } catch (IOException exc) {
            // Generation failures surface as unchecked exceptions, which stop the surrounding
            // paste loop.
            throw new IllegalStateException(exc);
        }
    }
}
