/*
 * Starts the application and carries out its menu commands. main reads the properties and
 * configures the settings, then on the Swing event thread shows the login dialog. It builds the
 * application model from the login's view context and publishes it in Global before openMainWindow
 * builds the frame, desktop, toolbar and menu. Each menu item keeps its split property entry. When
 * the item is chosen, it hands the method name and string arguments to call, which finds the
 * public method by reflection and reports any failure through Global.err.
 */
package xcnf.core.app;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.context.XAccessChooser;
import xcnf.core.diagramm.Utils;
import xcnf.core.swing.dialog.ViewNameDialog;
import xcnf.core.view.generator.ViewCache;
import xcnf.core.view.generator.ViewGeneratorException;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.swing.DesktopWorkspaceManager;
import xcnf.core.view.frame.XcnfInternalFrame;

import yaxub.app.ApplicationException;
import yaxub.build.Builder;
import yaxub.swing.widgets.Blip;

/**
 * The program's start: logs the user in and opens the main window with its desktop, toolbar and
 * menu. The menu entries come from the application properties ({@code /xcnf.properties}): the
 * property {@code menu.items} names the entries, and each entry {@code menu.<name>} is
 * {@code label|method|argument...}, a public method of this model called with its string arguments.
 */
public final class XcnfApplication extends XApplicationModel {

	/**
	 * Context of the logged-in user, taken from the login dialog; it is used for view generation,
	 * the user name in the title and error reports.
	 */
	private final ViewContext viewContext;
	/**
	 * Application number from the property app.id, passed to the login and to the password change
	 * dialog.
	 */
	private final int appId;

	private XcnfApplication(Builder builder, ViewContext viewContext, int appId) {
		setBuilder(builder);
		this.viewContext = viewContext;
		this.appId = appId;
	}

	@Override
	protected ViewContext getViewContext() {
		return viewContext;
	}

	public void changePassword() {
		XPasswordChangeDialog.showPasswordChangeDialog(appId, ViewContexts.getUserNameFor(viewContext));
	}

	/**
	 * Opens the diagram (its number in GEW_BDO) of all rows of the view in the workspace.
	 */
	public void showDiagram(String viewName, String diagramNr) throws ViewGeneratorException {
		// Generates a fresh view model for the name; when run from the menu, a
		// NumberFormatException from parseLong on a non-numeric diagramNr reaches call as the
		// cause of an InvocationTargetException and is reported there.
		ViewModel model = ViewModelGenerator.generator(viewContext).viewName(viewName).generateViewModel();
		// Passes every row index, so a model of 3 rows gives [0, 1, 2].
		Utils.buildDiagram(Long.parseLong(diagramNr), model, IntStream.range(0, model.getRowCount()).toArray(), "");
	}

	/**
	 * Reads the view descriptions anew from the metadata tables for the views opened from now on.
	 */
	public void reloadViews() {
		viewContext.getInstance(ViewCache.class).clear();
	}

	/**
	 * Asks for the name of a view and opens it.
	 */
	public void openViewByName() {
		String viewName = ViewNameDialog.open(Global.getMainFrame(), "DEMO_CUSTOMER");
		if (viewName != null) {
			// Nothing is opened on null, and blanks around the name are trimmed before the view is
			// opened.
			openXCnfViewFrame(viewName.trim());
		}
	}

	public void exit() {
		exit(Global.ExitType.NORMAL);
	}

