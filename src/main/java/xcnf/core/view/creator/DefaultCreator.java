/*
 * Chooses the creator for a view and supplies the default way of creating a new row. getCreator
 * reads the creator parameter from the xcnf_view table and hands it to makeCreator, which first
 * tries the configurable-type mechanism and otherwise instantiates a class by name and passes it
 * the rest of the string. The default creator either opens a new view frame without data and
 * inserts an empty row there (openAndCreate), or inserts an empty row into an existing panel
 * (create). myExtern records which of these two paths ran last, and subclasses read it through
 * isExtern.
 */
package xcnf.core.view.creator;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.configurable.ConfigTypeCreator;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.ColumnDescModifiers;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.modifier.ViewDescModifiers;
import xcnf.core.view.panel.ViewPanel;

public class DefaultCreator implements Creator {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCreator.class);

	protected boolean myExtern;

	public static Creator getCreator(final ViewContext ctx, final String viewName) {
		String creator;
		try {
			creator = SqlExecutor.selectOptionalValue(ctx, "select creator from xcnf_view where view_name=?", String.class, viewName).orElse(null);
		} catch (SQLException ignored) {
			Loggers.logIgnoredThrowable(LOGGER, ignored);
			creator = null;
		}
		return creator == null ? new DefaultCreator() : makeCreator(ctx, creator);
	}

	public static Creator makeCreator(final ViewContext ctx, final String params) {
		Optional<Creator> optionalConfiguredCreator = ConfigTypes.initFrom(new ConfigTypeCreator(), ctx, params);
		if (optionalConfiguredCreator.isPresent()) {
			return optionalConfiguredCreator.get();
		}

		String paramString = params;
		String className = paramString;
		String cParams = null;
		try {
			// For "a.b.MyCreator dlgView" the class name is a.b.MyCreator and cParams is
			// "dlgView"; with no whitespace the whole string is the class name and parseParams
			// receives null.
			int pos = Utilities.getWhiteSpace(paramString, 0);
			if (pos != -1) {
				className = paramString.substring(0, pos);
				cParams = paramString.substring(pos + 1).trim();
			}
			Creator creator = ViewContexts.newInstanceOf(ctx, className, Creator.class);
			creator.parseParams(cParams);
			return creator;
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
			// Reflection failures are rethrown unchecked with the class name in the message.
			throw new IllegalArgumentException("can't find class '" + className + "'", failure);
		}
	}

	@Override
	public void parseParams(final String params) {
		// Is a default implementation.
	}

	@Override
	public void openAndCreate(final ViewContext viewContext, final String viewName, final ViewDescModifier viewModifier, final Icon icon) throws CreatorException {
		// When insertion is not allowed a warning dialog has already been shown, and no frame is
		// created.
		if (isInsertDenied(viewContext, viewName)) {
			return;
		}

		// Create and insert an empty datum and display the frame immediately.
		myExtern = true;
		try {
			ViewFrame viewFrame = makeFrame(viewContext, viewName, viewModifier, icon);
			viewFrame.getViewPanel().doInsert();
			viewFrame.setVisible(true);
		} catch (PropertyVetoException exc) {
			throw new CreatorException(exc);
		}
	}

	protected static boolean isInsertDenied(final ViewContext viewContext, final String viewName) {
		boolean insertDenied = !ViewContexts.isInsertAllowed(viewContext, viewName);
		if (insertDenied) {
			JOptionPane.showMessageDialog(null, "Keine Berechtigung zum Einfügen!", "Unerlaubter Zugriff", JOptionPane.WARNING_MESSAGE);
		}
		return insertDenied;
	}

	protected ViewFrame makeFrame(final ViewContext context, final String viewName, final ViewDescModifier viewModifier, final Icon icon) throws PropertyVetoException {
		// The frame is generated without loading data, with this object as its creator, and with
		// first-row selection and per-column selection switched off.
		ViewFrameGenerator vfg = ViewFrameGenerator.generator(context).viewName(viewName).noData();
		if (viewModifier != null) {
			vfg.viewModifier(viewModifier);
		}
		vfg.creator(this);
		vfg.viewModifier(ViewDescModifiers.disableSelectFirst());
		vfg.columnModifier(ColumnDescModifiers.disableAllSelectEnabled());
		ViewFrame viewFrame = vfg.generateViewFrame();
		if (icon != null) {
			viewFrame.setFrameIcon(icon);
			// setIcon(false) keeps the frame de-iconified after the icon is set; it can raise the
			// PropertyVetoException declared here.
			viewFrame.setIcon(false);
		}
		return viewFrame;
	}

	@Override
	public void create(final ViewPanel panel) {
		// Marks the in-panel path, as opposed to openAndCreate.
		myExtern = false;

		// Insert an empty datum.
		panel.doInsert();
	}

	protected boolean isExtern() {
		return myExtern;
	}

	@Override
	public boolean mayIgnore() {
		return true;
	}
}
