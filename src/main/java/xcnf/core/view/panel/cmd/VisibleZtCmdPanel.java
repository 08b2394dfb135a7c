/*
 * Opens another view named in the selected row's `VIEW_NAME` column, either through an open button
 * or by double-clicking. The same row can supply optional `VIEW_MODIFIER`, `COLUMN_MODIFIER` and
 * `WHERE_TERM` values, which configure a `ViewFrameGenerator` before the frame is generated and
 * shown.
 */
package xcnf.core.view.panel.cmd;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Labels;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Loggers;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * CmdPanel zum Öffnen der in der ausgewählten Zeile genannten View.
 * 
 */
public final class VisibleZtCmdPanel extends AbstractCmdPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(VisibleZtCmdPanel.class);

	/**
	 * Erzeugt ein neues Objekt.
	 * 
	 * @param viewPanel
	 *            das view panel
	 */
	@ConfigurableConstructor
	public VisibleZtCmdPanel(@ConfigurableParameter(
		type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewPanel viewPanel)
	{
		super(viewPanel);
	}

	/**
	 * Initialisiert die Komponente.
	 */
	@Override
	public void init() {
		Action openAction = new AbstractAction(Labels.openLabel()) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				open();
			}

		};
		// The open action is registered with the panel's action handler, so the handler controls
		// when it is enabled, and the button shares the same action.
		getViewPanel().getActionHandler().add(openAction, 4);
		JPanel panel = new JPanel();
		panel.add(new XJButton(openAction));
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * Doppelclick.
	 */
	@Override
	public void doubleClick() {
		open();
	}

	/**
	 * Öffnet.
	 */
	void open() {
		ViewModel model = getViewPanel().getViewModel();
		int row = ViewPanels.selectedModelRowOf(getViewPanel());
		String viewName = ViewModels.getValueAt(model, row, "VIEW_NAME", String.class);
		// A row without a view name opens nothing.
		if (viewName == null) {
			return;
		}
		ViewFrame frame = null;
		try {
			frame = generateViewFrameFor(viewName, model, row);
		} catch (NoSuchElementException ex) {
			Loggers.logMaskedThrowable(logger, ex);
			JOptionPane.showMessageDialog(
				this,
				viewName,
				"View ist nicht (mehr) vorhanden!",
				JOptionPane.WARNING_MESSAGE);
		}
		if (frame != null) {
			frame.setVisible(true);
		}
	}

	private ViewFrame generateViewFrameFor(final String viewName, final ViewModel model, final int row) {
		// The optional columns are read quietly, and each null value leaves its generator setting
		// unset.
		String viewModifier = ViewModels.getValueAtQuietly(model, row, "VIEW_MODIFIER", String.class);
		String columnModifier = ViewModels.getValueAtQuietly(model, row, "COLUMN_MODIFIER", String.class);
		String whereTerm = ViewModels.getValueAtQuietly(model, row, "WHERE_TERM", String.class);
		var generator = ViewFrameGenerator.generator(getViewContext()).viewName(viewName);
		if (viewModifier != null) {
			generator.viewModifier(ViewDescModifier.of(getViewContext(), viewModifier));
		}
		if (columnModifier != null) {
			generator.columnModifier(ColumnDescModifier.of(columnModifier));
		}
		if (whereTerm != null) {
			generator.where(whereTerm);
		}
		return generator.generateViewFrame();
	}

}
