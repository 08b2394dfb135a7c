/*
 * Provides the shared desktop-application behaviour that subclasses build on. Subclasses supply
 * the view context, and the methods here use it together with the inherited builder to open view
 * dialogs, internal view frames and panels, insert new rows, run named methods in the background
 * and import or export exchanges. Modifier names arrive as strings and become modifier objects,
 * either by instantiating a class of that name or, when that fails, through the type's own
 * factory. Those objects then flow into the frame generator. The application icon is loaded lazily
 * and serves as the fallback for frames opened without an icon of their own, and a nested listener
 * counts running tasks to drive a busy indicator.
 */
package xcnf.core.app;

import com.google.common.base.Strings;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.HeadlessException;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.GlobalEvent;
import xcnf.core.GlobalListener;
import xcnf.core.UserErrorException;
import xcnf.core.awt.Cursors;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.swing.DesktopWorkspaceManager;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.util.Lambdas;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.creator.DefaultCreator;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.export.ExchangeExport;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.importer.ExchangeImport;
import xcnf.core.view.link.LinkDescModifier;
import xcnf.core.view.panel.ViewPanel;

import yaxub.app.ApplicationException;
import yaxub.app.ApplicationModel;
import yaxub.build.Builder;
import yaxub.swing.widgets.Blip;

/**
 * Template implementation of an application model.
 */
public abstract class XApplicationModel extends ApplicationModel {

    private static final Logger logger = LoggerFactory.getLogger(XApplicationModel.class);

    /**
     * Title of the warning dialog shown when a user lacks the right to insert into a view.
     */
    private static final String ACCESS_DENIED = "Unerlaubter Zugriff";

    private static final String INSERT_DENIED = "Keine Berechtigung zum Einfügen!";

    /**
     * Builder property key; its value, not the key itself, names the image used as the application
     * icon.
     */
    private static final String APP_ICON_PROPERTY = "app.icon";

    /**
     * Message of the IllegalArgumentException that wraps failures while inserting a row or opening
     * a creator.
     */
    private static final String ERROR_MSG_VIEW_ROW = "Failed to open view row.";

    /**
     * Defines pdf file type ending.
     */
    protected static final String PDF_SUFFIX = ".pdf";

    /**
     * Cached application icon. It stays null until a load succeeds, so a failed load is retried on
     * the next getAppIcon call.
     */
    private Icon appIcon;

    /**
     * Stays null until a subclass calls setWorkspaceManager; nothing in this class reads it
     * besides the getter.
     */
    private DesktopWorkspaceManager workspaceManager;

    /**
     * Method to retrieve view context.
     *
     * @return view context.
     */
    protected abstract ViewContext getViewContext();

    /**
     * Loads the icon through createImageIcon on first use. If loading throws, the failure is only
     * logged and null is returned, so callers must cope with a null icon.
     */
    public final Icon getAppIcon() {
        if (null == appIcon) {
            try {
                appIcon = createImageIcon(APP_ICON_PROPERTY);
            } catch (ApplicationException ignored) {
                Loggers.logIgnoredThrowable(logger, ignored);

            }
        }
        return appIcon;
    }

    /**
     * The finally block guarantees that the process exits even if destroying the view context
     * throws. Because System.exit does not return, such a destroy exception never reaches the
     * caller.
     */
    protected void exit(Global.ExitType code) {
        try {
            if (null != getViewContext()) {
                getViewContext().destroy();
            }
        } finally {
            System.exit(code.getStatusCode());
        }
    }

    protected final void setWorkspaceManager(DesktopWorkspaceManager workspaceManager) {
        this.workspaceManager = workspaceManager;
    }

    public final DesktopWorkspaceManager getWorkspaceManager() {
        return workspaceManager;
    }

    public final String getProperty(String name) throws ApplicationException {
        return builder().getProperty(name);
    }

