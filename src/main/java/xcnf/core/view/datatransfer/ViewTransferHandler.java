/*
 * Moves view copy buffers between view panels and view tables, for clipboard paste and for drag
 * and drop. canImport accepts only the view flavor and resolves the target panel from either a
 * ViewPanel or a ViewTable. It rejects targets whose model refuses insert, and drops whose single
 * buffer came from the target panel itself. Outgoing data is built by ViewTransferable and offered
 * as copy only. Incoming data passes through importData(TransferSupport), then the superclass,
 * then importData(JComponent, Transferable), which pastes the buffer list into the resolved panel.
 */
package xcnf.core.view.datatransfer;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.ViewTable;

public final class ViewTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(ViewTransferHandler.class);

	@Override
	public boolean canImport(TransferSupport transferSupport) {
		if (!transferSupport.isDataFlavorSupported(ViewTransferable.VIEW_FLAVOR)) {
			return false;
		}
		Optional<ViewPanel> targetViewPanel = getViewPanelFrom(transferSupport.getComponent());
		if (targetViewPanel.isEmpty()) { 
			return false;
		}
		return canImportForTarget(targetViewPanel.get(), transferSupport);
	}

	/**
	 * The insert permission is checked first, so the drop data is only fetched when the target
	 * could accept it at all.
	 */
	private static boolean canImportForTarget(ViewPanel targetViewPanel, TransferSupport transferSupport) {
		ViewModel viewModel = targetViewPanel.getViewModel();
		if (!viewModel.canInsert(true)) {
			return false;
		}
		return !isDragAndDropIntoMyself(targetViewPanel, transferSupport);
	}

	/**
	 * Yields true only for a drop whose data is a list of exactly one copy buffer whose source
	 * equals the target panel's Source. A keyboard or menu paste into the same panel is therefore
	 * still allowed.
	 */
	private static boolean isDragAndDropIntoMyself(ViewPanel targetViewPanel, TransferSupport transferSupport) {
		if (!transferSupport.isDrop()) {
			return false;
		}
		Transferable transferable = transferSupport.getTransferable();
		try {
			Object transferData = transferable.getTransferData(ViewTransferable.VIEW_FLAVOR);
			if (!(transferData instanceof List<?>)) {
				return false;
			}
			@SuppressWarnings("unchecked")
			List<CopyBuffer> transferCopyBuffers = (List<CopyBuffer>) transferData;
			// Lists of zero or several buffers count as not-self, so a drag that has several
			// sources can land on one of them.
			if (transferCopyBuffers.size() != 1) { // make simple, no mixed sources...
				return false;
			}
			Object source = transferCopyBuffers.get(0).getSource(); // assume not mixed:
			if (!SimpleViewPanel.Source.of(targetViewPanel).equals(source)) {
				return false;
			}
			logger.trace("DND into self");
			return true;
		} catch (UnsupportedFlavorException | IOException masked) {
			Loggers.logMaskedThrowable(logger, masked);
			return false;
		}
	}

	@Override
	protected Transferable createTransferable(JComponent component) {
		return ViewTransferable.createTransferable(component);
	}

	/**
	 * Called for DnD
	 */
	@Override
	public int getSourceActions(JComponent component) {
		// Only COPY is offered, so a drag never moves rows out of the source panel.
		return COPY;
	}

	@Override
	public boolean importData(TransferSupport transferSupport) {
		// A non-drop paste runs canImport here. Drops skip the re-check, since Swing already
		// evaluated canImport during the drag.
		if (transferSupport.isDrop() || canImport(transferSupport)) {
			return super.importData(transferSupport);
		}
		return false;
	}

	@Override
	public boolean importData(JComponent comp, Transferable transferable) {
		logger.trace("About to import data...");
		// The target is resolved again from the component. Data that is not a list is rejected
		// without a log entry.
		Optional<ViewPanel> targetViewPanel = getViewPanelFrom(comp);
		if (targetViewPanel.isEmpty()) {
			logger.trace("No data imported");
			return false;
		}
		try {
			Object value = transferable.getTransferData(ViewTransferable.VIEW_FLAVOR);
			if (!(value instanceof List<?>)) { 
				return false;
			}
			@SuppressWarnings("unchecked")
			List<CopyBuffer> copyBuffers = (List<CopyBuffer>) value;
			targetViewPanel.get().doPaste(copyBuffers, false, false);
			logger.trace("Data imported {}", copyBuffers);
			return true;
		} catch (UnsupportedFlavorException | IOException masked) {
			Loggers.logIgnoredThrowable(logger, masked);
			return false;
		}
	}

	/**
	 * A table maps to the panel that owns it. A null component falls into the null case and yields
	 * empty instead of throwing.
	 */
	private static Optional<ViewPanel> getViewPanelFrom(Component comp) {
		return switch (comp) {
		case ViewPanel viewPanel -> Optional.of(viewPanel);
		case ViewTable viewTable -> Optional.of(viewTable.getViewPanel());
		case null, default -> Optional.empty();
		};
	}

}