	public static void main(String[] args) throws ApplicationException {
		Builder builder = new Builder("/xcnf.properties");
		// Boolean.parseBoolean yields false for a missing or non-"true" property, so both settings
		// are off unless set; they are configured before any window exists.
		XCNFSettingsConfigurator.configurator()
				.saveSel(Boolean.parseBoolean(builder.getProperty("settings.saveSel")))
				.crossTable(Boolean.parseBoolean(builder.getProperty("settings.crossTable")))
				.configure();
		// Parsed before the UI starts, so a missing or non-numeric app.id stops main with a
		// NumberFormatException.
		int appId = Integer.parseInt(builder.getProperty("app.id"));
		// Everything that touches Swing runs on the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			XLoginDialog login = new XLoginDialog(appId, System.getProperty("xcnf.user"), null,
					event -> System.exit(Global.ExitType.NORMAL.getStatusCode()));
			login.setLocationRelativeTo(null);
			login.setVisible(true);
			XcnfApplication app = new XcnfApplication(builder, login.getViewContext(), appId);
			// The context and the model are stored in Global before the main window is built, so
			// code that reads them from there during and after the build finds them.
			Global.setViewContext(app.viewContext);
			Global.app = app;
			try {
				app.openMainWindow();
			} catch (ApplicationException failure) {
				// A failure to build the window is reported, not rethrown, as the lambda cannot
				// throw the checked exception.
				Global.err(app.viewContext, failure);
			}
		});
	}

	private void openMainWindow() throws ApplicationException {
		JFrame frame = new JFrame(getProperty("app.title") + " - " + ViewContexts.getUserNameFor(viewContext));
		// Registered first, because other code, such as the default cursor and the view name
		// dialog, looks the main frame up through Global.
		Global.setMainFrame(frame);
		// getAppIcon must return an ImageIcon, otherwise the cast fails.
		frame.setIconImage(((ImageIcon) getAppIcon()).getImage());
		JDesktopPane desktop = new JDesktopPane();
		// Internal frames are placed on this desktop through the static setter, and the workspace
		// manager works on the same pane.
		XcnfInternalFrame.setDesktop(desktop);
		setWorkspaceManager(new DesktopWorkspaceManager(desktop));

		Blip blip = new Blip();
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(blip);
		XAccessChooser accessChooser = new XAccessChooser(viewContext);
		toolbar.add(accessChooser.getLabel());
		toolbar.add(accessChooser.getField());
		// The toolbar and blip are registered under these names in the builder, which the blip
		// task listener is given.
		builder().addWidget("toolbar", toolbar);
		builder().addWidget("blip", blip);
		Global.addGlobalListener(new BlipTaskListener(builder()));

		JMenu menu = new JMenu(getProperty("menu.title"));
		for (String item : getProperty("menu.items").split(",")) {
			// The limit -1 keeps empty trailing parts, so "Diagram|showDiagram|V1|7" gives a
			// label, a method and the arguments V1 and 7, while "Reload|reloadViews|" gives one
			// empty argument and looks up reloadViews(String); an entry needs at least a label and
			// a method.
			String[] entry = getProperty("menu." + item.trim()).split("\\|", -1);
			JMenuItem menuItem = new JMenuItem(entry[0]);
			// The entry array is captured, so the method name and arguments are read when the item
			// is chosen.
			menuItem.addActionListener(event -> call(entry[1], Arrays.copyOfRange(entry, 2, entry.length)));
			menu.add(menuItem);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);

		frame.getContentPane().add(toolbar, BorderLayout.NORTH);
		frame.getContentPane().add(desktop, BorderLayout.CENTER);
		// Closing does nothing by itself; the listener routes it through exit(), the same path as
		// the menu command.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				exit();
			}
		});
		frame.setSize(1200, 800);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private void call(String method, String[] arguments) {
		// The lookup signature has one String parameter per argument, so a menu method must be
		// public and take exactly that many Strings.
		Class<?>[] types = new Class<?>[arguments.length];
		Arrays.fill(types, String.class);
		try {
			// The cast spreads the array as the varargs of invoke instead of passing it as a
			// single argument.
			getClass().getMethod(method, types).invoke(this, (Object[]) arguments);
		} catch (InvocationTargetException failure) {
			// Reports the exception thrown inside the called method rather than the reflective
			// wrapper; this catch must come before the broader one, which covers a missing or
			// inaccessible method.
			Global.err(viewContext, method, failure.getCause());
		} catch (ReflectiveOperationException failure) {
			Global.err(viewContext, method, failure);
		}
	}

}