    /**
     * Resolves an image in two steps: the argument is a property key, its value is passed to the
     * builder's image loader, and the result is cast to Icon. For example,
     * createImageIcon("app.icon") loads the image named under that property.
     */
    public final Icon createImageIcon(String property) throws ApplicationException {
        return (Icon) builder().getImageIcon(getProperty(property));
    }

    /**
     * URI.create throws an unchecked IllegalArgumentException for a malformed string; that
     * exception is not wrapped, only the IOException from the browser call is.
     */
    public static void browse(String url) throws ApplicationException {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (IOException failure) {
            throw new ApplicationException(failure);
        }
    }

    public void openXCnfViewDialog(String viewName) {
        ViewDialogGenerator generator = ViewDialogGenerator.generator(getViewContext()).viewName(viewName);
        ViewDialog dialog = generator.makeViewDialog(Global.getMainFrame());
        Utilities.centerDialogToReference(dialog, Global.getMainFrame());
        // dispose follows setVisible directly, so the dialog's resources are released as soon as
        // setVisible returns.
        dialog.setVisible(true);
        dialog.dispose();
    }

    public void openXCnfViewFrame(String viewName) {
        openXCnfViewFrame(viewName, null);
    }

    public void openXCnfViewFrame(String viewName, String iconName) {
        openXCnfViewFrame(viewName, iconName, (ViewDescModifier) null);
    }

    public void openXCnfViewFrame(String viewName, String iconName, String viewDescMofifier) {
        openXCnfViewFrame(viewName, iconName, viewDescMofifier, (String) null);
    }

    public void openXCnfViewFrame(String viewName, String iconName, String viewDescModifier, String columnDescModifier) {
        openXCnfViewFrame(viewName, iconName, viewDescModifier, columnDescModifier, (String) null);
    }

    /**
     * All string-based overloads end here, with nulls for the missing arguments. Each string is
     * converted to a modifier object and handed to the object-based overload, and the resulting
     * frame is discarded.
     */
    public void openXCnfViewFrame(String viewName, String iconName, String viewDescModifier, String columnDescModifier, String linkDescModifier) {
        openXCnfViewFrame(viewName, iconName, buildViewDescModifier(viewDescModifier), buildColumnDescModifier(columnDescModifier),
                buildLinkDescModifier(linkDescModifier));
    }

    /**
     * A null or empty name yields no modifier. Otherwise the name is first treated as a class
     * resolved through the view context. If instantiation fails, the failure is logged and the raw
     * string goes to ViewDescModifier.of, so one argument can name either a class or a description
     * the factory understands.
     */
    private ViewDescModifier buildViewDescModifier(String viewDescMofifier) {
        if (Strings.isNullOrEmpty(viewDescMofifier)) {
            return null;
        }
        try {
            return ViewContexts.newInstanceOf(getViewContext(), viewDescMofifier, ViewDescModifier.class);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
            Loggers.logMaskedThrowable(logger, failure);
            return ViewDescModifier.of(viewDescMofifier);
        }
    }

    /**
     * Same conversion as buildViewDescModifier, for column modifiers.
     */
    private ColumnDescModifier buildColumnDescModifier(String columnDescMofifier) {
        if (Strings.isNullOrEmpty(columnDescMofifier)) {
            return null;
        }
        try {
            return ViewContexts.newInstanceOf(getViewContext(), columnDescMofifier, ColumnDescModifier.class);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
            Loggers.logMaskedThrowable(logger, failure);
            return ColumnDescModifier.of(columnDescMofifier);
        }
    }

    /**
     * Same conversion as buildViewDescModifier, for link modifiers.
     */
    private LinkDescModifier buildLinkDescModifier(String linkDescMofifier) {
        if (Strings.isNullOrEmpty(linkDescMofifier)) {
            return null;
        }
        try {
            return ViewContexts.newInstanceOf(getViewContext(), linkDescMofifier, LinkDescModifier.class);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
            Loggers.logMaskedThrowable(logger, failure);
            return LinkDescModifier.of(linkDescMofifier);
        }
    }

