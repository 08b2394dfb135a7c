package xcnf.core.view.frame;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.ColumnDescDateGroup;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;

/**
 * A {@link XcnfInternalFrame} holding a {@link ViewPanel}.
 */
public class ViewFrame extends XcnfInternalFrame {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ViewFrame.class);

	/**
	 * Maps a frame id to every open frame registered under it, in registration order; frames are
	 * added when opened and removed on close, and an id's entry is dropped once its list is empty.
	 */
	private static final Map<String, List<ViewFrame>> VIEW_FRAME_ID_TO_VIEW_INSTANCES = new ConcurrentHashMap<>();

	private final ViewContext viewContext;
	private String viewFrameId;
	private ViewPanel viewPanel;

	/**
	 * Create frame without view panel and with icon from parent frame.
	 * 
	 * @param viewContext
	 *            the view context, must not be null.
	 * @param viewFrameId
	 *            the id of this frame, must not be null.
	 */
	public ViewFrame(ViewContext viewContext, String viewFrameId) {
		super("", true, true, true, true);
		this.viewContext = Objects.requireNonNull(viewContext, "ViewContext must not be null");
		this.viewFrameId = Objects.requireNonNull(viewFrameId, "viewFrameId must not be null");
		// Without a desktop there is no window ancestor to take an icon from, so the frame keeps
		// the default icon.
		if (desktop == null) {
			return;
		}
		Container container = desktop.getParent();
		Image image = null;
		// Walks up from the desktop to the first enclosing JFrame and reuses its icon image; a
		// null icon image leaves the default icon.
		while (container != null) {
			if (container instanceof JFrame) {
				JFrame j = (JFrame) container;
				image = j.getIconImage();
				break;
			}
			container = container.getParent();
		}
		if (image != null) {
			setFrameIcon(new ImageIcon(image));
		}
	}

	public final void setFrameIcon(Icon icon) {
		super.setFrameIcon(icon);
	}

	public final ViewContext getViewContext() {
		return viewContext;
	}

	public void setVisible(boolean visible) {
		// With selectFirst set and data present, the select dialog is shown in place of this
		// frame, so the frame itself stays hidden.
		if (visible && viewPanel != null && viewPanel.getViewDesc().isSelectFirst()
				&& !viewPanel.getViewDesc().isNoData()) {
			// selectFirst => Show select dialog instead of the frame.
			viewPanel.showSelectDialog();
		} else {
			super.setVisible(visible);
		}
	}

	/**
	 * Sets the id of this frame. A registration under the old id is moved to
	 * the new id.
	 */
	@Deprecated(forRemoval = true)
	public final void setId(String id) {
		if (Objects.equals(viewFrameId, id)) {
			return;
		}
		if (viewFrameId != null) {
			// Ensure that if viewFrame was registered with same id, we deregister it and
			// register it with new id.
			List<ViewFrame> viewFrames = VIEW_FRAME_ID_TO_VIEW_INSTANCES.get(viewFrameId);
			// Only a frame already registered under the old id is re-registered; an unopened frame
			// just takes the new id and registers on open.
			if (viewFrames != null && viewFrames.remove(this)) {
				if (viewFrames.isEmpty()) {
					VIEW_FRAME_ID_TO_VIEW_INSTANCES.remove(viewFrameId);
				}
				registerViewFrame(id);
			}
		}
		viewFrameId = id;
	}

	public final String getId() {
		return viewFrameId;
	}

	/**
	 * Returns last {@link ViewFrame} which was registered with the given id.
	 */
	public static ViewFrame getViewFrame(String viewFrameId) {
		List<ViewFrame> viewFrames = VIEW_FRAME_ID_TO_VIEW_INSTANCES.get(viewFrameId);
		// The last element is the most recent registration, so a later frame with the same id
		// shadows earlier ones.
		return viewFrames == null || viewFrames.isEmpty() ? null : viewFrames.get(viewFrames.size() - 1);
	}

	public final void setViewPanel(ViewPanel viewPanel) {
		this.viewPanel = Objects.requireNonNull(viewPanel);
		this.viewPanel.setParentFrame(this);
	}

	public final ViewPanel getViewPanel() {
		return viewPanel;
	}

	private void registerViewFrame(String viewFrameId) {
		if (viewFrameId == null) {
			logger.warn("ViewFrame {} with null id encountered.", this);
			return;
		}
		// The list is a plain ArrayList, so only the map itself is concurrent; adds and removes on
		// a list are not synchronized.
		List<ViewFrame> viewFrameInstancesForId = VIEW_FRAME_ID_TO_VIEW_INSTANCES.computeIfAbsent(viewFrameId,
				vfId -> new ArrayList<>());
		viewFrameInstancesForId.add(this);
	}

	private void deregisterViewFrame(String viewFrameId) {
		if (viewFrameId == null) {
			return;
		}
		List<ViewFrame> viewFrameInstancesForId = VIEW_FRAME_ID_TO_VIEW_INSTANCES.get(viewFrameId);
		if (viewFrameInstancesForId != null) {
			boolean remove = viewFrameInstancesForId.remove(this);
			if (remove && viewFrameInstancesForId.isEmpty()) {
				VIEW_FRAME_ID_TO_VIEW_INSTANCES.remove(viewFrameId);
			}
		}
	}

	public void close() {
		try {
			// Deregistering first keeps getViewFrame and getAll from returning a frame that is
			// being closed, even if a later step throws.
			deregisterViewFrame(viewFrameId);
			if (viewPanel != null) {
				// The model is taken before the panel is closed and nulled, because it can no
				// longer be reached through the panel afterwards.
				ViewModel viewModel = viewPanel.getViewModel();
				viewPanel.close();
				// Clearing is deferred so listeners still handling the current event see intact
				// model data.
				SwingUtilities.invokeLater(() -> {
					// Delete model data after the current event.
					if (viewModel instanceof SimpleViewModel) {
						((SimpleViewModel) viewModel).destroy();
					} else {
						viewModel.removeAllListeners();
						viewModel.clear();
					}
				});
			}
		} finally {
			// The superclass close runs even if closing the panel fails, so the frame is always
			// disposed and removed from the desktop.
			super.close();
		}
		// Nulled only after the closed event, so the frame listener still reaches the panel.
		viewPanel = null;
		// Runs only when the steps above did not throw; an exception from them skips this call and
		// the debug log.
		ColumnDescDateGroup.closeViewFrame(viewFrameId);
		logger.debug("Closed view frame: {}.", this);
	}

	/**
	 * Adds the frame listeners, optionally initializes the view panel, places it
	 * in the content pane and packs this frame.
	 */
	public void init(boolean initPanel) {
		// These replace the default listeners, which this constructor path never adds, so closing
		// also runs the view-specific veto and cleanup.
		addInternalFrameListener(new ViewFrameListener());
		addVetoableChangeListener(new ViewFrameChangeListener());
		if (viewPanel != null) {
			if (initPanel) {
				viewPanel.init();
			}
			// The panel is positioned before it goes into the content pane and the frame is packed
			// around it.
			viewPanel.setPosition();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(viewPanel.getComponent(), BorderLayout.CENTER);
		}
		pack();
	}

	@Override
	protected void makeVisible(boolean visible) {
		super.makeVisible(visible);
		if (!visible || viewPanel == null) {
			return;
		}
		// Focus goes to the table, if the panel has one, so keyboard input reaches it right after
		// the frame is shown.
		viewPanel.getOptionalJTable().ifPresent(t -> {
			t.requestFocus();
		});
	}

	public static List<ViewFrame> getAll() {
		ImmutableList.Builder<ViewFrame> builder = ImmutableList.builder();
		for (List<ViewFrame> viewFramesById : VIEW_FRAME_ID_TO_VIEW_INSTANCES.values()) {
			builder.addAll(viewFramesById);
		}
		return builder.build();
	}

	/**
	 * @return The class name and id of this frame.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", viewFrameId).toString();
	}

	private class ViewFrameChangeListener extends InternalFrameChangeListener {

		@Override
		protected boolean vetoOnClose() {
			// Vetoes the close when an edit cannot be stopped or when the save check on close
			// returns true.
			return viewPanel != null && (!viewPanel.stopEditing() || viewPanel.checkForSaveOnClose());
		}

	}

	private class ViewFrameListener extends InternalFrameListener {

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Registration happens on open, not at construction, so only frames that have been
			// opened are counted by getViewFrame and getAll.
			registerViewFrame(viewFrameId);
			if (viewPanel != null) {
				viewPanel.start();
			}
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			super.internalFrameClosed(e);
			if (viewPanel == null) {
				return;
			}
			// Select the frame of the master panel, if any.
			ViewPanel master = viewPanel.getMaster();
			if (master != null) {
				JInternalFrame internalFrame = master.getParentFrame();
				if (internalFrame != null) {
					try {
						internalFrame.setSelected(true);
					} catch (PropertyVetoException pves) {
						Loggers.logIgnoredThrowable(logger, pves);
					}
					return;
				}
			}
			AbstractCmdPanel cmd = viewPanel.getCmdPanel();
			if (cmd != null) {
				cmd.frameClosed();
			}
		}

	}

}