    /**
     * Calls a method on the runtime class by name through reflection, inside a cancellable
     * background worker. getMethod is called without parameter types, so only public methods
     * taking no arguments can be found. A cancellation is logged and ignored, while any failure
     * arriving as ExecutionException is reported to the user through Global.err.
     */
    public void doInBackgroundCancellableTask(String methodName) {
        try {
            // The reflective call throws checked exceptions; the wrapper lets the lambda pass them
            // on to the worker.
            SwingWorkers.doInBackgroundCancellable(Lambdas.rethrowFunction((c) -> {
                getClass().getMethod(methodName).invoke(this);
                return null;
            }));
        } catch (CancellationException exc) {
            Loggers.logIgnoredThrowable(logger, exc);
        } catch (ExecutionException exc) {
            Global.err(getViewContext(), "Aufruf fehlgeschlagen", exc);
        }
    }

    public JInternalFrame openXCnfViewFrame(String viewName, String iconName, ViewDescModifier viewDescModifier) {
        return openXCnfViewFrame(viewName, iconName, viewDescModifier, null);
    }

    public JInternalFrame openXCnfViewFrame(
            String viewName, String iconName, ViewDescModifier viewDescModifier, ColumnDescModifier columnDescModifier) {
        return openXCnfViewFrame(viewName, iconName, viewDescModifier, columnDescModifier, null);
    }

    public JInternalFrame openXCnfViewFrame(
            String viewName, String iconName, ViewDescModifier viewDescModifier,
            ColumnDescModifier columnDescModifier, LinkDescModifier linkDescModifier) {
        // The makeIfExists flag is taken from isControlDown(), so the Control key state at call
        // time decides it.
        return openXCnfViewFrame(viewName, iconName, viewDescModifier, columnDescModifier, linkDescModifier, isControlDown());
    }

    /**
     * Shows a wait cursor on the toolbar while the frame generator finds or builds the frame, then
     * restores the default cursor in finally. Builder and toolbar are kept in locals so that the
     * restore reaches the same widget. Builder and veto failures are rethrown as
     * IllegalStateException, and a null frame from the generator is returned as null.
     */
    public JInternalFrame openXCnfViewFrame(
            String viewName, String iconName,
            ViewDescModifier viewDescModifier, ColumnDescModifier columnDescModifier, LinkDescModifier linkDescModifier,
            boolean makeIfExists) {
        JInternalFrame iframe = null;
        Builder builder = null;
        JToolBar toolbar = null;
        try {
            builder = builder();
            if (builder != null) {
                toolbar = (JToolBar) builder.widgetAt("toolbar");
                Cursors.setCursor(Cursor.WAIT_CURSOR, toolbar, true);
            }

            ViewFrameGenerator generator = ViewFrameGenerator.generator(getViewContext());
            generator.viewName(viewName);
            generator.viewModifier(viewDescModifier);
            generator.columnModifier(columnDescModifier);
            generator.linkModifier(linkDescModifier);
            String parentId = null;
            // A parent id exists only when a view modifier is given. It is the view name
            // concatenated with the modifier's string form, so the same view opened with another
            // modifier gets a different id.
            if (viewDescModifier != null) {
                parentId = viewName + viewDescModifier;
            }
            iframe = generator.findMakeViewFrame(parentId, makeIfExists);
            if (iframe != null) {
                // iconName is a property key like APP_ICON_PROPERTY, resolved through
                // createImageIcon; a null or empty key falls back to the application icon.
                iframe.setFrameIcon(iconName != null && !iconName.isEmpty() ? createImageIcon(iconName) : getAppIcon());
                // setIcon(false) restores the frame if it is minimised; it can be vetoed, which
                // throws PropertyVetoException.
                iframe.setIcon(false);
                iframe.setVisible(true);
            }
        } catch (ApplicationException | PropertyVetoException failure) {
            throw new IllegalStateException("Failed to open view.", failure);
        } finally {
            if (builder != null) {
                Cursors.setCursor(Cursor.DEFAULT_CURSOR, toolbar, false);
            }
        }

        return iframe;

    }

    /**
     * Public entry taking the modifier as a string; it is converted exactly as for the frame
     * overloads.
     */
    public void insertAndOpenXCnfViewFrameRow(String viewName, String iconName, String viewDescModifier) {
        insertAndOpenXCnfViewFrameRow(viewName, iconName, buildViewDescModifier(viewDescModifier));
    }

    /**
     * Builds the frame without loading data, checks the insert right, then starts an insert on its
     * panel. The frame is shown only if the view model holds at least one row afterwards;
     * otherwise it is closed, so no empty frame remains. A missing right only shows a warning
     * dialog and returns.
     */
    private void insertAndOpenXCnfViewFrameRow(String viewName, String iconName, ViewDescModifier viewDescModifier) {
        try {
            // true means delayLoadData, which makes the generator call noData, so no existing rows
            // are loaded before the insert.
            ViewFrame viewFrame = createViewFrame(viewName, viewDescModifier, true);
            if (viewFrame == null) {
                return;
            }
            ViewDesc viewDesc = viewFrame.getViewPanel().getViewDesc();
            if (!viewDesc.hasInsertRight()) {
                JOptionPane.showMessageDialog(null, INSERT_DENIED, ACCESS_DENIED, JOptionPane.WARNING_MESSAGE);
                return;
            }
            Icon icon = (iconName != null && !iconName.isEmpty() ? createImageIcon(iconName) : getAppIcon());
            viewFrame.setFrameIcon(icon);
            viewFrame.getViewPanel().doInsert();
            if (viewFrame.getViewPanel().getViewModel().getRowCount() > 0) {
                viewFrame.setIcon(false);
                viewFrame.setVisible(true);
            } else {
                viewFrame.close();
            }
        } catch (ApplicationException | HeadlessException | PropertyVetoException failure) {
            // Failures here become IllegalArgumentException, unlike openXCnfViewFrame, which
            // raises IllegalStateException.
            throw new IllegalArgumentException(ERROR_MSG_VIEW_ROW, failure);
        }
    }

    public void createAndOpenXcnfObject(String viewName) {
        // Looks up the creator registered for the view, whereas createOpenWithCreator(String,
        // String) builds one from a parameter string.
        Creator creator = DefaultCreator.getCreator(getViewContext(), viewName);
        createOpenWithCreator(creator, viewName);
    }

    public final void createOpenWithCreator(String viewName, String creatorParams) {
        Creator creator = DefaultCreator.makeCreator(getViewContext(), creatorParams);
        createOpenWithCreator(creator, viewName);
    }

    /**
     * Insert permission is checked through the view context before the creator runs. A denial
     * shows a warning and returns normally rather than throwing. The creator always receives the
     * application icon and null as its third argument.
     */
    private void createOpenWithCreator(Creator creator, String viewName) {
        try {
            if (!ViewContexts.isInsertAllowed(getViewContext(), viewName)) {
                JOptionPane.showMessageDialog(null, INSERT_DENIED, ACCESS_DENIED, JOptionPane.WARNING_MESSAGE);
                return;
            }
            Icon icon = getAppIcon();
            creator.openAndCreate(getViewContext(), viewName, null, icon);
        } catch (Creator.CreatorException failure) {
            throw new IllegalArgumentException(ERROR_MSG_VIEW_ROW, failure);
        }
    }

    /**
     * Shorthand with no where clause, escape 0 and no replacements, so only the name, the modifier
     * and the delay flag reach the generator.
     */
    private ViewFrame createViewFrame(String viewName, ViewDescModifier viewDescModifier, boolean delayLoadData) {
        return createViewFrame(viewName, viewDescModifier, null, (char) 0, null, delayLoadData);
    }

    /**
     * Each optional setting reaches the generator only when supplied. The where clause is applied
     * only if it is non-null, query resolution runs only with a non-zero escape character and a
     * replacement array, and noData is called only when loading is delayed.
     */
    private ViewFrame createViewFrame(
            String viewName, ViewDescModifier viewDescModifier, String whereClause, char escape, String[] replace,
            boolean delayLoadData) {
        ViewFrameGenerator generator = ViewFrameGenerator.generator(getViewContext());
        generator.viewName(viewName);
        generator.viewModifier(viewDescModifier);
        if (null != whereClause) {
            generator.where(whereClause);
        }
        if (escape != 0 && null != replace) {
            generator.resolveQuery(escape, replace);
        }
        if (delayLoadData) {
            generator.noData();
        }
        return generator.generateViewFrame();
    }

    public final ViewPanel createViewPanel(String viewName, ViewDescModifier viewDescModifier, boolean delayLoadData) {
        return createViewPanel(viewName, viewDescModifier, null, (char) 0, null, delayLoadData);
    }

    private ViewPanel createViewPanel(
            String viewName, ViewDescModifier viewDescModifier, String whereClause, char escape, String[] replace,
            boolean delayLoadData) {
        ViewPanelGenerator<?> generator = ViewPanelGenerator.generator(getViewContext());
        generator.viewName(viewName);
        generator.viewModifier(viewDescModifier);
        if (null != whereClause) {
            generator.where(whereClause);
        }
        if (escape != 0 && null != replace) {
            generator.resolveQuery(escape, replace);
        }
        // Unlike createViewFrame, noData is always called, with the flag passed through.
        generator.noData(delayLoadData);
        return generator.generateViewPanel();
    }

    /**
     * Creates the panel without data, so nothing is queried before the import. It stops silently
     * when ViewPanelGenerator.checkForOpen rejects the panel.
     */
    public final void doClickImportOnViewPanel(String viewName) {
        ViewPanel viewPanel = this.createViewPanel(viewName, null, true);
        if (!ViewPanelGenerator.checkForOpen(viewPanel)) {
            return;
        }
        viewPanel.doImport(false);
    }

    /**
     * Exports the views of the exchange (XCNF_EXCHANGE) into a folder the user chooses.
     */
    public void exportExchange(String exchangeName) throws IOException, UserErrorException {
        new ExchangeExport(getViewContext(), exchangeName, Global.getMainFrame()).doExport();
    }

    /**
     * Imports the files of the exchange from a folder the user chooses, each view after its compare dialog.
     */
    public void importExchange(String exchangeName) throws Exception {
        new ExchangeImport(getViewContext(), exchangeName, Global.getMainFrame()).doImport();
    }

    /**
     * Type to listen on global task events. This type starts a blip while tasks are running to indicate that work is
     * done. The global blip is linked to the widget 'blip'.
     */
    public static final class BlipTaskListener implements GlobalListener {
        /**
         * May be null, for example when the builder has no widget named blip; every use checks for
         * that.
         */
        private final Blip blip;

        /**
         * Number of tasks started but not yet finished.
         */
        private int started;

        public BlipTaskListener(Builder builder) {
            this((Blip) builder.widgetAt("blip"));
        }

        public BlipTaskListener(Blip blip) {
            this.blip = blip;
        }

        @Override
        public void taskStarted(GlobalEvent event) {
            // Only the step from zero to one starts the blip, so overlapping tasks keep a single
            // running indicator.
            if (started++ == 0) {
                if (null != blip) {
                    blip.start();
                }
            }
        }

        @Override
        public void taskFinished(GlobalEvent event) {
            // Only the step back to zero stops the blip; with two tasks running, the first finish
            // lowers the count to one and the blip keeps going.
            if (--started == 0) {
                if (null != blip) {
                    blip.stop();
                }
            }
        }

    }

}
